/*
 * Turns a list position into the key that the given function computes for the item there.
 */
package store.tastyplay.cakequote

class CakeOrderKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

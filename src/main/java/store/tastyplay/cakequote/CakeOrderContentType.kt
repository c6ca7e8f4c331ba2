/*
 * Turns a list position into the content type that the given function computes for the item there.
 */
package store.tastyplay.cakequote

class CakeOrderContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Key function that ignores its item and always returns null.
 */
package store.tastyplay.cakequote

object CakeOrderNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

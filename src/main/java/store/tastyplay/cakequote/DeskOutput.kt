/*
 * Carries one export: file name, MIME type, content bytes and an optional after-save callback.
 */
package store.tastyplay.cakequote

data class DeskOutput(
    val name: String,
    val mime: String,
    val bytes: ByteArray,
    val afterSaved: () -> Unit = {}
)

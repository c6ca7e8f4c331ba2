/*
 * Persists one JSON book in app storage through AtomicFile and exposes it as Compose state. It
 * loads once at construction. A file that is unreadable, too large or not schema 1 locks the book,
 * shows the seed and makes save refuse. save writes atomically and updates document only on
 * success.
 */
package store.tastyplay.cakequote

import android.content.Context
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

class DeskBook(private val context: Context, seed: () -> JSONObject) {
    private val atomic = AtomicFile(File(context.filesDir, "desk-book-v1.json"))

    private val loaded = runCatching {
        // No file and no .bak means a first run, so null gives the seed without locking.
        if (!atomic.baseFile.exists() && !File("${atomic.baseFile.path}.bak").exists()) null
        else atomic.openRead().use { stream ->
            val bytes = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val n = stream.read(buffer); if (n < 0) break
                // Reading past 2,000,000 bytes throws, which fails the load and locks the book.
                require(bytes.size() + n <= 2_000_000)
                bytes.write(buffer, 0, n)
            }

            JSONObject(bytes.toString("UTF-8")).also { require(it.getInt("schema") == 1) }
        }
    }

    // An unreadable book is kept read-only so the original file is not overwritten.
    val locked = loaded.isFailure

    var document by mutableStateOf(loaded.getOrNull() ?: seed())
        private set

    var error by mutableStateOf(
        if (locked) "Книга не прочитана. Исходный файл сохранён; изменения заблокированы. Сохраните копию и напишите в поддержку." else ""
    )
        private set

    fun save(value: JSONObject): Boolean {
        if (locked) return false
        return runCatching {
            require(value.getInt("schema") == 1)
            val bytes = value.toString(2).toByteArray(Charsets.UTF_8)
            require(bytes.size <= 2_000_000)
            var stream: FileOutputStream? = null
            try {
                stream = atomic.startWrite()
                stream.write(bytes)
                atomic.finishWrite(stream)
            } catch (e: Exception) {
                // failWrite drops the partial write so the previous file stays intact.
                stream?.let(atomic::failWrite)
                throw e
            }
        }.onSuccess {
                // Stores a fresh copy, so later edits to the caller's object do not touch the
                // state.
                document = JSONObject(value.toString())
                error = ""
            }.onFailure {
                error = "Не удалось сохранить книгу. Проверьте место на устройстве."
            }.isSuccess
    }

    fun copy(): JSONObject = JSONObject(document.toString())
    /**
     * When locked, this returns the raw bytes on disk rather than the seed, so unread data can
     * still be exported.
     */
    fun backup(): ByteArray = if (locked) atomic.openRead().use { stream -> ByteArrayOutputStream().also { out -> val b = ByteArray(8192); while (true) { val n = stream.read(b); if (n < 0) break; require(out.size() + n <= 2_000_000); out.write(b, 0, n) } }.toByteArray() } else document.toString(2).toByteArray(Charsets.UTF_8)
}

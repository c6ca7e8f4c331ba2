/*
 * Gates PRO features per activity. One ProController per ComponentActivity is kept in a concurrent
 * map, added by install and removed by release. show asks that controller to present itself. guard
 * runs an action only while ProPurchase reports an active purchase; otherwise it shows a toast and
 * calls show. revision is Compose state that ProShell reads so the wrapped UI recomposes when it
 * changes.
 */
package store.tastyplay.cakequote

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ConcurrentHashMap

object ProUi {
    private val controllers = ConcurrentHashMap<ComponentActivity, ProController>()
    var revision by mutableIntStateOf(0)

    fun install(activity: ComponentActivity) {
        if (!controllers.containsKey(activity)) {
            controllers[activity] = ProController(activity)
        }
    }

    fun release(activity: ComponentActivity) {
        controllers.remove(activity)
    }

    fun show(activity: ComponentActivity) {
        // Does nothing for an activity that was never installed or has been released.
        controllers[activity]?.show()
    }

    fun guard(activity: ComponentActivity, scope: String, action: () -> Unit) {
        // A new ProPurchase is checked on every call, so no result is cached here.
        if (ProPurchase(activity).active()) action()
        else {
            Toast.makeText(activity, "$scope — функция PRO", Toast.LENGTH_LONG).show()
            show(activity)
        }
    }
}

/**
 * Wraps the app content and reads ProUi.revision, so the shell recomposes after every finished
 * purchase request.
 */
@Composable
fun ProShell(content: @Composable () -> Unit) {
    // Reading the state subscribes this scope to revision. Without this read, changes to revision
    // would not recompose the shell.
    ProUi.revision
    content()
}

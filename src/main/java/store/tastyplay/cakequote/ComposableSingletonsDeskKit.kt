package store.tastyplay.cakequote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared Compose lambdas for button labels, created once and reused across recompositions.
 */
object ComposableSingletonsDeskKit {
    internal val `lambda$1088498944`: @Composable RowScope.() -> Unit = {
        Text("Сохранить")
    }

    internal val `lambda$140446978`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
}

/*
 * Holds two composable row-content lambdas, one per button label, created once so every caller
 * reuses the same instance.
 */
package store.tastyplay.cakequote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsDeskKit {
    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text("Сохранить")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
}

/*
 * Keeps composable lambdas as single shared instances: the app content wrapped in ProShell, and
 * fixed text labels used inside button rows.
 */
package store.tastyplay.cakequote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsMainActivity {
    internal val appContent: @Composable () -> Unit = {
        CakeApp()
    }

    /**
     * This relies on appContent already being set, because object properties initialize in
     * declaration order.
     */
    internal val shellContent: @Composable () -> Unit = {
        ProShell(appContent)
    }

    internal val editIngredientLabel: @Composable RowScope.() -> Unit = {
        Text("Изменить")
    }

    internal val removeIngredientLabel: @Composable RowScope.() -> Unit = {
        Text("Убрать")
    }

    internal val loadRecipeLabel: @Composable RowScope.() -> Unit = {
        Text("Загрузить")
    }

    internal val deleteRecipeLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    internal val editOrderLabel: @Composable RowScope.() -> Unit = {
        Text("Изменить")
    }

    internal val orderPdfLabel: @Composable RowScope.() -> Unit = {
        Text("PDF · PRO")
    }
}

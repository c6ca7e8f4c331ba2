package store.tastyplay.cakequote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsMainActivity {
    internal val `lambda$_707052128`: @Composable () -> Unit = {
        CakeApp()
    }

    /**
     * Wraps the app content in ProShell, reusing the single instance of the content lambda.
     */
    internal val `lambda$_1173413200`: @Composable () -> Unit = {
        ProShell(`lambda$_707052128`)
    }

    internal val `lambda$_340876795`: @Composable RowScope.() -> Unit = {
        Text("Изменить")
    }

    internal val `lambda$255807804`: @Composable RowScope.() -> Unit = {
        Text("Убрать")
    }

    internal val `lambda$_1791239489`: @Composable RowScope.() -> Unit = {
        Text("Загрузить")
    }

    internal val `lambda$_1577976010`: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    internal val `lambda$409991560`: @Composable RowScope.() -> Unit = {
        Text("Изменить")
    }

    internal val `lambda$_956233871`: @Composable RowScope.() -> Unit = {
        Text("PDF · PRO")
    }
}

package store.tastyplay.cakequote

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Install comes before setContent so this activity already has a controller when the UI
        // first asks for one.
        ProUi.install(this)
        setContent { CakeGMaterial() }
    }
}

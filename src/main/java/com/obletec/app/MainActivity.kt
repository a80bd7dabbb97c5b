package com.obletec.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.obletec.app.data.store.ThemeMode
import com.obletec.app.ui.theme.ObleTecTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The cast throws ClassCastException unless the application class is ObleTecApp.
        val container = (application as ObleTecApp).container
        setContent {
            // SYSTEM applies until prefs first emits, so the first frame follows the system theme.
            val themeMode by container.prefs.theme.collectAsState(initial = ThemeMode.SYSTEM)
            ObleTecTheme(themeMode = themeMode) {
                AppRoot(container = container)
            }
        }
    }
}

/*
 * Entry activity. It initialises client logging, logs the app start with the build version and
 * device model, and then shows the capture screen under a dark Material 3 theme with custom
 * primary and secondary colours.
 */
package dev.zenmevan.capture

import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ClientLog.initialize(applicationContext)
        ClientLog.info("app_started", "version=${BuildConfig.VERSION_NAME} device=${Build.MODEL}")
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Color(0xFF2DD4BF),
                    secondary = Color(0xFFFFD166),
                ),
            ) {
                ZenmevanCaptureScreen()
            }
        }
    }
}

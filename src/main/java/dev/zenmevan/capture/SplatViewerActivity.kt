package dev.zenmevan.capture

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Standalone splat-viewer activity.
 *
 * Launch with the [MODEL_PATH] intent extra.
 */
class SplatViewerActivity : ComponentActivity() {

    companion object {
        const val MODEL_PATH = "model_path"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Shown until SplatViewerScreen reports a status through onStatusChanged.
            var statusText by remember { mutableStateOf("Loading…") }

            Box(modifier = Modifier.fillMaxSize()) {
                // modelPath is null when the MODEL_PATH extra is absent and is passed on as is.
                SplatViewerScreen(
                    modelPath = intent.getStringExtra(MODEL_PATH),
                    onStatusChanged = { text -> statusText = text },
                )

                // Declared after the screen, so the Box draws this status bar on top of it.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.5f))
                        .padding(8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = statusText,
                        color = Color.White,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
    }
}

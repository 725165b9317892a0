/*
 * Opens the splat viewer on the SPZ file named by the spz system property, passed as its
 * MODEL_PATH extra, on the same screen size as the main launcher. It hands the activity to
 * showScreen for the text dump and the PNG.
 */
package dev.zenmevan.capture

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** README launcher (not part of the test run): `-Dtest=StartSplatViewer -Dspz=model.spz [-Dshot=file.png]`. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartSplatViewer {
    @Test fun start() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), SplatViewerActivity::class.java)
            .putExtra(SplatViewerActivity.MODEL_PATH, System.getProperty("spz"))
        showScreen(Robolectric.buildActivity(SplatViewerActivity::class.java, intent).setup().get(), "target/splat-viewer.png")
    }
}

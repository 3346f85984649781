package com.zalrivel.app

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.drawToBitmap
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalrivel.app.ui.Host
import com.zalrivel.app.ui.MainActivity
import com.zalrivel.app.ui.texts
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start: boots MainActivity as Android would on a fresh install, prints the texts on the
 * screen and writes target/start-screen.png. Run alone with `mvn -B test -Dtest=StartTest`.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    /** The host's part: on a device the merged manifest's provider initialises WorkManager. */
    @get:Rule(order = 0)
    val host = Host(consent = false)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallShowsConsentScreen() {
        compose.waitForIdle()
        val texts = compose.texts()
        texts.forEach(::println)

        val png = File("target/start-screen.png")
        png.outputStream().use {
            compose.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("screen: ${png.absolutePath}")

        assertTrue(texts.containsAll(listOf("欢迎使用短信守护", "同意并继续", "不同意并退出")))
        assertTrue(png.length() > 0)
    }
}

package com.drataro.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.URL
import java.util.Properties
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import stubserver.PmsServer

/**
 * The start command (not a test; `mvn -B test` leaves it out): the server stand-in on the port of
 * assets/app.properties, then MainActivity under Robolectric as a device would start it. It prints
 * the texts on the screen and saves the screen to target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        Thread.sleep(1000)
        rule.waitForIdle()
        println(rule.onRoot().printToString(maxDepth = 100))
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved to target/screen.png")
    }

    companion object {
        private lateinit var server: PmsServer

        @JvmStatic @BeforeClass fun startServer() {
            val props = Properties().apply { File("src/main/assets/app.properties").reader().use { load(it) } }
            server = PmsServer().start(URL(props.getProperty("server")).port)
            println("server stand-in on ${server.url}")
        }

        @JvmStatic @AfterClass fun stopServer() = server.stop()
    }
}

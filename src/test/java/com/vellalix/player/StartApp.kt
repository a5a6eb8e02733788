package com.vellalix.player

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): MainActivity launched under Robolectric with the stub panel
 * running. Prints the panel's address, waits past the splash, prints the texts on the screen and
 * writes a PNG of it. Not one of the tests: Surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        AppDriver().use { app ->
            println("Stub IPTV panel at ${app.panel.baseUrl()} (user demo, password demo123)")
            app.prefs.serverUrl = app.panel.baseUrl()
            app.prefs.updateUrl = app.panel.baseUrl() + "/app-update.json"
            app.start("Sign in to VellaLix")
            println("On the screen:")
            app.texts().forEach { println("  $it") }
            val view = app.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File("target/start-screen.png").absoluteFile
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen written to $png")
        }
    }
}

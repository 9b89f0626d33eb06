package com.pelrono

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.startup.InitializationProvider
import com.pelrono.stubs.BackendStub
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app (README: "Start the app"): the backend stand-in on loopback, then Robolectric as the Android host
 * creates WorkstationApplication, sets up the manifest's InitializationProvider and launches MainActivity. Prints
 * the texts on screen and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val backend = BackendStub.start(0, Integer.getInteger("workstation.versionCode", 1))
        System.setProperty("workstation.backendBaseUrl", backend.baseUrl())
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ComposeScreen(activity)
        runCatching { screen.idle(timeoutMillis = 2_000) { false } }
        println(screen.texts().joinToString("\n", "On screen:\n"))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        backend.stop()
    }
}

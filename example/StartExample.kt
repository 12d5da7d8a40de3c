/*
 * Start example: does only the host's part of starting the app. It points the app's address settings at the backend
 * stand-in (stubs/, already running on -Dstub.port), starts MainActivity under Robolectric, lets the main looper run
 * a few seconds, saves a PNG of the window under target/ and prints the texts on screen. Run it as README says.
 */
package com.lorraren.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorraren.app.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        val port = System.getProperty("stub.port", "8090")
        System.setProperty("lorraren.api", "http://127.0.0.1:$port/api")
        System.setProperty("lorraren.ws", "ws://127.0.0.1:$port/ws")
        System.setProperty("lorraren.routing", "http://127.0.0.1:$port")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val root = activity.window.decorView
        val png = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(png))
        File("target/start.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        fun texts(v: View) {
            if (v is TextView && v.isShown) (v.text.ifEmpty { v.hint ?: "" }).let { if (it.isNotBlank()) println(it) }
            if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i))
        }
        texts(root)
    }
}

package com.welmetec.violoncello

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, not a test: launches the app from its manifest's launcher intent as a phone would,
 * types -Dtyped=TEXT into the address bar and presses Enter when given, waits for the load, prints
 * what the screen shows and saves it as target/screen.png.
 * Run: mvn test -Dtest=Launch [-Dtyped=TEXT]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch : AppCase() {
    @Test
    fun start() {
        val activity = launch().get()
        val typed = System.getProperty("typed")
        if (!typed.isNullOrEmpty()) activity.type(typed)
        println("Title bar: " + activity.shownTitle)
        println("Address bar: " + activity.address)
        println("Page: " + activity.page)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/screen.png")
    }
}

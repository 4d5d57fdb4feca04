package com.welmetec.violoncello

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, not a test: launches the app from its manifest's launcher intent as a phone would,
 * types -Dtyped=TEXT into the address bar and presses Enter when given, waits for the load, prints
 * what the screen shows and saves it as target/screen.png.
 * Run: mvn test -Dtest=Launch [-Dtyped=TEXT]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(intent.component!!.className) as Class<MainActivity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        val navTxt = activity.findViewById<EditText>(R.id.navTxt)
        val typed = System.getProperty("typed")
        if (!typed.isNullOrEmpty()) {
            navTxt.setText(typed)
            navTxt.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        }
        val deadline = System.currentTimeMillis() + 30000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        } while (activity.findViewById<View>(R.id.progressBar).visibility == View.VISIBLE && System.currentTimeMillis() < deadline)
        println("Title bar: " + activity.findViewById<TextView>(R.id.siteTitleTxt).text)
        println("Address bar: " + navTxt.text)
        println("Page: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL?.data)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/screen.png")
    }
}

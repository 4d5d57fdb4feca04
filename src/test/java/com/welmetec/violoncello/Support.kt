/*
 * Gives the tests a local web server and a base class of helpers. Pages starts an HTTP server on a
 * free loopback port the first time it is used and answers every path with a small page. AppCase
 * runs each subclass under Robolectric, launches MainActivity and drains the main looper. It waits
 * for loads by watching the progress bar and reads the title bar, the address bar and the last
 * loaded HTML.
 */
package com.welmetec.violoncello

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.sun.net.httpserver.HttpServer
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress

/** Pages served from 127.0.0.1: each is titled with its own path and query and counts the visits. */
object Pages {
    /**
     * Counts every request since the server started, across all tests, so only a change between
     * two fetches means anything.
     */
    private var visits = 0
    /**
     * Port 0 lets the system pick a free port, which base reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val name = exchange.requestURI.toString().removePrefix("/")
            // The nav link, the image and the relative links let tests see nav removal, image
            // stripping and link rewriting.
            val body = "<html><head><title>$name</title></head><body><nav><a href=\"/menu\">Menu</a></nav>" +
                    "<h1>Page $name</h1><p>Visit ${++visits}</p><img src=\"/cello.png\"><p><a href=\"/next\">Next</a></p><hr></body></html>"
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            // The length sent is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}"
}

/** Drives the app's activities as Robolectric launches them from the manifest. */
@RunWith(RobolectricTestRunner::class)
abstract class AppCase {
    val app get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(app)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Defaults to the manifest's launcher intent. setup takes the activity through create, start
     * and resume, and await lets the first page finish.
     */
    fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        controller.get().await()
        return controller
    }

    /** Waits, within a bound, until the page load that is running has finished. */
    fun Activity.await() {
        // Each pass idles and then sleeps 20 ms so background fetches can post their results. The
        // loop ends once the progress bar is hidden or after 20 s, and the last idle runs what the
        // finished load posted.
        val deadline = System.currentTimeMillis() + 20000
        do {
            idle()
            Thread.sleep(20)
        } while (findViewById<View>(R.id.progressBar).visibility == View.VISIBLE && System.currentTimeMillis() < deadline)
        idle()
    }

    fun MainActivity.type(text: String) {
        findViewById<EditText>(R.id.navTxt).setText(text)
        findViewById<EditText>(R.id.navTxt).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        await()
    }

    fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    fun latestDialogTitle() = latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString()

    /**
     * The app shares through a chooser that wraps the real intent. This returns that intent's text
     * and consumes the next started activity.
     */
    fun chosenText(activity: Activity): String? {
        val chooser = shadowOf(activity).nextStartedActivity
        return (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)
    }

    val MainActivity.webView: WebView get() = findViewById(R.id.webView)
    /**
     * Only HTML passed to loadDataWithBaseURL is seen here.
     */
    val MainActivity.page: String get() = shadowOf(webView).lastLoadDataWithBaseURL.data
    val MainActivity.shownTitle: String get() = findViewById<TextView>(R.id.siteTitleTxt).text.toString()
    val MainActivity.address: String get() = findViewById<EditText>(R.id.navTxt).text.toString()
}

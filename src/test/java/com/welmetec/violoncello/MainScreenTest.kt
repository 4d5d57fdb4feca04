/*
 * Drives MainActivity the way a user would. Each test launches it through AppCase, then types into
 * the address bar, opens the main menu, presses back or calls WebView hooks. It then checks the
 * title bar, the address bar, the last HTML given to the WebView, toasts, dialogs and shared
 * preferences. Every address is fetched over real HTTP from Pages, whose replies carry a visit
 * counter. Each action ends in await or idle so the load finishes before any assertion.
 */
package com.welmetec.violoncello

import android.content.Intent
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintJobInfo
import android.print.PrintManager
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Stands in for the host's print service, which Robolectric lacks: every job completes at once. */
@Implements(PrintManager::class)
class CompletingPrintManager {
    /**
     * Ignores the adapter and builds the job reflectively around a COMPLETED info with no manager,
     * so a caller checking the returned job finds it already completed.
     */
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob {
        val info = PrintJobInfo()
        info.state = PrintJobInfo.STATE_COMPLETED
        return ReflectionHelpers.callConstructor(PrintJob::class.java, ClassParameter.from(PrintJobInfo::class.java, info),
                ClassParameter.from(PrintManager::class.java, null))
    }
}

class MainScreenTest : AppCase() {
    private val host = Pages.base.removePrefix("http://")

    /**
     * Opens the main menu dialog, taps the item inside the latest dialog and waits, since items
     * such as reload and home start a page load.
     */
    private fun MainActivity.menu(item: Int) {
        click(R.id.menuBtn)
        latestDialog().findViewById<View>(item).performClick()
        await()
    }

    private fun MainActivity.back() {
        onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        await()
    }

    @Test
    fun startShowsHomePageInNewTab() {
        val page = launch().get().page
        assertTrue(page.contains("<h1>Recently Visited</h1>") && page.contains("Violoncello Premium") && page.contains("Version 2.1.2"))
        assertEquals("[TabItem(itemTitle=New Tab, itemURL=about:home)]", prefs.getString("tabs", ""))
    }

    @Test
    fun customHomepageLoadsInsteadAndRecordsNoHistory() {
        // custom_home has no scheme here. The Not Secure prefix shows it was loaded over http, and
        // the empty history shows that a homepage load is not recorded.
        prefs.edit().putString("homepage", "Custom URL").putString("custom_home", "$host/home").commit()
        val activity = launch().get()
        assertEquals("Not Secure | home", activity.shownTitle)
        assertEquals("", prefs.getString("history", ""))
        // The new https value is used by the next home press, so the home button rereads
        // custom_home each time.
        prefs.edit().putString("custom_home", "https://$host/home").commit()
        activity.menu(R.id.homeBtn)
        assertEquals("https://$host/home", activity.currentSite)
    }

    @Test
    fun typedAddressIsFetchedCleanedThemedAndRecorded() {
        val activity = launch().get()
        activity.type("$host/a")
        val page = activity.page
        // The stored page is the fetched HTML rewritten: a style block with the bundled font and
        // default colours comes first, images are dropped, and the relative /menu and /next links
        // become absolute under Pages.base.
        assertTrue(page.startsWith("<style> @font-face {font-family: vFont; src: url(\"file:///android_asset/fonts/OpenSans.ttf\") }"))
        assertTrue(page.contains("body { font-family: vFont; color: #757575; background-color: #FAFAFA; font-size: 18px; }"))
        assertTrue(page.contains("<b>a</b>") && page.contains("<h1>Page a</h1>") && !page.contains("<img"))
        assertTrue(page.contains("<a href=\"${Pages.base}/menu\">") && page.contains("<a href=\"${Pages.base}/next\">"))
        // An http address gives the Not Secure prefix; the tab entry and the url and currentTitle
        // preferences all follow the loaded page.
        assertEquals("Not Secure | a", activity.shownTitle)
        assertEquals("${Pages.base}/a", activity.address)
        assertEquals("[TabItem(itemTitle=a, itemURL=${Pages.base}/a)]", prefs.getString("tabs", ""))
        assertEquals("${Pages.base}/a", prefs.getString("url", ""))
        assertEquals("a", prefs.getString("currentTitle", ""))
        // titleBar judges security from the address bar text, so putting an https address there
        // and redrawing with the same title switches the prefix to Secure.
        activity.findViewById<EditText>(R.id.navTxt).setText("https://$host/a")
        activity.titleBar("a", true)
        assertEquals("Secure | a", activity.shownTitle)
    }

    @Test
    fun navIsDroppedBySettingAndUnreachableSiteGivesErrorPage() {
        // With enable_nav false the page's nav element is removed, so its /menu link never
        // appears. Port 1 on loopback refuses the connection, which yields the error page and its
        // title.
        prefs.edit().putBoolean("enable_nav", false).commit()
        val activity = launch().get()
        activity.type("${Pages.base}/b")
        assertTrue(activity.page.contains("<h1>Page b</h1>") && !activity.page.contains("/menu"))
        activity.type("http://127.0.0.1:1/gone")
        assertTrue(activity.page.contains("Whoops! That's an error..."))
        assertEquals("Not Secure | Error Loading Page", activity.shownTitle)
    }

    @Test
    fun searchUsesCustomEngineOrAlertsAndAboutHomeGoesHome() {
        val activity = launch().get()
        // Choosing Custom without a custom_search address makes a search show an alert instead of
        // loading.
        prefs.edit().putString("search_engine", "Custom").commit()
        activity.type("cello")
        assertEquals("Custom Search Engine Error", latestDialogTitle())
        prefs.edit().putString("custom_search", "$host/search?q=").commit()
        // The query is URL-encoded before it is appended, & becoming %26 and # becoming %23. Pages
        // echoes the path and query back as the title, giving search?q=cello%26bow%231.
        activity.type("cello&bow#1")
        assertEquals("Not Secure | search?q=cello%26bow%231", activity.shownTitle)
        activity.type("about:home")
        assertTrue(activity.page.contains("Recently Visited"))
        activity.type("---violoncello-easter-egg---")
        assertEquals("🎂 the cake is a lie 🍰", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linkInPageLoadsCleanedThroughLoadSite() {
        val activity = launch().get()
        activity.type("$host/a")
        // Calls the WebView client's override hook as a tapped link would. The app fetches the
        // target itself, so the result is cleaned like a typed address and the address bar
        // follows.
        shadowOf(activity.webView).webViewClient.shouldOverrideUrlLoading(activity.webView, "${Pages.base}/next")
        activity.await()
        assertTrue(activity.page.contains("<h1>Page next</h1>") && !activity.page.contains("<img"))
        assertEquals("${Pages.base}/next", activity.address)
    }

    @Test
    fun backClosesFindBarThenGoesBackAndLeavesFromHome() {
        val activity = launch().get()
        activity.type("$host/a")
        activity.type("$host/b")
        activity.menu(R.id.findTxtBtn)
        activity.back()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.searchBar).visibility)
        assertTrue(activity.page.contains("Page b"))
        activity.back()
        assertTrue(activity.page.contains("Page a"))
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        activity.menu(R.id.homeBtn)
        activity.back()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun menuReloadsGoesHomeAndFindsInPage() {
        val activity = launch().get()
        activity.type("$host/a")
        val visit = activity.page
        activity.menu(R.id.reloadBtn)
        // The page differs after reload because Pages counts visits, which shows that reload
        // fetched again rather than reusing the stored HTML.
        assertTrue(activity.page.contains("Page a") && activity.page != visit)
        activity.menu(R.id.findTxtBtn)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.searchBar).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.navTxt).visibility)
        activity.click(R.id.findNextBtn)
        activity.click(R.id.endSearchBtn)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.searchLayout).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.menuBtn).visibility)
        activity.menu(R.id.homeBtn)
        assertTrue(activity.page.contains("Recently Visited"))
        assertEquals("about:home", prefs.getString("url", ""))
    }

    @Test
    fun menuSharesStartsScreensShowsAboutAndCancels() {
        val activity = launch().get()
        // With only the home page loaded, share, reload and print each show the not-available
        // toast, three in all.
        activity.menu(R.id.shareBtn)
        activity.menu(R.id.reloadBtn)
        activity.menu(R.id.printBtn)
        assertEquals(3, ShadowToast.shownToastCount())
        assertEquals(app.getString(R.string.action_not_available), ShadowToast.getTextOfLatestToast())
        activity.type("$host/a")
        activity.menu(R.id.shareBtn)
        assertEquals("${Pages.base}/a", chosenText(activity))
        // nextStartedActivity is consumed on each call, so each check sees only the screen its own
        // item started.
        for ((item, screen) in listOf(R.id.settingsBtn to SettingsActivity::class, R.id.bookmarksBtn to BookmarksActivity::class, R.id.tabsManagerBtn to TabsActivity::class)) {
            activity.menu(item)
            assertEquals(screen.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
        activity.menu(R.id.aboutBrowserBtn)
        assertEquals("About Violoncello", latestDialogTitle())
        assertTrue(latestDialog().findViewById<android.widget.TextView>(android.R.id.message).text.startsWith("Version 2.1.2\n"))
        activity.menu(R.id.mainMenuCancelBtn)
        assertFalse(latestDialog().isShowing)
    }

    @Test
    @Config(shadows = [CompletingPrintManager::class])
    fun printReloadsInPrintModeAndSendsTheJob() {
        val controller = launch()
        val activity = controller.get()
        activity.type("$host/a")
        activity.menu(R.id.printBtn)
        // For printing, the page is reloaded with its colour rules emptied, leaving a double space
        // and an empty link rule. The toast comes from the shadow's completed job. A pause and
        // resume brings the themed page back.
        assertTrue(activity.page.contains("body { font-family: vFont;  font-size: 18px; } a {  }"))
        assertEquals("Print complete!", ShadowToast.getTextOfLatestToast())
        controller.pause().resume()
        activity.await()
        assertTrue(activity.page.contains("color: #757575; background-color: #FAFAFA;"))
    }

    @Test
    fun linkSheetOpensSharesAndOpensInNewTab() {
        val activity = launch().get()
        activity.type("$host/a")
        // The hit test makes the WebView report a link under the finger, which onCreateContextMenu
        // turns into the link sheet dialog.
        shadowOf(activity.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "${Pages.base}/next"))
        fun sheet(item: Int) {
            activity.onCreateContextMenu(null, activity.webView, null)
            latestDialog().findViewById<View>(item).performClick()
            activity.await()
        }
        sheet(R.id.openNewTabBtn)
        assertEquals("[TabItem(itemTitle=a, itemURL=${Pages.base}/a), TabItem(itemTitle=${Pages.base}/next, itemURL=${Pages.base}/next)]", prefs.getString("tabs", ""))
        // The snackbar action switches to the tab just appended: it loads, takes the page title
        // next and moves to the front of the tab list.
        activity.click(com.google.android.material.R.id.snackbar_action)
        activity.await()
        assertTrue(activity.page.contains("Page next"))
        assertEquals("[TabItem(itemTitle=next, itemURL=${Pages.base}/next), TabItem(itemTitle=a, itemURL=${Pages.base}/a)]", prefs.getString("tabs", ""))
        sheet(R.id.shareLinkBtn)
        assertEquals("${Pages.base}/next", chosenText(activity))
        activity.type("$host/b")
        sheet(R.id.openLinkBtn)
        assertTrue(activity.page.contains("Page next"))
        sheet(R.id.linkSheetCloseBtn)
        assertFalse(latestDialog().isShowing)
    }

    @Test
    fun sharedTextAndLinksFromOtherAppsOpenOnce() {
        val controller = launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "${Pages.base}/shared"))
        val activity = controller.get()
        val page = activity.page
        assertTrue(page.contains("Page shared"))
        controller.pause().resume()
        activity.await()
        // A resume must not replay the shared text, so the page, including its visit count, stays
        // identical. A later VIEW intent does load.
        assertEquals(page, activity.page)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("${Pages.base}/viewed")))
        activity.await()
        assertTrue(activity.page.contains("Page viewed"))
    }

    @Test
    fun recentlyVisitedKeepsFifteenNewestWithoutRepeatsOrErrors() {
        val activity = launch().get()
        // Seventeen distinct pages, a repeat of the last one and a failed load are visited. The
        // list then holds h17 down to h3: fifteen entries, with the repeat collapsed, the error
        // absent, and h1 and h2 dropped as oldest.
        for (i in 1..17) activity.type("$host/h$i")
        activity.type("$host/h17")
        activity.type("http://127.0.0.1:1/gone")
        activity.menu(R.id.homeBtn)
        val entries = Regex("<li><a href=\"([^\"]+)\">").findAll(activity.page).map { it.groupValues[1] }.toList()
        assertEquals((17 downTo 3).map { "${Pages.base}/h$it" }, entries)
        // clear_history removes the Recently Visited section on the next home load. enable_history
        // false leaves the history preference empty after a visit.
        prefs.edit().putBoolean("clear_history", true).commit()
        activity.menu(R.id.homeBtn)
        assertFalse(activity.page.contains("Recently Visited"))
        prefs.edit().putBoolean("enable_history", false).commit()
        activity.type("$host/h18")
        assertEquals("", prefs.getString("history", ""))
    }

    @Test
    fun navBarFollowsScrollAndTopButtonJumpsUpAndKeepsItsPlace() {
        prefs.edit().putBoolean("enable_fab", true).commit()
        val controller = launch()
        val activity = controller.get()
        activity.type("$host/a")
        val navBar = activity.findViewById<View>(R.id.navBar)
        // Scrolling down hides the nav bar and scrolling back up shows it. A title bar tap shows
        // it while scrolled down, and the top button scrolls to 0 and shows it.
        activity.webView.scrollTo(0, 100)
        assertEquals(View.GONE, navBar.visibility)
        activity.webView.scrollTo(0, 50)
        assertEquals(View.VISIBLE, navBar.visibility)
        activity.webView.scrollTo(0, 200)
        activity.click(R.id.siteTitleBar)
        assertEquals(View.VISIBLE, navBar.visibility)
        activity.webView.scrollTo(0, 300)
        activity.click(R.id.topFAB)
        assertEquals(0, activity.webView.scrollY)
        assertEquals(View.VISIBLE, navBar.visibility)
        // The button's x position, here 42, must survive a stop and restart cycle.
        activity.findViewById<View>(R.id.topFAB).x = 42f
        controller.pause().stop().restart().start().resume()
        activity.await()
        assertEquals(42f, activity.findViewById<View>(R.id.topFAB).x)
    }
}

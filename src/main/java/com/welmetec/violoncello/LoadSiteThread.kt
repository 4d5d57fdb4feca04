/*
 * Fetches a page on a background thread, strips it down to simple HTML styled with the activity's
 * font, colours and text size, and shows it in the activity's WebView. The result is built up in
 * siteRef, a shared string holder. First comes the escaped bold title, then a style block is put
 * in front, then the cleaned body is appended. Screen updates are posted through runOnUiThread,
 * while the activity's back list, tabs, preferences and history are changed from this thread.
 * Links tapped in the shown page are routed back to activity.loadSite, and when isPrinting is set
 * the colour rules are left out and printPage is called at the end.
 */
package com.welmetec.violoncello

import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ProgressBar

import kotlin.jvm.internal.Ref

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Entities
import org.jsoup.safety.Whitelist

class LoadSiteThread(private val gotoUrl: String, private val activity: MainActivity, private val siteRef: Ref.ObjectRef<String>, private val isPrinting: Boolean) : Thread() {
    override fun run() {
        // Square brackets are removed only from the fetched URL; currentSite first receives
        // gotoUrl with them kept.
        val requestedUrl = gotoUrl.replace("]", "").replace("[", "")
        // This fallback document stays in use whenever the fetch throws, so the rest of the method
        // always has a document, and its link points at the requested URL for a retry.
        var doc: Document = Jsoup.parse("<title>Error Loading Page</title><h1>Whoops! That's an error...</h1>" +
                "<p>Failed to reach site. Make sure that you are connected to the internet, check for typos in the URL, and verify " +
                "that the site you are trying to reach is not down. You can <a href=\"" + requestedUrl + "\">reload the page</a> to try again.</p></br></br>")
        try {
            // With these flags, error pages and non-HTML responses are parsed instead of throwing.
            doc =
                Jsoup.connect(requestedUrl)
                    .ignoreHttpErrors(true)
                    .ignoreContentType(true)
                    .get()

        } catch (e: Exception) {
            println("Failed to fetch site.")
        }
        activity.currentSite = gotoUrl
        val pageTitle = doc.title()
        // the title is plain text from the remote page, so it is escaped before going into the HTML
        siteRef.element = Entities.escape(pageTitle)
        siteRef.element = "<b>" + siteRef.element + "</b><br>"
        //end fetch site

        //image-rem
        doc.getElementsByTag("img").remove()
        //end image-rem

        //nav-rem
        if (!activity.prefs.getBoolean("enable_nav", true)) {
            doc.getElementsByTag("nav").remove()
        }
        //end nav-rem

        //begin baseURL setup
        doc.setBaseUri(doc.location())
        // Links whose href contains neither "http" nor "://" are taken as relative, so "/about"
        // becomes absolute against the page location.
        doc.getElementsByTag("a").forEach{
            if(!(it.attr("href").contains("http")) &&
                !(it.attr("href").contains("://"))){
                val absURL = it.absUrl("href")
                it.attr("href", absURL)
            }
        }
        //end base URL
        var bodyColors = "color: " + activity.textColor +"; background-color: " + activity.backColor +";"
        var linkColors = "color: " + activity.textColor + ";"
        // Printing leaves out the body and link colour rules so the page uses default colours; the
        // hr rule still uses the theme colour.
        if (isPrinting) {
            bodyColors = ""
            linkColors = ""
        }
        // The style block is put in front of the bold title already in siteRef.
        siteRef.element = "<style> @font-face {" +
                "font-family: vFont; src: url(\"file:///android_asset/fonts/" + activity.font + "\") } " +
                "body { font-family: vFont; " + bodyColors +
                " font-size: " + activity.textSize + "px; } " +
                "a { " + linkColors + " } " +
                "hr { background-color: " + activity.textColor + "; border: 2px solid " + activity.textColor + "; border-radius: 5px; } </style> " + siteRef.element
        var cleanSite: String = ""
        try {
            // Only tags in the relaxed whitelist plus hr survive, and relative links are kept as
            // written.
            cleanSite = Jsoup.clean(
                doc.body().html(), doc.location(),
                Whitelist.relaxed().preserveRelativeLinks(true).addTags("hr")
            )
        } catch (e: Exception) {
            cleanSite = "<title>Error Loading Page</title><h1>Whoops! That's an error...</h1>" +
                    "<p>Violoncello was unable to open this page.</p></br></br>"
        }
        siteRef.element += "<br>" + cleanSite + "<br><br>"


        activity.runOnUiThread() {
            val siteView: WebView = activity.findViewById(R.id.webView)
            siteView.loadDataWithBaseURL(null, siteRef.element, "text/html; charset=utf-8", "utf8", null)
        }
        // A location is added to backList only when it differs from the last entry after trimming,
        // so loading the same page again does not add a duplicate.
        if (!(activity.backList.isEmpty())) {
            val lastSite = activity.backList.get(activity.backList.size - 1).trim()
            if (lastSite != doc.location().trim()) {
                activity.backList.add(doc.location())
            }
        } else {
            activity.backList.add(doc.location())
        }
        //last visited
        if(!(doc.location().trim() == "")) {
            activity.currentSite = doc.location()
            var currTitle = doc.title()
            if (currTitle.isNullOrBlank()) {
                currTitle = "Untitled Page"
            }
            try {
                // The first tab is replaced by the current page: tabs are reloaded, slot 0 is
                // removed if present, the new TabItem goes in at 0, and the list's toString is
                // saved under "tabs".
                activity.getTabsFromDB()
                if (activity.mutableSites.size>0) {
                    activity.mutableSites.removeAt(0)
                }
                activity.mutableSites.add(0, TabItem(currTitle, activity.currentSite))
                activity.prefs.edit().putString("tabs", activity.mutableSites.toString()).apply()
            } catch (e: IndexOutOfBoundsException) {
                println("Tabs Exception Caught: " + e)
            }
        }
        //end last visited
        activity.currentTitle = doc.title()

        activity.prefs.edit().putString("url", doc.location()).apply()
        activity.prefs.edit().putString("currentTitle", doc.title()).apply()
        activity.prefs.edit().putString("backList", activity.backList.toString()).apply()
        activity.addToHistory(doc.location(), doc.title())

        activity.runOnUiThread() {
            val siteView: WebView = activity.findViewById(R.id.webView)
            siteView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    Handler(Looper.getMainLooper()).postDelayed({
                        view!!.scrollTo(0,0)
                    }, 200) // scroll back to the top once the page has rendered
                }

                // Each link followed in the page goes back through loadSite, so it is fetched and
                // cleaned too; returning true stops the WebView's own load.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                    activity.loadSite(url, false)
                    return true
                }
            }
            activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            // Shows the fetched document's location, which can differ from the typed URL after
            // redirects.
            activity.findViewById<EditText>(R.id.navTxt).text = SpannableStringBuilder(doc.location())
            activity.titleBar(doc.title(), true)
            activity.colorSetup()
            activity.findViewById<WebView>(R.id.webView).scrollTo(0,0)
            if (isPrinting) {
                activity.printPage()
            }
        }

    }
}

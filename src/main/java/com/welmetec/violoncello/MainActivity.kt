/*
 * Runs a single-WebView browser screen: it wires the navigation bar, the bottom-sheet menus,
 * in-page search and scroll-driven bar hiding, and sends every navigation through loadSite, which
 * starts a LoadSiteThread. State lives both in fields and in SharedPreferences: "url" decides what
 * startup and intentCheck open, "backList" holds the back stack as a list's toString, "tabs" holds
 * mutableSites in TabItem's toString form that getTabsFromDB parses back, and "history" holds the
 * HTML list shown on the built-in home page. onCreate clears the stored back stack and builds
 * listeners, and onResume reattaches the WebViewClient, reapplies colors, reloads backList and
 * then checks intents.
 */
package com.welmetec.violoncello

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.ContextMenu
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_main.*
import java.net.URLEncoder
import kotlin.jvm.internal.Ref

class MainActivity : AppCompatActivity() {

    // Private properties
    private var printClosing = false
    /**
     * Scroll positions at which the nav bar was last hidden or shown; the scroll listener ignores
     * an event at the same position so it does not toggle the bar twice for one Y.
     */
    private var lastHideY = 0
    private var lastShowY = 0
    /**
     * In-memory copy of the "history" preference: "<li>" entries, newest first, each followed by
     * "<br>". addToHistory prepends to it and home rereads it from prefs.
     */
    private var history = ""
    /**
     * The last SEND text and VIEW data already handled; intentCheck runs on every onResume with
     * the same intent, and these stop it from reloading the same incoming URL each time.
     */
    private var lastSharedSite = ""
    private var lastOpenedSite = ""

    // Non-private properties
    internal lateinit var prefs: SharedPreferences
    /**
     * Open tabs, where index 0 is the tab being shown: home replaces it, and the "View" snackbar
     * moves a new tab into it. The list is saved to "tabs" through its toString.
     */
    internal lateinit var mutableSites: MutableList<TabItem>
    /**
     * Back stack of URLs whose last element is the current page; it is saved as its toString under
     * "backList" and split back into a list in onResume.
     */
    internal var backList: ArrayList<String> = arrayListOf()
    /**
     * Set by colorSetup and inserted into the home page CSS: textSize in px, font as an asset file
     * name, and the colors as "#RRGGBB" strings.
     */
    internal var textSize = 1
    internal var font = "OpenSans.ttf"
    internal var backColor = "#fefefe"
    internal var textColor = "#757575"
    /**
     * "about:home" is the marker for the built-in home page; reload, print, share and the back key
     * all check for it before acting.
     */
    var currentSite = "about:home"
    var currentTitle = "Welcome to Violoncello!"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Setup
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Wiping the stored back stack here makes each new activity start with no back history,
        // because onResume rebuilds backList from this key.
        prefs.edit().putString("backList", "").apply()
        history = prefs.getString("history", "").toString()
        // Fills mutableSites before any code indexes it, such as home from startup.
        getTabsFromDB()

        // WebView
        webView.settings.setBuiltInZoomControls(true)
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        webView.settings.setDisplayZoomControls(false)

        // Navigation bar
        siteTitleBar.setOnClickListener {
            // Tapping the title brings back a navigation bar that scrolling may have hidden.
            navBar.visibility = LinearLayout.VISIBLE
        }
        menuBtn.setOnClickListener {
            // The content root serves only as the inflate parent so layout params resolve;
            // attachToRoot is false because the bottom sheet takes ownership of the view.
            val rootView = (findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ViewGroup
            // A new sheet and new listeners are built on every press, and each handler dismisses
            // the sheet after it acts.
            val mainMenuTransientBottomSheetDialog = BottomSheetDialog(this)
            val mainMenuView = layoutInflater.inflate(R.layout.main_menu_layout, rootView, false)
            mainMenuTransientBottomSheetDialog.setContentView(mainMenuView)
            mainMenuView.findViewById<LinearLayout>(R.id.reloadBtn).setOnClickListener {
                if (currentSite != "about:home") {
                    reload()
                } else {
                    Toast.makeText(applicationContext, R.string.action_not_available, Toast.LENGTH_SHORT).show()
                }
                mainMenuTransientBottomSheetDialog.dismiss()
            }
            mainMenuView.findViewById<LinearLayout>(R.id.homeBtn).setOnClickListener {
                home()
                mainMenuTransientBottomSheetDialog.dismiss()
            }
            mainMenuView.findViewById<LinearLayout>(R.id.bookmarksBtn).setOnClickListener {
                val intent = Intent(this, BookmarksActivity::class.java)
                intent.putExtra("keyIdentifier", "Bookmarks")
                startActivity(intent)
                mainMenuTransientBottomSheetDialog.dismiss()
            }
            mainMenuView.findViewById<LinearLayout>(R.id.tabsManagerBtn).setOnClickListener {
                openTabsManager()
                mainMenuTransientBottomSheetDialog.dismiss()
            }
            mainMenuView.findViewById<LinearLayout>(R.id.findTxtBtn).setOnClickListener {
                browserTextSearch(true)
                mainMenuTransientBottomSheetDialog.dismiss()
            }
            mainMenuView.findViewById<LinearLayout>(R.id.shareBtn).setOnClickListener {
                sharePage(currentSite)
                mainMenuTransientBottomSheetDialog.dismiss()
            }
            mainMenuView.findViewById<LinearLayout>(R.id.printBtn).setOnClickListener {
                // Printing reloads the current page with isPrinting true; loadSite hides the
                // navBar again and passes the flag on to the loader thread.
                if (currentSite != "about:home") {
                    navBar.visibility = LinearLayout.GONE
                    loadSite(currentSite, true)
                } else {
                    Toast.makeText(applicationContext, R.string.action_not_available, Toast.LENGTH_SHORT).show()
                }
                mainMenuTransientBottomSheetDialog.dismiss()
            }
            mainMenuView.findViewById<LinearLayout>(R.id.settingsBtn).setOnClickListener {
                val intent = Intent(this, SettingsActivity::class.java)
                intent.putExtra("keyIdentifier", "Settings")
                startActivity(intent)
                mainMenuTransientBottomSheetDialog.dismiss()
            }
            mainMenuView.findViewById<LinearLayout>(R.id.mainMenuCancelBtn).setOnClickListener {
                mainMenuTransientBottomSheetDialog.dismiss()
            }
            mainMenuView.findViewById<LinearLayout>(R.id.aboutBrowserBtn).setOnClickListener {
                appInfo()
                mainMenuTransientBottomSheetDialog.dismiss()
            }
            mainMenuTransientBottomSheetDialog.show()
        }
        // Returning true consumes the long press, so the normal click menu does not open as well.
        menuBtn.setOnLongClickListener { openTabsManager()
            true
        }
        // Runs only while in-page search is closed and a real site is shown. A move of at least 30
        // px decides the action: oldY 500 to newY 460 satisfies 460 <= 470 and shows the bar,
        // while oldY 500 to newY 540 satisfies 540 >= 530 and hides it.
        webView.setOnScrollChangeListener { _, _, positionY, _, oldPositionY ->
            if (searchLayout.visibility == LinearLayout.GONE && currentSite != "about:home") {
                if (positionY <= oldPositionY - 30 && positionY != lastShowY) {
                    navBar.visibility = LinearLayout.VISIBLE
                    lastShowY = positionY
                } else if (positionY >= oldPositionY + 30 && positionY != lastHideY) {
                    if (navBar.visibility == LinearLayout.VISIBLE) {
                        // Slides the bar down by its own height over 100 ms; fillAfter false keeps
                        // the view from staying translated when it becomes visible again.
                        val animate = TranslateAnimation(0f, 0f, 0f, navBar.height.toFloat())
                        animate.duration = 100
                        animate.fillAfter = false
                        navBar.startAnimation(animate)
                        navBar.visibility = LinearLayout.GONE
                        lastHideY = positionY
                    }
                }
            }
        }
        navTxt.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                when {
                    navTxt.text.contains(".") -> if (navTxt.text.contains("://")) { loadSite(navTxt.text.toString(), false) } else { loadSite("http://${navTxt.text}", false) }
                    navTxt.text.toString() == "about:home" -> home()
                    navTxt.text.toString() == "---violoncello-easter-egg---" -> Toast.makeText(applicationContext, "🎂 the cake is a lie 🍰", Toast.LENGTH_LONG).show()
                    navTxt.text.toString().trim() != "" -> {
                        // Form encoding turns spaces into "+", so "cello strings" becomes
                        // "cello+strings" in the query.
                        val query = URLEncoder.encode(navTxt.text.toString(), "UTF-8")
                        // A stored engine name that matches none of these branches loads nothing.
                        when (prefs.getString("search_engine", "Google")) {
                            "Google" -> {
                                loadSite("https://google.com/search?q=$query", false)
                            }
                            "Wikipedia" -> {
                                loadSite("https://en.wikipedia.org/wiki/Special:Search?search=$query", false)
                            }
                            "Bing" -> {
                                loadSite("https://www.bing.com/search?q=$query", false)
                            }
                            "DuckDuckGo" -> {
                                loadSite("https://html.duckduckgo.com/html/?q=$query", false)
                            }
                            "Custom" -> {
                                // "None" is the default when the key is missing, and it is handled
                                // the same as a blank value.
                                var engineURL = prefs.getString("custom_search", "None")
                                if (engineURL != null && engineURL.trim() != "" && engineURL != "None") {
                                    // The scheme is added only when the stored value has no "://".
                                    // The encoded text is appended directly after the stored URL,
                                    // so it has to end where the query begins, for example with "?q=".
                                    if (!engineURL.contains("://")) {
                                        engineURL = "http://$engineURL"
                                    }
                                    loadSite("$engineURL$query", false)
                                } else {
                                    AlertDialog.Builder(this, R.style.VioloncelloAlertDialog)
                                            .setTitle("Custom Search Engine Error")
                                            .setMessage("You need set a custom query URL in settings to use a custom search engine. Alternatively, you can use one of the preset search engines instead.")
                                            .setPositiveButton("OK", null).show()
                                }
                            }
                        }

                    }
                }
                // Consuming Enter on key down keeps the EditText from taking it as input; every
                // other key passes through to normal handling.
                true
            } else {
                false
            }
        }
        searchBar.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                findText()
                true
            } else {
                false
            }
        }
        // tooltipText exists only from API 26 (O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            endSearchBtn.tooltipText = "Stop Searching"
            findNextBtn.tooltipText = "Find Next"
        }
        findNextBtn.setOnClickListener {
            findText()
        }
        endSearchBtn.setOnClickListener {
            // The keyboard is hidden before the bar is restored, and closing the search also
            // clears the match highlights.
            hideKeyboard(this)
            browserTextSearch(false)
        }

        // Runs last so every listener is in place before the first page loads.
        startup()
    }

    override fun onResume() {
        super.onResume()
        // Registering the WebView lets a long press on it reach onCreateContextMenu.
        registerForContextMenu(webView)
        webView.isFocusableInTouchMode = true
        webView.requestFocus()
        // A new client is set on every resume and replaces the previous one.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                val handler = Handler(Looper.getMainLooper())
                // Each finished page is scrolled to the top 200 ms later on the main thread.
                handler.postDelayed({view!!.scrollTo(0, 0)}, 200)
            }

            // Every link the page follows goes back through loadSite; returning true cancels the
            // WebView's own load of that URL.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                loadSite(url, false)
                return true
            }
        }

        // Reapplied on each resume so that changed preferences take effect when this screen
        // returns.
        colorSetup()
        // Makes backList work
        backList = ArrayList(prefs.getString("backList", "")!!.removeSurrounding("[", "]").split(", "))
        // Check for intents
        intentCheck(intent)
        // printPage sets this flag; on the next resume the current page loads again with
        // isPrinting false.
        if (printClosing) {
            printClosing = false
            reload()
        }
        // On first use the FAB's current position is saved, and later resumes restore the
        // coordinates that onStop wrote. An alpha of 180 out of 255 leaves the button partly
        // see-through.
        if (prefs.getBoolean("enable_fab", false)) {
            topFAB.show()
            topFAB.setOnClickListener {
                topJump()
            }
            if (prefs.contains("fabX") && prefs.contains("fabY")) {
                topFAB.x = prefs.getFloat("fabX", 0f)
                topFAB.y = prefs.getFloat("fabY", 0f)
            } else {
                prefs.edit().putFloat("fabX", topFAB.x).apply()
                prefs.edit().putFloat("fabY", topFAB.y).apply()
            }
            val fabColor = prefs.getInt("fab_color", Color.parseColor("#8ebcf5"))
            topFAB.backgroundTintList = ColorStateList.valueOf(fabColor)
            topFAB.background.alpha = 180
        } else {
            topFAB.hide()
        }
    }

    private fun intentCheck(intent: Intent) {
        // Rereads mutableSites from the stored "tabs" string before any navigation here touches
        // it.
        getTabsFromDB()
        val redirectURL = prefs.getString("url", "about:home").toString()
        if (redirectURL.startsWith("!---load-site---!-")) {
            backList.clear()
            prefs.edit().putString("backList", "").apply()
            val justURL = redirectURL.replace("!---load-site---!-", "")
            if (justURL != "about:home") {
                loadSite(justURL, false)
            } else {
                home()
            }
        } else {
            // Check for incoming share intents
            if (intent.action == "android.intent.action.SEND") {
                // Only plain-text shares are handled; the shared text is loaded as a URL exactly
                // as received.
                if (intent.type == "text/plain") {
                    val incomingUrl = intent.getStringExtra(Intent.EXTRA_TEXT)
                    if (incomingUrl != null && lastSharedSite != incomingUrl) {
                        loadSite(incomingUrl, false)
                        lastSharedSite = incomingUrl
                    }
                }
            } else if (intent.action == "android.intent.action.VIEW") {
                val incomingUrl = intent.dataString
                if (incomingUrl != null && lastOpenedSite != incomingUrl) {
                    loadSite(incomingUrl, false)
                    lastOpenedSite = incomingUrl
                }
            } else if (redirectURL == "about:home") {
                home()
            } else if (redirectURL != currentSite) {
                loadSite(redirectURL, false)
            }
        }
    }

    /**
     * Saves the FAB position so the next onResume can restore it.
     */
    override fun onStop() {
        super.onStop()
        if (prefs.getBoolean("enable_fab", false)) {
            prefs.edit().putFloat("fabX", topFAB.x).apply()
            prefs.edit().putFloat("fabY", topFAB.y).apply()
        }
    }

    /**
     * Back first closes in-page search. Otherwise it steps back through backList, or on the home
     * page sends the task to the background instead of finishing the activity. It always returns
     * true for Back.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (searchBar.visibility == EditText.VISIBLE) {
                browserTextSearch(false)
            } else {
                if (currentSite != "about:home") {
                    back()
                } else {
                    moveTaskToBack(true)
                }
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Intents delivered to the running instance go through the same routing as on resume.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            intentCheck(intent)
        }
    }

    /**
     * Makes the same choice as intentCheck's prefix branch but does not clear the back stack; a
     * plain stored URL loads directly.
     */
    private fun startup() {
        val defaultSite = prefs.getString("url", "about:home").toString()
        if (defaultSite == "about:home") {
            home()
        } else if (defaultSite.startsWith("!---load-site---!-")) {
            val justURL = defaultSite.replace("!---load-site---!-", "")
            if (justURL != "about:home") {
                loadSite(justURL, false)
            } else {
                home()
            }
        } else {
            loadSite(defaultSite, false)
        }
    }

    // Used to find text within a page
    private fun findText() {
        // Highlights every match; the Find Next button calls this again with the current text.
        webView.findAllAsync(searchBar.text.toString())
    }

    /**
     * Normalizes the stored settings before reading them: the text size "0" or "00" becomes "1",
     * and a missing or empty size becomes "18". A color stored as 0 counts as unset and gets a
     * default. Font display names map to asset files, and an unknown name leaves font unchanged.
     */
    internal fun colorSetup() {
        var textSizeSetting = prefs.getString("textSize", "Size not set")
        when (textSizeSetting) {
            "00", "0" -> {
                prefs.edit().putString("textSize", "1").apply()
                textSizeSetting = "1"
            }
            "Size not set" -> {
                prefs.edit().putString("textSize", "18").apply()
                textSizeSetting = "18"
            }
            "" -> {
                prefs.edit().putString("textSize", "18").apply()
                textSizeSetting = "18"
            }
        }
        // The elvis fallback covers a null preference value; every other value goes through toInt.
        textSize = textSizeSetting?.toInt() ?: 18
        when (prefs.getString("font", "Font not set")) {
            "Open Sans (default)" -> {
                font = "OpenSans.ttf"
            }
            "Font not set" -> {
                font = "OpenSans.ttf"
                prefs.edit().putString("font", "Open Sans (default)").apply()
            }
            "Chewy" -> {
                font = "Chewy.ttf"
            }
            "Lato" -> {
                font = "Lato.ttf"
            }
            "Merriweather" -> {
                font = "Merriweather.ttf"
            }
            "Mukta" -> {
                font = "Mukta.ttf"
            }
            "Playfair Display" -> {
                font = "PlayfairDisplay.ttf"
            }
            "PT Serif" -> {
                font = "PTSerif.ttf"
            }
            "Roboto Slab" -> {
                font = "RobotoSlab.ttf"
            }
            "Source Code Pro" -> {
                font = "SourceCodePro.ttf"
            }
            "Trispace" -> {
                font = "Trispace.ttf"
            }
            "Ubuntu" -> {
                font = "Ubuntu.ttf"
            }
            "Quicksand" -> {
                font = "Quicksand.ttf"
            }
        }
        if (prefs.getInt("text_color", 0) == 0) {
            prefs.edit().putInt("text_color", Color.parseColor("#757575")).apply()
        }
        if (prefs.getInt("background_color", 0) == 0) {
            prefs.edit().putInt("background_color", Color.parseColor("#fafafa")).apply()
        }
        if (prefs.getInt("navbar_color", 0) == 0) {
            prefs.edit().putInt("navbar_color", Color.parseColor("#222222")).apply()
        }
        if (prefs.getInt("spinner_color", 0) == 0) {
            prefs.edit().putInt("spinner_color", Color.parseColor("#8ebcf5")).apply()
        }
        if (prefs.getInt("fab_color", 0) == 0) {
            prefs.edit().putInt("fab_color", Color.parseColor("#8ebcf5")).apply()
        }
        val text = prefs.getInt("text_color", Color.parseColor("#757575"))
        val back = prefs.getInt("background_color", Color.parseColor("#fafafa"))
        // Masking drops the alpha byte: 0xFF757575 and 0xFFFFFF gives 0x757575, formatted as
        // "#757575" for the home page CSS.
        textColor = String.format("#%06X", 0xFFFFFF and text)
        backColor = String.format("#%06X", 0xFFFFFF and back)
        // progressBar spinner color setting
        val progressSpinColor = prefs.getInt("spinner_color", Color.parseColor("#8ebcf5"))
        // BlendModeColorFilter needs API 29 (Q); older versions tint the spinner with the
        // PorterDuff call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            progressBar.indeterminateDrawable.colorFilter = BlendModeColorFilter(progressSpinColor, BlendMode.SRC_ATOP)
        } else {
            progressBar.indeterminateDrawable.setColorFilter(progressSpinColor, PorterDuff.Mode.SRC_ATOP)
        }
        // navBar color setting
        val navBarColor = prefs.getInt("navbar_color", Color.parseColor("#222222"))
        // The title bar takes the same color as the nav bar so the two read as one strip.
        navBar.setBackgroundColor(navBarColor)
        siteTitleBar.setBackgroundColor(navBarColor)
    }

    private fun reload() {
        loadSite(currentSite, false)
    }

    /**
     * The last entry of backList is the current page. With ["a","b","c"] this loads "b" and then
     * drops "c", leaving ["a","b"]. If the last two entries match after trimming, or the previous
     * entry is blank, the app goes to the background instead. Splitting an empty stored string in
     * onResume gives one "" entry, which marks the bottom of the stack. The result is saved at the
     * end.
     */
    private fun back() {
        when {
            backList.size > 1 -> {
                if (backList[backList.size - 1].trim() != backList[backList.size - 2].trim()) {
                    if (backList[backList.size - 2].trim() != "") {
                        loadSite(backList[backList.size - 2], false)
                        backList.removeAt(backList.size - 1)
                    } else {
                        moveTaskToBack(true)
                    }
                } else {
                    moveTaskToBack(true)
                }
            }
            else -> {
                moveTaskToBack(true)
            }
        }
        prefs.edit().putString("backList", backList.toString()).apply()
    }

    override fun onCreateContextMenu(menu: ContextMenu?, view: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, view, menuInfo)
        val result = (view as WebView).hitTestResult
        // Only long presses on link anchors open the link sheet; other hit types fall through with
        // nothing shown.
        if (result.type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            val url: String? = result.extra
            val rootView = (findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ViewGroup
            val linkTransientBottomSheetDialog = BottomSheetDialog(this)
            val linkView = layoutInflater.inflate(R.layout.link_menu_layout, rootView, false)
            linkTransientBottomSheetDialog.setContentView(linkView)
            linkView.findViewById<TextView>(R.id.linkSheetURLTxt).text = url
            linkView.findViewById<LinearLayout>(R.id.openLinkBtn).setOnClickListener {
                if (url != null) {
                    loadSite(url, false)
                }
                linkTransientBottomSheetDialog.dismiss()
            }
            linkView.findViewById<LinearLayout>(R.id.openNewTabBtn).setOnClickListener {
                if (url != null) {
                    // The new tab goes in at index 1, just after the tab on screen, with the URL
                    // also used as its title; the list is saved at once.
                    mutableSites.add(1, TabItem(url, url))
                    prefs.edit().putString("tabs", mutableSites.toString()).apply()
                    Snackbar.make(mainLayout, "Opened in new tab.", Snackbar.LENGTH_LONG)
                            .setAction("View") {
                                // "View" moves that tab to index 0, starts an empty back stack and
                                // loads it, then saves the reordered list.
                                val firstItem = mutableSites[1]
                                mutableSites.removeAt(1)
                                mutableSites.add(0, firstItem)
                                backList.clear()
                                prefs.edit().putString("backList", "").apply()
                                loadSite(mutableSites[0].itemURL, false)
                                prefs.edit().putString("tabs", mutableSites.toString()).apply()
                            }.show()
                }
                linkTransientBottomSheetDialog.dismiss()
            }
            linkView.findViewById<LinearLayout>(R.id.shareLinkBtn).setOnClickListener {
                if (url != null) {
                    sharePage(url)
                }
                linkTransientBottomSheetDialog.dismiss()
            }
            linkView.findViewById<LinearLayout>(R.id.linkSheetCloseBtn).setOnClickListener {
                linkTransientBottomSheetDialog.dismiss()
            }
            linkTransientBottomSheetDialog.show()
        }
    }

    /**
     * Resets the current page to the home marker and replaces tab 0 with a "New Tab" entry, or
     * adds one if the list is empty. It saves "url" and clears backList in memory. It then loads a
     * custom home URL, the built-in page, or a prompt to set a homepage.
     */
    private fun home() {
        currentSite = "about:home"
        currentTitle = "Welcome to Violoncello!"
        getTabsFromDB()
        if (mutableSites.size > 0) {
            mutableSites.removeAt(0)
        }
        mutableSites.add(0, TabItem("New Tab","about:home"))
        prefs.edit().putString("tabs", mutableSites.toString()).apply()
        navBar.visibility = LinearLayout.VISIBLE
        prefs.edit().putString("url", "about:home").apply()
        backList.clear()
        titleBar("Welcome to Violoncello!", false)
        navTxt.setText("")
        if (prefs.getString("homepage", "Violoncello Homepage") == "Custom URL" && !prefs.getString("custom_home", "").isNullOrBlank()) {
            loadSite((if (prefs.getString("custom_home", "")!!.startsWith("https://")) "https://" else "http://") + prefs.getString("custom_home", "")!!
                    .replace("http://", "").replace("https://", "").replace("www.", ""), false)
        } else {
            if (prefs.getString("homepage", "Violoncello Homepage") == "Violoncello Homepage") {
                // When the history key is missing, a placeholder entry explains the feature
                // instead of showing an empty list.
                history = prefs.getString("history", "<li>Your recently visited sites will appear here so you can easily pick up where you left off. This can be disabled in settings.</li>").toString()
                var historyHTML = "<h1>Recently Visited</h1><ul>$history</ul><hr>"
                // Turning history off, or a pending clear request, wipes the stored list, resets
                // the clear flag and leaves the section out of the page.
                if (!prefs.getBoolean("enable_history", true) || prefs.getBoolean("clear_history", false)) {
                    prefs.edit().putString("history", "").apply()
                    prefs.edit().putBoolean("clear_history", false).apply()
                    history = ""
                    historyHTML = ""
                }
                if (!prefs.getBoolean("premium", false)) {
                    historyHTML += "<h4>Want to change the font, background color, and text color?</h4><ul><li><p>You can upgrade to <b>Violoncello Premium</b> for more customization options! To learn more, go to the <b>app menu</b> and tap <b>settings</b>.</p></li></ul><hr>"
                }
                historyHTML += "<h5>Version 2.1.2</h5>"
                val homeHTML = "<style> @font-face {font-family: vFont; src: url(\"file:///android_asset/fonts/${font}\") } body { font-family: vFont; color: $textColor; background-color: $backColor; font-size: ${textSize}px; } a { color: $textColor; } hr { background-color: $textColor; border: 2px solid $textColor; border-radius: 5px; } </style> $historyHTML"
                webView.loadDataWithBaseURL(null, homeHTML, "text/html; charset=utf-8", "utf8", null)
            } else {
                // Shown for the "Custom URL" choice with a blank address, and for any other
                // homepage value.
                val homeHTML = "<style> @font-face {font-family: vFont; src: url(\"file:///android_asset/fonts/${font}\") } body { font-family: vFont; color: $textColor; background-color: $backColor; font-size: ${textSize}px; } a { color: $textColor; } hr { background-color: $textColor; border: 2px solid $textColor; border-radius: 5px; } </style> <p>Please set a valid homepage URL. You can do this by visiting the settings page and choosing the <b>\"Custom Homepage URL\"</b> option.</p>"
                webView.loadDataWithBaseURL(null, homeHTML, "text/html; charset=utf-8", "utf8", null)
            }
        }
    }

    private fun appInfo() {
        val dialog: AlertDialog = AlertDialog.Builder(this, R.style.VioloncelloAlertDialog).create()
        dialog.setTitle("About Violoncello")
        dialog.setIcon(R.drawable.icon)
        val pInfo = packageManager.getPackageInfo(packageName, 0)
        val version = pInfo.versionName
        val s = SpannableString("Version $version\nCreated by Alex Rivera\ncontact@browser-dev.example\nAlex's Pebble Projects - pebble-projects.example\n\nLibraries Used:\n\n" +
                "Jsoup - jsoup.org\n\n" +
                "ColorPreference - github.com/kizitonwose/colorpreference")
        // Linkify turns the plain web addresses in the text into clickable spans.
        Linkify.addLinks(s, Linkify.WEB_URLS)
        dialog.setMessage(s)
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Close") { dialogInterface, _ -> dialogInterface.dismiss() }
        dialog.show()
        // The message TextView can only be found after show, and LinkMovementMethod is what makes
        // those spans respond to taps.
        dialog.findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Also reveals the nav bar, since scrolling down may have hidden it.
     */
    private fun topJump() {
        webView.scrollTo(0, 0)
        navBar.visibility = LinearLayout.VISIBLE
    }

    internal fun printPage() {
        // Makes the next onResume reload the page normally after the print dialog closes.
        printClosing = true
        val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
        val documentAdapter = webView.createPrintDocumentAdapter("$currentSite - Violoncello")
        val jobName = "$currentTitle - Violoncello"
        val attributes = PrintAttributes.Builder()
        // Every job uses North American Letter paper; its title is built from the current page
        // title.
        attributes.setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
        val printJob = printManager.print(jobName, documentAdapter, attributes.build())
        navBar.visibility = LinearLayout.VISIBLE
        // The job state is checked once, right after submitting, and no message is shown for any
        // other state.
        if (printJob.isCompleted) {
            Toast.makeText(applicationContext, "Print complete!", Toast.LENGTH_LONG).show()
        } else if (printJob.isFailed) {
            Toast.makeText(applicationContext, "Print failed.", Toast.LENGTH_LONG).show()
        }
    }

    private fun browserTextSearch(isSearching: Boolean) {
        // Either way the nav bar is made visible so the search field or the address field can be
        // seen.
        navBar.visibility = LinearLayout.VISIBLE
        if (isSearching) {
            navTxt.visibility = EditText.GONE
            menuBtn.visibility = ImageButton.GONE
            searchLayout.visibility = LinearLayout.VISIBLE
            searchBar.visibility = EditText.VISIBLE
        } else {
            navTxt.visibility = EditText.VISIBLE
            menuBtn.visibility = ImageButton.VISIBLE
            searchLayout.visibility = LinearLayout.GONE
            searchBar.visibility = EditText.GONE
            // An empty search clears the highlights left by earlier findAllAsync calls.
            webView.findAllAsync("")
        }
    }

    private fun sharePage(uri: String) {
        // The home marker is not a shareable address, so it gets a toast instead of the chooser.
        if (uri != "about:home") {
            val shareString = Intent(Intent.ACTION_SEND)
            shareString.type = "text/plain"
            shareString.putExtra(Intent.EXTRA_TEXT, uri)
            startActivity(Intent.createChooser(shareString, "Share URL"))
        } else {
            Toast.makeText(applicationContext, R.string.action_not_available, Toast.LENGTH_SHORT).show()
        }
    }

    private fun hideKeyboard(activity: Activity) {
        val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Falls back to a new, unattached View when nothing has focus.
        val view = currentFocus ?: View(activity)
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Every navigation passes through here: it closes in-page search, hides the keyboard, focuses
     * the WebView, shows the spinner, hides the nav bar when printing, and starts a new
     * LoadSiteThread with this activity and an empty ObjectRef holder.
     */
    internal fun loadSite(site: String, isPrinting: Boolean) {
        browserTextSearch(false)
        hideKeyboard(this)
        webView.isFocusableInTouchMode = true
        webView.requestFocus()
        progressBar.visibility = ProgressBar.VISIBLE
        val textToParse = Ref.ObjectRef<String>()
        if (isPrinting) {
            navBar.visibility = LinearLayout.GONE
        }
        val siteLoader = LoadSiteThread(site, this, textToParse, isPrinting)
        siteLoader.start()
    }

    // Get rid of old history items to prevent exploding the whole world
    internal fun addToHistory(url: String?, title: String?) {
        // Page-supplied text is escaped before it goes into the homepage HTML
        val safeUrl = url?.let { TextUtils.htmlEncode(it) }
        val safeTitle = title?.let { TextUtils.htmlEncode(it) }
        // Comparing the first piece with the escaped entry skips a visit identical to the newest
        // one, so reloading a page does not add it twice.
        val historySplitByLine = history.split("<br>")
        if (historySplitByLine[0] != "<li><a href=\"$safeUrl\">$safeTitle</a></li>") {
            // An entry is recorded only when history is enabled, the title is non-null, non-blank
            // and free of "Error Loading Page", and the homepage is not a custom URL.
            if (prefs.getBoolean("enable_history", true) && title?.trim() != "" && title != null && !title.contains("Error Loading Page")) {
                if (prefs.getString("homepage", "Violoncello Homepage") != "Custom URL") {
                    history = "<li><a href=\"$safeUrl\">$safeTitle</a></li><br>$history"
                    // windowed(4,1) counts every "<br>" in the string. At 14 or more, the split
                    // has at least 15 pieces, so reading indices 0 to 14 stays in range; those
                    // pieces are kept, each followed by "<br>".
                    if (history.windowed(4,1).count { it ==  "<br>"} >= 14) {
                        val historySplit = history.split("<br>")
                        history = ""
                        var i = 0
                        while (i <= 14) {
                            history += "${historySplit[i]}<br>"
                            i++
                        }
                    }
                    prefs.edit().putString("history", history).apply()
                }
            }
        }
    }

    internal fun titleBar(title: String, secureLbl: Boolean) {
        if (secureLbl) {
            if (navTxt.text.contains("https://")) {
                siteTitleTxt.text = getString(R.string.secureSite, title)
            } else {
                siteTitleTxt.text = getString(R.string.notSecureSite, title)
            }
        } else {
            siteTitleTxt.text = title
        }
    }

    internal fun getTabsFromDB() {
        // Reverses the list toString. "[TabItem(itemTitle=A, itemURL=a), TabItem(itemTitle=B,
        // itemURL=b)]" becomes "A, itemURL=a" and "B, itemURL=b" around the separator. It also
        // strips "<li><a href=" and turns "</a><br/><br/></li>" into a separator.
        var tabsFromDB: List<String> = (prefs.getString("tabs", "") ?: return)
            .replace("[TabItem(itemTitle=", "")
            .replace("), TabItem(itemTitle=", "!!!-violoncello-separator-!!!")
            .replace(", TabItem(itemTitle=", "")
            .replace("TabItem(itemTitle=", "")
            .replace(")]", "")
            .removeSurrounding("[", "]")
            .replace("<li><a href=", "")
            .replace("</a><br/><br/></li>", "!!!-violoncello-separator-!!!").split("!!!-violoncello-separator-!!!")
        var mutableSitesTemp: MutableList<TabItem> = mutableListOf()
        // A piece without ", itemURL=", such as the single "" that an empty stored string yields,
        // throws on index 1 and is skipped, so an empty store gives an empty list.
        for (site in tabsFromDB) {
            try {
                val splitString: List<String> = site.split(", itemURL=")
                mutableSitesTemp.add(TabItem(splitString[0], splitString[1]))
            } catch (e: Exception) {
                println("Tabs retrieval error: $e")
            }
        }
        mutableSites = mutableSitesTemp
    }

    /**
     * The screen name goes in the "keyIdentifier" extra, as with the Bookmarks and Settings
     * screens.
     */
    private fun openTabsManager() {
        val intent = Intent(this, TabsActivity::class.java)
        intent.putExtra("keyIdentifier", "Tabs")
        startActivity(intent)
    }
}

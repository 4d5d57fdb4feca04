/*
 * Shows the user's saved bookmarks in a list and lets them open, share, add, swipe away, search,
 * sort and clear them. The whole list is kept in shared preferences as one string under
 * "bookmarks", written as the list's toString text. getFromDB parses that string, may sort it,
 * removes any pending swiped entry and installs a fresh adapter. Most changes follow the same
 * cycle: edit the list or adapter, write mutableSites back to preferences, then reload through
 * getFromDB. Search reloads the full list and removes non-matching rows from the adapter, and
 * isSearching decides whether Back, Home and swipes act on the filtered view or the full one.
 */
package com.welmetec.violoncello

import android.content.SharedPreferences
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.activity_bookmarks.*

class BookmarksActivity : AppCompatActivity(), BookmarksAdapter.OnItemClickListener, BookmarksAdapter.OnItemLongClickListener {

    // Default shared preferences; they hold the bookmark string and the sort flag, and supply the
    // current page title and URL read by newBookmark.
    lateinit var prefs: SharedPreferences
    private lateinit var linearLayoutManager: LinearLayoutManager

    lateinit var adapter: BookmarksAdapter
    // Working copy of the bookmarks. Every getFromDB call replaces it, and it is the list written
    // back to preferences and indexed by clicks.
    lateinit var mutableSites: MutableList<BookmarkItem>

    // Entry picked by the last swipe; getFromDB removes its first match after loading, so a
    // swipe's deletion takes effect during a reload.
    lateinit var deleteItem: BookmarkItem

    // True while the adapter shows only the rows that match the query.
    var isSearching = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookmarks)

        prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Bookmarks"

        linearLayoutManager = LinearLayoutManager(this)

        recyclerView.layoutManager = linearLayoutManager
        recyclerView.setHasFixedSize(true)
        // Must run before the next line, because adapter is only created inside getFromDB.
        getFromDB(true)
        mutableSites = adapter.list

        val swipeHandler = object : SwipeToDeleteCallback(this@BookmarksActivity) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                if (!isSearching) {
                    // Outside search, adapter positions line up with mutableSites, so the item can
                    // be taken from the list directly.
                    deleteItem = mutableSites[viewHolder.adapterPosition]
                    adapter.removeAt(viewHolder.adapterPosition)
                    // The unsorted reload removes deleteItem in getFromDB's deletion loop; the
                    // result is saved, then reloaded with the user's sort setting for display.
                    getFromDB(false)
                    prefs.edit().putString("bookmarks", mutableSites.toString()).apply()
                    getFromDB(true)
                } else {
                    // During search the position refers to the filtered adapter rows, so the item
                    // must come from the adapter.
                    deleteItem = adapter.getItem(viewHolder.adapterPosition)
                    adapter.removeAt(viewHolder.adapterPosition)
                    stopSearching()  // deleteItem is removed from this.mutableSites here
                    prefs.edit().putString("bookmarks", mutableSites.toString()).apply()
                    // Re-runs the current query over the saved list so the filtered view stays on
                    // screen.
                    performSearch()
                }
            }
        }
        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(recyclerView)

        searchTxt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Each change to a non-blank query filters again from the full list; a blank query
                // restores the full list.
                if (!searchTxt.text.isNullOrBlank()) {
                    performSearch()
                } else {
                    stopSearching()
                }
            }
        })

        newBookmarkBtn.setOnClickListener{ newBookmark() }
        // tooltipText is only available from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) newBookmarkBtn.tooltipText = "New Bookmark"
    }

    // search
    fun performSearch() {
        // Filtering always starts from a fresh, complete list, so both narrowing and widening the
        // query work.
        removeAll(adapter.itemCount)
        getFromDB(true)

        search(searchTxt.text.toString())
    }

    // stopSearching
    fun stopSearching() {
        // The flag is cleared before the reload, and getFromDB(false) shows the full list without
        // sorting.
        isSearching = false

        removeAll(adapter.itemCount)
        getFromDB(false)

        supportActionBar?.title = "Bookmarks"
    }

    // Empties the adapter one row at a time. Each removal shifts the rest up, so number minus the
    // running counter is always 0; size 3 removes index 0 three times.
    private fun removeAll(size: Int){
        var counter = 0
        (0 until size).forEach { number ->
            adapter.removeAt(number - counter++)
        }
    }

    // canSortAlphabetically only permits sorting, which also needs the sortBookmarks preference
    // and more than one entry.
    fun getFromDB(canSortAlphabetically: Boolean){
        var isNewFormat = false
        // The "bookmarks" key wins over the legacy "save" key; with neither, an empty string is
        // parsed as the new format.
        val databaseStr = when {
            prefs.contains("bookmarks") -> {
                isNewFormat = true
                prefs.getString("bookmarks", "").toString()
            }
            prefs.contains("save") -> {
                prefs.getString("save", "").toString()
            }
            else -> {
                isNewFormat = true
                ""
            }
        }

        // Both stored formats are reduced to entries joined by one separator token, then split.
        // For example, "[BookmarkItem(itemTitle=A, itemURL=x), BookmarkItem(itemTitle=B,
        // itemURL=y)]" becomes "A, itemURL=x" and "B, itemURL=y". This relies on the stored text
        // keeping the list's toString layout.
        val db = databaseStr.replace("[BookmarkItem(itemTitle=", "")
                              .replace("), BookmarkItem(itemTitle=", "!!!-violoncello-separator-!!!")
                              .replace(", BookmarkItem(itemTitle=", "")
                              .replace("BookmarkItem(itemTitle=", "")
                              .replace(")]", "")
                              .removeSurrounding("[", "]")
                              .replace("<li><a href=", "")
                              .replace("</a><br/><br/></li>", "!!!-violoncello-separator-!!!")
                              .split("!!!-violoncello-separator-!!!")

        val tempMutableSites = mutableListOf<BookmarkItem>()

        db.forEach {  // it = "title", url=site
            try {
                if (isNewFormat) {
                    // An entry without ", itemURL=" splits into one part, so destructuring throws
                    // and the catch skips it; this is how an empty store yields an empty list.
                    val (t, s) = it.split(", itemURL=")
                    tempMutableSites.add(BookmarkItem(t, s))
                } else {
                    // Legacy entries keep the text before the first ">", drop quotes and split on
                    // "-----"; part 0 is used as the URL and part 1 as the title.
                    val t = it.split(">")[0].replace("\"", "").split("-----")
                    tempMutableSites.add(BookmarkItem(t[1], t[0]))
                    prefs.edit().remove("save").apply()
                }
            } catch (e: Exception) {
                // Failures only print to standard output; the bad entry is dropped and the rest
                // still load.
                println("Bookmarks retrieval error: $e")
            }
        }

        // Entries imported from the old format are kept in the new one, as "save" is removed.
        if (!isNewFormat) prefs.edit().putString("bookmarks", tempMutableSites.toString()).apply()

        mutableSites = tempMutableSites

        if (canSortAlphabetically) {
            if (prefs.getBoolean("sortBookmarks", false)) {
                if (mutableSites.size > 1) {
                    mutableSites.sortBy { it.itemTitle }
                }
            }
        }

        // delete, called from swipe
        if (mutableSites.isNotEmpty() && this::deleteItem.isInitialized) {
            // Only the first entry equal in both title and URL is removed.
            var deleted = false
            (0..mutableSites.size - 1).forEach {
                if (!deleted) {
                    try {
                        if (mutableSites[it].itemTitle == deleteItem.itemTitle && mutableSites[it].itemURL == deleteItem.itemURL) {
                            mutableSites.removeAt(it)
                            deleted = true
                            // Replacing it keeps later reloads from deleting the swiped entry
                            // again.
                            deleteItem = BookmarkItem("", "")
                        }
                    } catch (e: Exception) {
                        println("Deletion search loop error: $e")
                    }
                }
            }
        }

        // A new adapter is built on every load, so a reference to the previous adapter no longer
        // matches the screen after this call.
        adapter = BookmarksAdapter(mutableSites, this)
        recyclerView.adapter = adapter
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // While searching, Home leaves the search instead of closing the screen.
                if (!isSearching) {
                    // return to the previous activity
                    finish()
                    true
                } else {
                    searchTxt.text.clear()
                    stopSearching()
                    true
                }
            }
            R.id.menu_bookmarks_sort -> {
                bookmarksSort()
                true
            }
            R.id.menu_bookmarks_remove -> {
                bookmarksReset()
                true
            }
            R.id.menu_bookmarks_help -> {
                bookmarksTutorial()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun bookmarksReset() {
        val confirm = AlertDialog.Builder(this, R.style.VioloncelloAlertDialog)
        confirm.setTitle("Clear All Bookmarks?")
        confirm.setMessage("Are you sure that you want to remove all of your bookmarks? This cannot be undone.")
        confirm.setPositiveButton("Yes") { _, _ ->
            prefs.edit().putString("bookmarks", "").apply()
            getFromDB(true)
        }
        confirm.setNegativeButton("No", null)
        confirm.create().show()
    }
    private fun bookmarksSort() {
        // Search is cleared first so the reload below shows the whole list in the new order.
        stopSearching()
        searchTxt.text.clear()
        // Toggles the preference; turning it off reloads with sorting disabled, which gives the
        // stored order.
        if (!prefs.getBoolean("sortBookmarks", false)) {
            prefs.edit().putBoolean("sortBookmarks", true).apply()
            getFromDB(true)
            Toast.makeText(this, "Sort Bookmarks: A-Z", Toast.LENGTH_SHORT).show()
        } else {
            prefs.edit().putBoolean("sortBookmarks", false).apply()
            getFromDB(false)
            Toast.makeText(this, "Sort Bookmarks: Most Recent", Toast.LENGTH_SHORT).show()
        }
    }
    private fun bookmarksTutorial() {
        val help = AlertDialog.Builder(this, R.style.VioloncelloAlertDialog)
        help.setTitle("Bookmarks Tutorial")
        help.setMessage("To create a new bookmark, visit the site you want to add. Then, go to the bookmarks manager (this) and press the plus button in the top-right corner. All you have to do is enter a title and press the create button, and then your new bookmark will appear!\n\nBookmarks are displayed in cards with the page title and URL. You can tap a card to visit a site, swipe to delete it, and hold to share it.\n\nBookmark cards can be sorted by when they were created or alphabetically. To switch between these two sorting modes, tap the button in the top-right corner with the three lines on it. It is next to the \"new bookmark\" button. Also, you can easily search for a bookmark by its title or URL via the search bar at the top of the bookmarks list.\n\nFinally, all of your bookmarks from the old \"Favorites\" system should be automatically imported over to this one. Enjoy!")
        help.setPositiveButton("Close", null)
        help.create().show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.bookmarks_menu, menu)
        return true
    }

    override fun onBackPressed() {
        // Like Home, Back leaves an active search before it closes the screen.
        if (!isSearching) {
            // return to the previous activity
            finish()
        } else {
            searchTxt.text.clear()
            stopSearching()
        }
    }

    override fun onItemClick(position: Int) {
        // Passes the URL on by rewriting the "url" preference with a marker prefix, then closes
        // this screen.
        prefs.edit().putString("url", "!---load-site---!-${mutableSites[position].itemURL}").apply()
        finish()
    }

    override fun onItemLongClick(position: Int) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        // Only the URL is shared as plain text, through the system chooser.
        intent.putExtra(Intent.EXTRA_TEXT, mutableSites[position].itemURL)
        startActivity(Intent.createChooser(intent, "Share URL"))
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Allows vertical drags and horizontal swipes.
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
    }

    private fun newBookmark() {
        // The current page's title and URL come from preferences, with "about:home" as the
        // fallback when no URL is stored.
        val siteTitle = prefs.getString("currentTitle", "")
        val siteURL = prefs.getString("url", "about:home")

        // A blank URL or "about:home" has no page to save, so an error dialog is shown instead.
        if (siteURL != "about:home" && !siteURL.isNullOrBlank()) {
            val alert: AlertDialog.Builder = AlertDialog.Builder(this, R.style.VioloncelloAlertDialog)
            val input = EditText(this)
            input.inputType = InputType.TYPE_CLASS_TEXT
            input.setText(siteTitle)
            input.hint = "Enter bookmark title here..."
            input.setBackgroundResource(R.drawable.layout_background_dark)
            input.setSelectAllOnFocus(true)

            val fl = LinearLayout(this)
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            fl.setPadding(30, 10, 30, 10)
            input.setPadding(25, 25, 25, 25)
            input.layoutParams = lp
            fl.addView(input)
            alert.setView(fl)

            alert.setTitle("New Bookmark")
            alert.setMessage("URL: $siteURL")

            alert.setPositiveButton("Create") { _, _ ->
                getFromDB(false)
                val itemTitle = if (input.text.isNullOrBlank()) "Untitled" else input.text.toString()

                // Leaving search first makes the adapter hold the full list before the new item is
                // added.
                if (isSearching) {
                    searchTxt.text.clear()
                    stopSearching()
                }

                var exists = false
                mutableSites.forEach {
                    // A duplicate needs both title and URL to match; the same URL under another
                    // title is allowed.
                    if (it.itemTitle == itemTitle && it.itemURL == siteURL) {
                        exists = true
                    }
                }

                if (!exists) {
                    // The new row is announced at position 0, and the list that addItem returns
                    // becomes mutableSites and is what gets saved.
                    mutableSites = adapter.addItem(BookmarkItem(itemTitle, siteURL))
                    adapter.notifyItemInserted(0)

                    val sb: Snackbar = Snackbar.make(bookmarksLayout, "Added bookmark!", Snackbar.LENGTH_SHORT)
                    sb.show()

                    prefs.edit().putString("bookmarks", mutableSites.toString()).apply()
                    // With A-Z sorting on, a reload moves the new entry into its sorted place.
                    if (prefs.getBoolean("sortBookmarks", false)) getFromDB(true)
                } else {
                    val errorMessage = AlertDialog.Builder(this, R.style.VioloncelloAlertDialog)
                    errorMessage.setTitle("Failed to Create Bookmark")
                    errorMessage.setMessage("A bookmark with the same title and URL already exists.")
                    errorMessage.setPositiveButton("OK", null)
                    errorMessage.create().show()
                }
            }
            alert.setNegativeButton("Cancel", null)
            alert.create().show()
        } else {
            val errorMessage = AlertDialog.Builder(this, R.style.VioloncelloAlertDialog)
            errorMessage.setTitle("Failed to Create Bookmark")
            errorMessage.setMessage("Please visit a valid page to bookmark, then try again.")
            errorMessage.setPositiveButton("OK", null)
            errorMessage.create().show()
        }
    }

    private fun search(input: String){
        isSearching = true
        val removeAt = mutableListOf<Int>()

        // Collects the indices of entries whose title and URL both lack the query, ignoring case.
        mutableSites.forEachIndexed { number: Int, (itemTitle, itemURL) ->
            if (!itemTitle.contains(input, true) && !itemURL.contains(input, true)) removeAt.add(number)
        }
        // Every entry being excluded means nothing matched.
        if (removeAt.size == mutableSites.size && !searchTxt.text.isNullOrBlank())
            Snackbar.make(bookmarksLayout, "No results found.", Snackbar.LENGTH_SHORT).show()

        // Each removal shifts later rows up by one, so the counter corrects the index: for
        // removeAt [1, 3], index 1 is removed, then 3 - 1 = 2.
        var counter = 0
        removeAt.forEach { number ->
            adapter.removeAt(number - counter++)
        }

        supportActionBar?.title = "Results for: $input"
    }
}

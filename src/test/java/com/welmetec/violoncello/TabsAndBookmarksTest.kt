/*
 * Checks TabsActivity and BookmarksActivity. Both screens keep their items in the tabs and
 * bookmarks preferences as the list's toString text. The tests seed and check that text through
 * tab and bookmark and compare the row titles rendered by the RecyclerView. Rows are opened,
 * shared, swiped away or cleared through the screens' own handlers. Picking a tab or bookmark
 * finishes the screen, and MainActivity loads the choice once it resumes.
 */
package com.welmetec.violoncello

import android.app.Activity
import android.content.DialogInterface
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

class TabsAndBookmarksTest : AppCase() {
    private val a = "${Pages.base}/a"

    private fun tab(title: String, url: String) = "TabItem(itemTitle=$title, itemURL=$url)"

    private fun bookmark(title: String, url: String) = "BookmarkItem(itemTitle=$title, itemURL=$url)"

    private fun Activity.rows(): List<String> {
        val list = findViewById<RecyclerView>(R.id.recyclerView)
        // A fixed 480 by 2000 layout makes the RecyclerView bind its rows; only rows that fit in
        // that height are returned.
        list.measure(0, 0)
        list.layout(0, 0, 480, 2000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.titleView).text.toString() }
    }

    private fun Activity.row(position: Int) = findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)!!

    private fun Activity.swipe(position: Int) {
        val list = findViewById<RecyclerView>(R.id.recyclerView)
        // The ItemTouchHelper is the list's first item decoration. Its callback is read from the
        // private mCallback field and checked to allow left and right swipes with no drag. It is
        // then told that a row was swiped left.
        val callback = ReflectionHelpers.getField<ItemTouchHelper.Callback>(list.getItemDecorationAt(0), "mCallback")
        assertEquals(ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT), callback.getMovementFlags(list, row(position)))
        callback.onSwiped(row(position), ItemTouchHelper.LEFT)
        idle()
    }

    /**
     * idle first so a just-posted snackbar is on screen.
     */
    private fun Activity.snackbar(): String {
        idle()
        return findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
    }

    private fun answer(button: Int) {
        (latestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    @Test
    fun tabsManagerSwitchesToATabThatMainActivityThenLoads() {
        val main = launch()
        main.get().type(a)
        // The tabs are rewritten after main has loaded a, so the manager shows exactly these two.
        prefs.edit().putString("tabs", "[${tab("a", a)}, ${tab("next", "${Pages.base}/next")}]").commit()
        val tabs = Robolectric.buildActivity(TabsActivity::class.java).setup().get()
        assertEquals(listOf("a", "next"), tabs.rows())
        // Tapping row 1 only finishes the manager; main loads next on resume and moves it to the
        // front of the list.
        tabs.row(1).itemView.performClick()
        assertTrue(tabs.isFinishing)
        main.pause().resume()
        main.get().await()
        assertTrue(main.get().page.contains("Page next"))
        assertEquals("[${tab("next", "${Pages.base}/next")}, ${tab("a", a)}]", prefs.getString("tabs", ""))
    }

    @Test
    fun tabsManagerAddsClosesSharesAndKeepsOneTab() {
        prefs.edit().putString("tabs", "[${tab("a", a)}, ${tab("New Tab", "about:home")}, ${tab("b", "${Pages.base}/b")}]").commit()
        val tabs = Robolectric.buildActivity(TabsActivity::class.java).setup().get()
        // Swiping row 2 deletes tab b from the stored list.
        tabs.swipe(2)
        assertEquals("[${tab("a", a)}, ${tab("New Tab", "about:home")}]", prefs.getString("tabs", ""))
        assertEquals(listOf("a", "New Tab"), tabs.rows())
        tabs.row(0).itemView.performLongClick()
        assertEquals(a, chosenText(tabs))
        // A long press shares a web tab's address but starts nothing for an about:home tab.
        tabs.row(1).itemView.performLongClick()
        assertNull(shadowOf(tabs).nextStartedActivity)
        shadowOf(tabs).clickMenuItem(R.id.menu_tabs_remove)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf<String>(), tabs.rows())
        // Leaving the manager with no tabs stores a single New Tab and sets url to the prefixed
        // about:home value asserted below.
        tabs.onBackPressed()
        assertEquals("[${tab("New Tab", "about:home")}]", prefs.getString("tabs", ""))
        assertEquals("!---load-site---!-about:home", prefs.getString("url", ""))
        val again = Robolectric.buildActivity(TabsActivity::class.java).setup().get()
        // The new tab button appends a New Tab and closes the screen.
        again.click(R.id.newTabBtn)
        assertEquals("[${tab("New Tab", "about:home")}, ${tab("New Tab", "about:home")}]", prefs.getString("tabs", ""))
        assertTrue(again.isFinishing)
    }

    @Test
    fun bookmarkIsAddedFromTheCurrentPageAndOpened() {
        // Sorting is on, so the seeded Zeta, Mid and Alpha show Alpha first, and swiping row 0
        // removes Alpha.
        prefs.edit().putBoolean("sortBookmarks", true).putString("bookmarks", "[${bookmark("Zeta", "http://z.example")}, ${bookmark("Mid", "http://m.example")}, ${bookmark("Alpha", "http://a.example")}]").commit()
        val main = launch()
        val bookmarks = Robolectric.buildActivity(BookmarksActivity::class.java).setup().get()
        // Before any page is visited there is nothing to bookmark, and an alert says so.
        bookmarks.click(R.id.newBookmarkBtn)
        assertEquals("Please visit a valid page to bookmark, then try again.", latestDialog().findViewById<TextView>(android.R.id.message).text)
        main.get().type(a)
        bookmarks.swipe(0)
        repeat(2) {
            bookmarks.click(R.id.newBookmarkBtn)
            // The title field sits two layers down in the dialog's custom view and starts with the
            // page title; a blank title is saved as Untitled.
            val input = latestDialog().findViewById<ViewGroup>(androidx.appcompat.R.id.custom).getChildAt(0).let { (it as ViewGroup).getChildAt(0) as EditText }
            assertEquals("a", input.text.toString())
            input.setText(" ")
            answer(DialogInterface.BUTTON_POSITIVE)
        }
        assertEquals("Added bookmark!", bookmarks.snackbar())
        // The second identical add is refused with an alert, so only one Untitled entry is stored,
        // placed first.
        assertEquals("A bookmark with the same title and URL already exists.", latestDialog().findViewById<TextView>(android.R.id.message).text)
        assertEquals("[${bookmark("Untitled", a)}, ${bookmark("Zeta", "http://z.example")}, ${bookmark("Mid", "http://m.example")}]", prefs.getString("bookmarks", ""))
        main.get().type("about:home")
        // Opening row 0 finishes the screen, and main, now on the home page, loads Page a on
        // resume.
        bookmarks.row(0).itemView.performClick()
        assertTrue(bookmarks.isFinishing)
        main.pause().resume()
        main.get().await()
        assertTrue(main.get().page.contains("Page a"))
    }

    @Test
    fun oldBookmarksAreImportedSortedSearchedSharedAndDeleted() {
        // The old save format is HTML list items whose href holds the address and the title joined
        // by five dashes. They are imported into bookmarks and the old key is removed.
        prefs.edit().putString("save", "<li><a href=\"http://z.example-----Zeta\">Zeta</a><br/><br/></li><li><a href=\"http://a.example-----Alpha\">Alpha</a><br/><br/></li>").commit()
        val bookmarks = Robolectric.buildActivity(BookmarksActivity::class.java).setup().get()
        assertEquals(listOf("Zeta", "Alpha"), bookmarks.rows())
        assertFalse(prefs.contains("save"))
        assertEquals("[${bookmark("Zeta", "http://z.example")}, ${bookmark("Alpha", "http://a.example")}]", prefs.getString("bookmarks", ""))
        // The sort menu toggles between A-Z and Most Recent, announcing each with a toast.
        shadowOf(bookmarks).clickMenuItem(R.id.menu_bookmarks_sort)
        assertEquals("Sort Bookmarks: A-Z", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Alpha", "Zeta"), bookmarks.rows())
        shadowOf(bookmarks).clickMenuItem(R.id.menu_bookmarks_sort)
        assertEquals("Sort Bookmarks: Most Recent", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Zeta", "Alpha"), bookmarks.rows())
        bookmarks.row(1).itemView.performLongClick()
        assertEquals("http://a.example", chosenText(bookmarks))
        val search = bookmarks.findViewById<EditText>(R.id.searchTxt)
        // The search matches addresses and titles regardless of case: z.ex finds Zeta by address
        // and ALP finds Alpha. No match empties the list and shows a snackbar.
        search.setText("nothing")
        assertEquals(listOf<String>(), bookmarks.rows())
        assertEquals("No results found.", bookmarks.snackbar())
        search.setText("z.ex")
        assertEquals(listOf("Zeta"), bookmarks.rows())
        search.setText("ALP")
        assertEquals(listOf("Alpha"), bookmarks.rows())
        assertEquals("Results for: ALP", bookmarks.supportActionBar!!.title)
        bookmarks.swipe(0)
        assertEquals("[${bookmark("Zeta", "http://z.example")}]", prefs.getString("bookmarks", ""))
        // With a search active, back clears it and shows all rows instead of leaving; with no
        // search, back finishes.
        bookmarks.onBackPressed()
        assertEquals(listOf("Zeta"), bookmarks.rows())
        assertFalse(bookmarks.isFinishing)
        bookmarks.swipe(0)
        // Deleting the last bookmark stores an empty list, [].
        assertEquals("[]", prefs.getString("bookmarks", ""))
        shadowOf(bookmarks).clickMenuItem(R.id.menu_bookmarks_help)
        assertEquals("Bookmarks Tutorial", latestDialogTitle())
        bookmarks.onBackPressed()
        assertTrue(bookmarks.isFinishing)
    }

    @Test
    fun clearAllBookmarksAsksFirst() {
        prefs.edit().putString("bookmarks", "[${bookmark("a", a)}]").commit()
        val bookmarks = Robolectric.buildActivity(BookmarksActivity::class.java).setup().get()
        shadowOf(bookmarks).clickMenuItem(R.id.menu_bookmarks_remove)
        assertEquals("Clear All Bookmarks?", latestDialogTitle())
        answer(DialogInterface.BUTTON_POSITIVE)
        // Clearing all stores an empty string rather than [], and the default x tells that apart
        // from a missing key.
        assertEquals("", prefs.getString("bookmarks", "x"))
        assertEquals(listOf<String>(), bookmarks.rows())
    }
}

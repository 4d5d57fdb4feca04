/*
 * Shows the saved browser tabs in a list and lets the user open, share, swipe away, add or clear
 * them, keeping the list as text in default SharedPreferences under "tabs". getFromDB parses that
 * text into TabItem objects and installs a fresh TabsAdapter, so each change is saved first and
 * then reloaded from prefs. Opening a tab or leaving the screen writes the tab to load under "url"
 * with a fixed prefix, puts that tab at index 0, and finishes the activity.
 */
package com.welmetec.violoncello

import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_tabs.*

class TabsActivity : AppCompatActivity(), TabsAdapter.OnItemClickListener, TabsAdapter.OnItemLongClickListener{
    private lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var prefs: SharedPreferences
    lateinit var adapter: TabsAdapter
    // Same list object the current adapter displays, so edits here and adapter.removeAt act on one
    // list.
    lateinit var mutableSites: MutableList<TabItem>
    // The tab just swiped away; getFromDB uses it to drop the matching entry from the freshly
    // parsed list.
    var deleteItem: TabItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tabs)
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle("Tabs")
        linearLayoutManager = LinearLayoutManager(this)
        recyclerView.apply { layoutManager = linearLayoutManager }
        recyclerView.setHasFixedSize(true)
        // getFromDB sets recyclerView.adapter, which the next line casts, so it must run first.
        getFromDB()
        adapter = recyclerView.adapter as TabsAdapter
        mutableSites = adapter.getList()
        val itemTouchHelper = ItemTouchHelper(object :SwipeToDeleteCallback(this){
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The tab is read before removeAt shifts positions; the reload below parses the
                // stored text, which still holds this tab, and removes its first match before the
                // result is saved again.
                deleteItem = mutableSites[viewHolder.adapterPosition]
                adapter.removeAt(viewHolder.adapterPosition)
                getFromDB()
                prefs.edit().putString("tabs", mutableSites.toString()).apply()
            }
        })
        itemTouchHelper.attachToRecyclerView(recyclerView)
        newTabBtn.setOnClickListener { newTab() }
        // setTooltipText exists only from API 26 (Android O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            newTabBtn.setTooltipText("New Tab")
        }
    }

    fun getFromDB() {
        val sp: String? = prefs.getString("tabs", "")
        val clean: List<String>
        val mutableSitesTemp: MutableList<TabItem>
        if (sp != null) {
            // Turns stored List.toString text such as "[TabItem(itemTitle=A, itemURL=x),
            // TabItem(itemTitle=B, itemURL=y)]" into the entries "A, itemURL=x" and "B,
            // itemURL=y"; the "<li><a href=" replacements split a second stored form at its
            // closing tags.
            clean = sp.replace("[TabItem(itemTitle=", "")
                .replace("), TabItem(itemTitle=", "!!!-violoncello-separator-!!!")
                .replace(", TabItem(itemTitle=", "")
                .replace("TabItem(itemTitle=", "")
                .replace(")]", "")
                .removeSurrounding("[", "]")
                .replace("<li><a href=", "")
                .replace("</a><br/><br/></li>", "!!!-violoncello-separator-!!!")
                .split("!!!-violoncello-separator-!!!")

            mutableSitesTemp = mutableListOf<TabItem>()
            clean.forEach { item ->
                try {
                    // An entry without ", itemURL=" makes parts[1] throw and the catch skips it,
                    // so an empty stored string yields an empty list.
                    val parts = item.split(", itemURL=")
                    val title = parts[0]
                    val url = parts[1]
                    mutableSitesTemp.add(TabItem(title, url))
                } catch (e: Exception){println("Tabs retrieval error: $e")}
            }
            mutableSites = mutableSitesTemp
            if (mutableSites.size != 0 && deleteItem != null) {
                // Only the first tab matching the swiped one is removed
                var done = false
                for (i in 0..mutableSites.size - 1) {
                    try {
                        if (!done && mutableSites[i].itemTitle == deleteItem!!.itemTitle && mutableSites[i].itemURL == deleteItem!!.itemURL) {
                            mutableSites.removeAt(i)
                            done = true
                            deleteItem = TabItem("", "")
                        }
                    } catch (e: Exception) {
                        println("Deletion search loop error: $e")
                    }
                }
            }
            // A new adapter over the rebuilt list replaces the old one, so the view shows exactly
            // what was parsed.
            recyclerView.adapter = TabsAdapter(mutableSites, this)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.tabs_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                closeWithoutSelection()
                true
            }
            R.id.menu_tabs_remove -> {
                tabsReset()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    override fun onBackPressed() {
        closeWithoutSelection()
    }

    override fun onItemClick(position: Int) {
        // Moving the tapped tab to the front keeps the current tab at index 0, the slot
        // closeWithoutSelection loads.
        val newTab = mutableSites[position]
        mutableSites.removeAt(position)
        mutableSites.add(0, newTab)
        prefs.edit().putString("url", "!---load-site---!-" + newTab.itemURL).apply()
        prefs.edit().putString("tabs", mutableSites.toString()).apply()
        finish()
    }

    override fun onItemLongClick(position: Int) {
        val url = mutableSites[position].itemURL
        // The home placeholder is not shared; any other URL opens the system share chooser as
        // plain text.
        if (url != "about:home"){
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_TEXT, url)
            startActivity(Intent.createChooser(shareIntent, "Share URL"))
        }
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Allows dragging up and down and swiping left and right.
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
    }

    private fun newTab(){
        // Saving then reloading rebuilds mutableSites and the adapter from prefs, and closing then
        // loads index 0, the new about:home tab.
        mutableSites.add(0, TabItem("New Tab", "about:home"))
        prefs.edit().putString("tabs", mutableSites.toString()).apply()
        getFromDB()
        closeWithoutSelection()
    }

    private fun closeWithoutSelection(){
        // With no tabs, newTab adds and saves one, so index 0 exists for the read below.
        if (mutableSites.size == 0)
            newTab()
        prefs.edit().putString("url", "!---load-site---!-" + mutableSites[0].itemURL).apply()
        prefs.edit().putString("tabs", mutableSites.toString()).apply()
        finish()
    }

    private fun tabsReset() {
        val dialogBuilder = AlertDialog.Builder(this, R.style.VioloncelloAlertDialog)
        val dialog = dialogBuilder.setTitle("Close All Tabs?")
            .setMessage("Are you sure that you want to clear all of your open tabs? This cannot be undone.")
            .setPositiveButton("Yes") { _, _ ->
                mutableSites.clear()
                // An empty string parses to one blank entry that fails the URL split, so getFromDB
                // shows an empty list; leaving the screen afterwards creates a New Tab.
                prefs.edit().putString("tabs", "").apply()
                getFromDB()
            }
            .setNegativeButton("No", null)
        dialog.create().show()
    }
}

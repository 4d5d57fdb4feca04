/*
 * Checks SettingsActivity and the premium flow. Each screen is built and set up by Robolectric,
 * its PreferenceFragmentCompat is found by container id, and preference visibility is read by key.
 * BillingClient.products and purchaseHistory are shared lists that decide what the store offers or
 * has already sold in a test, so the @After hook empties them before the next test. The last test
 * sets premium preferences directly and checks that MainActivity's page and bars use them.
 */
package com.welmetec.violoncello

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.preference.PreferenceFragmentCompat
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class SettingsAndPremiumTest : AppCase() {
    @After
    fun emptyTheStore() {
        BillingClient.products.clear()
        BillingClient.purchaseHistory.clear()
    }

    /**
     * idle runs what the screen posted to the main looper during setup before the test reads it.
     */
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { idle() }

    private fun SettingsActivity.fragment() = supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat

    /**
     * Null when the fragment has no preference with that key at all, false when it exists but is
     * hidden; the font check relies on that difference.
     */
    private fun SettingsActivity.shown(key: String) = fragment().findPreference<androidx.preference.Preference>(key)?.isVisible

    /**
     * Returns the title of the alert the upgrade ends in, which tells which path was taken.
     */
    private fun SettingsActivity.upgrade(): String {
        click(R.id.upgradeBtn)
        return latestDialogTitle()
    }

    @Test
    fun settingsShowCustomFieldsOnlyForCustomChoicesAndHidePremiumOnes() {
        prefs.edit().putString("history", "<li>old</li><br>").commit()
        val screen = settings()
        for (key in listOf("search_engine", "homepage", "enable_history", "clear_history", "enable_nav", "enable_fab", "textSize")) {
            assertEquals(key, true, screen.shown(key))
        }
        assertEquals(false, screen.shown("custom_search"))
        assertEquals(false, screen.shown("custom_home"))
        assertEquals(false, screen.shown("colors"))
        assertNull(screen.shown("font"))
        // callChangeListener only runs the listener, which shows the custom field; the new value
        // itself is not saved.
        screen.fragment().findPreference<androidx.preference.Preference>("search_engine")!!.callChangeListener("Custom")
        assertEquals(true, screen.shown("custom_search"))
        screen.fragment().findPreference<androidx.preference.Preference>("homepage")!!.callChangeListener("Custom URL")
        assertEquals(true, screen.shown("custom_search"))
        assertEquals(true, screen.shown("custom_home"))
        // Choosing a custom homepage also hides enable_history and empties the stored history.
        assertEquals(false, screen.shown("enable_history"))
        assertEquals("", prefs.getString("history", ""))
        val visibility = screen.findViewById<Button>(R.id.visibilityBtn)
        // The visibility button toggles the upgrade section and swaps its label between Hide and
        // Show.
        screen.click(R.id.visibilityBtn)
        assertEquals("Show", visibility.text)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.upgradeSection).visibility)
        screen.click(R.id.visibilityBtn)
        assertEquals("Hide", visibility.text)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.upgradeSection).visibility)
    }

    @Test
    fun upgradeUnpaidEndsInProductInformationAlert() {
        val screen = settings()
        // With no product offered, fetching product details fails, the alert says so and premium
        // stays false.
        assertEquals("Error", screen.upgrade())
        assertTrue(latestDialog().findViewById<TextView>(android.R.id.message).text.startsWith("Failed to fetch Violoncello Premium product information."))
        assertFalse(prefs.getBoolean("premium", false))
    }

    @Test
    fun purchaseStoresPremiumAndShowsPremiumSettings() {
        BillingClient.products.add(SkuDetails("premium"))
        val screen = settings()
        assertEquals("Success!", screen.upgrade())
        assertTrue(prefs.getBoolean("premium", false))
        // idle lets the screen apply the stored premium flag: the upgrade layout gives way to the
        // premium label, and the colour and font settings appear.
        idle()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.premiumLbl).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.upgradeLayout).visibility)
        assertEquals(true, screen.shown("colors"))
        assertEquals(true, screen.shown("font"))
    }

    @Test
    fun earlierPurchaseIsRestored() {
        BillingClient.purchaseHistory.add(Purchase("earlier"))
        // A purchase already in the history restores premium without buying.
        assertEquals("Restore Successful", settings().upgrade())
        assertTrue(prefs.getBoolean("premium", false))
    }

    @Test
    fun premiumLookReachesPagesAndBars() {
        // Colours are stored as ARGB ints, such as 0xFF112233, and reach the page CSS as #112233
        // with the alpha dropped. The font name loses its space to pick PlayfairDisplay.ttf, and
        // textSize 22 becomes 22px.
        prefs.edit().putBoolean("premium", true).putBoolean("enable_fab", true).putString("font", "Playfair Display").putString("textSize", "22")
                .putInt("text_color", 0xFF112233.toInt()).putInt("background_color", 0xFF445566.toInt()).putInt("navbar_color", 0xFF778899.toInt())
                .putInt("spinner_color", 0xFFAA0000.toInt()).putInt("fab_color", 0xFF00AA00.toInt()).commit()
        val activity = launch().get()
        activity.type("${Pages.base}/a")
        assertTrue(activity.page.contains("fonts/PlayfairDisplay.ttf"))
        assertTrue(activity.page.contains("body { font-family: vFont; color: #112233; background-color: #445566; font-size: 22px; }"))
        assertEquals(0xFF778899.toInt(), (activity.findViewById<View>(R.id.navBar).background as ColorDrawable).color)
        assertEquals(0xFF778899.toInt(), (activity.findViewById<View>(R.id.siteTitleBar).background as ColorDrawable).color)
        // The spinner colour tints the progress bar through a SRC_ATOP filter.
        assertEquals(BlendModeColorFilter(0xFFAA0000.toInt(), BlendMode.SRC_ATOP), activity.findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable.current.colorFilter)
        assertEquals(0xFF00AA00.toInt(), activity.findViewById<FloatingActionButton>(R.id.topFAB).backgroundTintList!!.defaultColor)
    }
}

/*
 * Shows the settings screen and sells a one-time premium unlock through the Play Billing library,
 * storing the result as the "premium" boolean in default SharedPreferences. Both the activity and
 * the nested preference fragment read that flag. For non-premium users the activity offers an
 * upgrade section, and the fragment hides the colour and font preferences. Tapping the upgrade
 * button builds a billing client and checks purchase history. If the history is empty, it loads
 * the product and launches the purchase flow. An acknowledged purchase, or any restored record,
 * sets the flag and calls startup() again, so the screen is rebuilt as premium.
 */
package com.welmetec.violoncello

import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.Preference.OnPreferenceChangeListener
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams

/**
 * Silences deprecation warnings for the SKU-based billing calls and the preference APIs used
 * below.
 */
@Suppress("DEPRECATION")
class SettingsActivity : AppCompatActivity(), PurchasesUpdatedListener {
    /**
     * Assigned only in setupBillingClient, so it is set only after the upgrade button is tapped;
     * each tap builds a new client. loadAllSKUs and acknowledgePurchase are reached only from
     * callbacks of that client.
     */
    private lateinit var billingClient: BillingClient
    private lateinit var prefs: SharedPreferences
    /**
     * Product ids sent to the details query; loadAllSKUs separately matches the literal "premium"
     * before launching the flow.
     */
    private val skuList = listOf("premium")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Must be assigned before onResume, because startup reads the premium flag from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back to this screen rebuilds the fragment and re-checks
        // the premium flag.
        startup()
    }

    private fun startup() {
        // Uses replace rather than add, so repeated startup calls swap in a fresh fragment instead
        // of stacking them; the new fragment re-applies the premium gating.
        supportFragmentManager.beginTransaction().replace(R.id.settings, SettingsFragment())
            .commit()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Settings"
        if (!prefs.getBoolean("premium", false)) {
            findViewById<Button>(R.id.visibilityBtn).setOnClickListener {
                // The toggle decides what to do from the button's current label, which it flips
                // between "Hide" and "Show"; the first label comes from the layout.
                if (findViewById<Button>(R.id.visibilityBtn).text == "Hide") {
                    findViewById<Button>(R.id.visibilityBtn).text = "Show"
                    findViewById<ScrollView>(R.id.upgradeSection).visibility = View.GONE
                } else {
                    findViewById<Button>(R.id.visibilityBtn).text = "Hide"
                    findViewById<ScrollView>(R.id.upgradeSection).visibility = View.VISIBLE
                }
            }
        } else {
            premiumSetup()
        }
        // Set in both branches; each tap starts a new billing connection.
        findViewById<Button>(R.id.upgradeBtn).setOnClickListener {
            setupBillingClient()
        }
    }

    private fun premiumSetup() {
        findViewById<LinearLayout>(R.id.upgradeLayout).visibility = View.GONE
        findViewById<FrameLayout>(R.id.settings).visibility = View.VISIBLE
        findViewById<TextView>(R.id.premiumLbl).visibility = View.VISIBLE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action-bar up arrow closes the screen instead of navigating to a parent.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Nothing is inflated, so the options menu has no items.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return true
    }

    /**
     * Inflates the preference tree and hides premium-only entries. It listens to search_engine and
     * homepage and shows or hides the custom-value fields that go with them.
     */
    class SettingsFragment : PreferenceFragmentCompat(), OnPreferenceChangeListener {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)
            // Reads the flag from context directly, since the fragment holds no reference to the
            // activity's prefs.
            if (!PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("premium", false)
            ) {
                // Runs only after setPreferencesFromResource; the non-null assertions and casts
                // require these keys to exist in the XML. The colours category is emptied and
                // hidden, and the font list is removed from the text category.
                val colors = findPreference<PreferenceCategory>("colors")!!
                colors.removeAll()
                val font = findPreference<Preference>("font") as ListPreference
                val text = findPreference<PreferenceCategory>("text")!!
                text.removePreference(font)
                colors.isVisible = false
            }
            val searchEngine = findPreference<Preference>("search_engine") as ListPreference
            // Initial visibility comes from the stored value; this code only ever makes the field
            // visible, otherwise the XML setting stands.
            if (searchEngine.value == "Custom") {
                (findPreference<Preference>("custom_search") as EditTextPreference).isVisible =
                    true
            }
            // The listener is attached after the initial state is applied, so only later user
            // changes reach onPreferenceChange.
            searchEngine.onPreferenceChangeListener = this

            val homepage = findPreference<Preference>("homepage") as ListPreference
            val enableHis = findPreference<Preference>("enable_history") as SwitchPreference
            if (homepage.value == "Custom URL") {
                (findPreference<Preference>("custom_home") as EditTextPreference).isVisible = true
                enableHis.isVisible = false
            }
            homepage.onPreferenceChangeListener = this
        }

        /**
         * Called before the new value is stored, so decisions use newValue rather than the
         * preference's value. Returning true accepts every change. Example: choosing homepage
         * "Custom URL" shows custom_home, hides enable_history and clears stored history.
         */
        override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
            val customSearch = findPreference<Preference>("custom_search") as EditTextPreference
            val customHome = findPreference<Preference>("custom_home") as EditTextPreference
            val enableHis = findPreference<Preference>("enable_history") as SwitchPreference
            if (preference != null) {
                if (preference.key == "search_engine") {
                    customSearch.isVisible = (newValue.toString() == "Custom")
                }
                if (preference.key == "homepage") {
                    customHome.isVisible = (newValue.toString() == "Custom URL")
                    // enable_history is shown only for "Violoncello Homepage"; any other homepage
                    // value hides it.
                    enableHis.isVisible = (newValue.toString() == "Violoncello Homepage")
                }
                // Clears the saved "history" string whenever the homepage switches to a custom
                // URL.
                if ((preference.key == "homepage") && (newValue.toString() == "Custom URL")) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString("history", "").apply()
                }
            }
            return true
        }
    }

    /**
     * Queries details for skuList and launches the purchase flow for the "premium" entry. A failed
     * or empty result shows an alert; a client that is not ready only logs.
     */
    private fun loadAllSKUs() {
        if (billingClient.isReady) {
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build()
            billingClient.querySkuDetailsAsync(params) { billingResult,
                                                                             skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    if (skuDetailsList!!.isNotEmpty()) {
                        for (skuDetails in skuDetailsList) {
                            if (skuDetails.sku == "premium") {
                                val flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build()
                                // The outcome of the flow is delivered to onPurchasesUpdated.
                                billingClient.launchBillingFlow(this, flowParams)
                            }
                        }
                    } else {
                        showNoAccountAlert()
                    }
                } else {
                    showNoAccountAlert()
                }
            }
        } else {
            println("Billing Client not ready")
        }
    }

    /**
     * Posts to the UI thread itself, so it can be called from a billing callback.
     */
    private fun showNoAccountAlert() {
        runOnUiThread {
            val builder = AlertDialog.Builder(this, R.style.VioloncelloAlertDialog)
            builder.setTitle("Error")
                .setMessage("Failed to fetch Violoncello Premium product " +
                        "information. Make sure that you are connected to the internet and are signed " +
                        "into a Google account, then try again.")
                .setPositiveButton("OK", null)
            builder.create().show()
        }
    }

    /**
     * Acknowledges only purchases in the PURCHASED state; pending ones set nothing here. A
     * cancellation is only logged, and other error codes are ignored.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if ((billingResult.responseCode == BillingClient.BillingResponseCode.OK) &&
            (purchases != null)
        ) {
            for (purchase in purchases) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    val purchaseToken = purchase.purchaseToken
                    acknowledgePurchase(purchaseToken)
                }
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            println("Payment cancelled.")
        }
    }

    /**
     * The premium flag is written only when the acknowledgement returns OK, so a failed
     * acknowledgement leaves the user non-premium.
     */
    private fun acknowledgePurchase(purchaseToken: String) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        billingClient.acknowledgePurchase(params) { acknowledgeResult ->
            if (acknowledgeResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // apply() updates the in-memory preferences immediately, so the startup call in
                // the success alert already sees true.
                prefs.edit().putBoolean("premium", true).apply()
                showPremiumPurchaseSuccessAlert()
            }
        }
    }

    private fun showPremiumPurchaseSuccessAlert() {
        runOnUiThread {
            // Rebuilds the fragment and hides the upgrade section now that the flag is set.
            startup()
            val builder = AlertDialog.Builder(this, R.style.VioloncelloAlertDialog)
            builder.setTitle("Success!")
                .setMessage("You have successfully purchased Violoncello " +
                        "Premium. Thank you for supporting this project.")
                .setPositiveButton("OK", null)
            builder.create().show()
        }
    }

    private fun setupBillingClient() {
        // The builder registers this activity as the purchase listener; enablePendingPurchases is
        // required by the library before build.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Any non-OK setup result does nothing further.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    println("Setup Billing Done")
                    // Restore an earlier purchase if one exists, otherwise offer the product
                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP)
                    { historyResult, purchasesList ->
                        if (historyResult.responseCode == BillingClient.BillingResponseCode.OK &&
                            purchasesList != null &&
                            purchasesList.size > 0
                        ) {
                            // Any history record counts, whatever its product. Each record shows
                            // one restore alert.
                            for (purchase in purchasesList) {
                                // Writes only when the flag is not already set.
                                if (!prefs.getBoolean("premium", false)) {
                                    prefs.edit().putBoolean("premium", true)
                                        .apply()
                                }
                                premiumRestoreAlert()
                            }
                        } else {
                            println("No items have been purchased.")
                            // A failed or empty history query falls through to offering the
                            // product.
                            loadAllSKUs()
                        }
                    }
                }
            }

            // Only logs; nothing reconnects, but the next upgrade tap builds a new client.
            override fun onBillingServiceDisconnected() {
                println("Billing service disconnected.")
            }
        })
    }

    private fun premiumRestoreAlert() {
        runOnUiThread {
            // Calls startup first so the screen is rebuilt in premium mode before the dialog
            // appears.
            startup()
            val builder = AlertDialog.Builder(this, R.style.VioloncelloAlertDialog)
            builder.setTitle("Restore Successful")
                .setMessage("Your previous purchase of Violoncello " +
                        "Premium has been restored!")
                .setPositiveButton("OK", null)
            builder.create().show()
        }
    }
}

// Stand-in for Google Play Billing (com.android.billingclient.api), a billing service that is not
// rebuilt here: only the members that SettingsActivity calls. It answers unpaid: setup succeeds,
// the purchase history is empty and no product is on offer. Only a test's own call may fill
// BillingClient.purchaseHistory (a restore) or BillingClient.products (whose flow reports a purchase).
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingResult(val responseCode: Int)

class Purchase(val purchaseToken: String) {
    val purchaseState = PurchaseState.PURCHASED

    object PurchaseState {
        const val PURCHASED = 1
    }
}

class SkuDetails(val sku: String)

class SkuDetailsParams(val skus: List<String>) {
    companion object {
        fun newBuilder() = Builder()
    }

    class Builder {
        private var skus = listOf<String>()
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        /**
         * The product type is ignored here, unlike Play Billing, which queries products of the
         * given type.
         */
        fun setType(type: String) = this
        fun build() = SkuDetailsParams(skus)
    }
}

class BillingFlowParams(val skuDetails: SkuDetails) {
    companion object {
        fun newBuilder() = Builder()
    }

    class Builder {
        private lateinit var skuDetails: SkuDetails
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails)
    }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    companion object {
        fun newBuilder() = Builder()
    }

    class Builder {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    var isReady = false
        private set

    object SkuType {
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    fun startConnection(stateListener: BillingClientStateListener) {
        // Setup succeeds at once and on the calling thread, unlike Play Billing, which binds to
        // the Play Store service and reports setup later.
        isReady = true
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun queryPurchaseHistoryAsync(skuType: String, historyListener: PurchaseHistoryResponseListener) {
        historyListener.onPurchaseHistoryResponse(BillingResult(BillingResponseCode.OK), purchaseHistory.toList())
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, detailsListener: SkuDetailsResponseListener) {
        detailsListener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), products.filter { it.sku in params.skus })
    }

    /**
     * No purchase screen is shown: this stub reports a purchased item to the listener before
     * returning, whereas Play Billing waits for the user to finish the purchase.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val result = BillingResult(BillingResponseCode.OK)
        listener?.onPurchasesUpdated(result, listOf(Purchase("purchase-" + params.skuDetails.sku)))
        return result
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, ackListener: AcknowledgePurchaseResponseListener) {
        ackListener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
    }

    companion object {
        /** Purchases made earlier; empty unless a test adds one. */
        val purchaseHistory = mutableListOf<Purchase>()

        /** Products on offer; empty unless a test adds one. */
        val products = mutableListOf<SkuDetails>()

        fun newBuilder(context: Context) = Builder()
    }
}

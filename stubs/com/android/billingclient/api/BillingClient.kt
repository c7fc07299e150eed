// Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing Library 5). The
// real client talks to the Play Store app and Google's servers, neither of which exists here. This
// one answers UNPAID: no purchase exists unless a test's own call records one with
// StandInBilling.recordPurchase, and a billing flow never makes one (it ends USER_CANCELED). It
// calls its listeners on the main thread, as the real client does.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * A connection to the billing stand-in. Calls made before [startConnection] has finished, or
 * after [endConnection], get SERVICE_DISCONNECTED, as with the real client.
 */
class BillingClient private constructor(
    private val context: Context,
    private val purchasesUpdatedListener: PurchasesUpdatedListener
) {

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var ready = false

    /** True once the connection is set up, until [endConnection]. */
    val isReady: Boolean
        get() = ready

    /** Connects; [listener] is told the result on the main thread. */
    fun startConnection(listener: BillingClientStateListener) {
        mainHandler.post {
            ready = true
            StandInBilling.connect(this)
            listener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK))
        }
    }

    fun endConnection() {
        ready = false
        StandInBilling.disconnect(this)
    }

    /** Gives the owned purchases of the params' product type. */
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        queryPurchasesAsync(params.productType, listener)
    }

    /** Gives the owned purchases of [skuType] ("inapp" or "subs"). */
    fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) {
        mainHandler.post {
            if (ready) {
                listener.onQueryPurchasesResponse(
                    BillingResult.of(BillingResponseCode.OK),
                    StandInBilling.purchases(skuType)
                )
            } else {
                listener.onQueryPurchasesResponse(disconnected(), mutableListOf())
            }
        }
    }

    /** Gives the details of each queried sku, made from the sku id (see SkuDetails). */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        mainHandler.post {
            if (ready) {
                val appName = context.applicationInfo.loadLabel(context.packageManager).toString()
                listener.onSkuDetailsResponse(
                    BillingResult.of(BillingResponseCode.OK),
                    params.skusList.map { SkuDetails.forSku(it, params.skuType, appName) }.toMutableList()
                )
            } else {
                listener.onSkuDetailsResponse(disconnected(), null)
            }
        }
    }

    /** Consumes an owned in-app purchase; ITEM_NOT_OWNED when the token owns nothing. */
    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        mainHandler.post {
            val result = when {
                !ready -> disconnected()
                StandInBilling.consume(params.purchaseToken) -> BillingResult.of(BillingResponseCode.OK)
                else -> BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.")
            }
            listener.onConsumeResponse(result, params.purchaseToken)
        }
    }


    /**
     * Starts a billing flow. No payment can be made here, so the flow ends with USER_CANCELED and
     * a null list on the PurchasesUpdatedListener, or ITEM_ALREADY_OWNED when a recorded purchase
     * already owns the sku. Returns OK when the flow started, SERVICE_DISCONNECTED when not
     * connected.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!ready) return disconnected()
        val sku = params.skuDetails.sku
        mainHandler.post {
            val result = if (StandInBilling.owns(sku)) {
                BillingResult.of(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.")
            } else {
                BillingResult.of(BillingResponseCode.USER_CANCELED, "No payment can be made with the billing stand-in.")
            }
            purchasesUpdatedListener.onPurchasesUpdated(result, null)
        }
        return BillingResult.of(BillingResponseCode.OK)
    }

    /** Tells the listener of a purchase made outside a billing flow (recorded by a test). */
    internal fun deliverPurchase(purchase: Purchase) {
        mainHandler.post {
            if (ready) {
                purchasesUpdatedListener.onPurchasesUpdated(
                    BillingResult.of(BillingResponseCode.OK),
                    mutableListOf(purchase)
                )
            }
        }
    }

    private fun disconnected() =
        BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.")

    /** Builds a [BillingClient]; a listener and pending purchases are required, as in the real one. */
    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        private var pendingPurchasesEnabled = false

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun enablePendingPurchases(): Builder = apply { pendingPurchasesEnabled = true }

        fun build(): BillingClient {
            val listener = requireNotNull(listener) { "Please provide a valid listener for purchases updates." }
            require(pendingPurchasesEnabled) {
                "Support for pending purchases must be enabled. Enable this by calling 'enablePendingPurchases()' on BillingClientBuilder."
            }
            StandInBilling.attach(context)
            return BillingClient(context.applicationContext ?: context, listener)
        }
    }

    /** The response codes of [BillingResult.responseCode]. */
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    /** The product types. */
    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)
    }
}

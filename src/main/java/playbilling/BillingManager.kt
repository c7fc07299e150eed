package playbilling

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Starts purchase and subscription flows on the billing client and hands their outcome to the
 * registered callbacks. When the app has a [licenseKey], the app's Base64 RSA public key from the
 * store, a purchase counts only if its signature verifies against it; either way the server
 * checks each purchase token when it is redeemed. Purchases of [subscriptionSkus] go to the
 * [SubscriptionCallbacks], all others to the [PurchaseCallbacks]; flows that end without a
 * verified purchase go to [PurchaseCallbacks.onPurchasesUpdated].
 */
class BillingManager(
    context: Context,
    inAppSkus: List<String>,
    consumableSkus: List<String>,
    private val subscriptionSkus: List<String>,
    private val licenseKey: String,
    enablePendingPurchases: Boolean
) : PurchasesUpdatedListener {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val purchaseCallbacks = CopyOnWriteArrayList<PurchaseCallbacks>()
    private val subscriptionCallbacks = CopyOnWriteArrayList<SubscriptionCallbacks>()

    // The sku of the last launched flow, reported when the user cancels it.
    @Volatile
    private var launchedSku: String? = null

    val connection = BillingConnection(context, this, enablePendingPurchases, inAppSkus + consumableSkus)

    fun registerPurchaseCallbacks(callbacks: PurchaseCallbacks) {
        purchaseCallbacks.add(callbacks)
    }

    fun registerSubscriptionCallbacks(callbacks: SubscriptionCallbacks) {
        subscriptionCallbacks.add(callbacks)
    }

    /**
     * Starts the purchase flow of the in-app [sku] on [activity].
     */
    fun startPurchase(activity: Activity, sku: String) {
        launch(activity, sku, "inapp")
    }

    /**
     * Starts the subscription flow of [sku] on [activity].
     */
    fun startSubscription(activity: Activity, sku: String) {
        launch(activity, sku, "subs")
    }

    /**
     * The flow needs the sku's store details, so they are queried first. A flow that can't start
     * (no connection, unknown sku, launch refused) is reported like a failed one, always after
     * this call has returned, as a flow's outcome is.
     */
    private fun launch(activity: Activity, sku: String, type: String) {
        val client = connection.client
        if (client == null) {
            mainHandler.post {
                onPurchasesUpdated(billingResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "billing is not connected"), null)
            }
            return
        }
        launchedSku = sku
        client.querySkuDetailsAsync(
            SkuDetailsParams.newBuilder()
                .setSkusList(listOf(sku))
                .setType(type)
                .build()
        ) { result, list ->
            val details = list?.firstOrNull { it.sku == sku }
            if (details == null) {
                Log.d(TAG, "no details for $sku: ${result.responseCode} ${result.debugMessage}")
                onPurchasesUpdated(
                    if (result.responseCode != BillingClient.BillingResponseCode.OK) result
                    else billingResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "$sku is not available"),
                    null
                )
            } else {
                // The flow must be launched on the main thread.
                activity.runOnUiThread {
                    val launchResult = client.launchBillingFlow(
                        activity,
                        BillingFlowParams.newBuilder()
                            .setSkuDetails(details)
                            .build()
                    )
                    if (launchResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        onPurchasesUpdated(launchResult, null)
                    }
                }
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        Log.d(TAG, "onPurchasesUpdated ${billingResult.responseCode} ${billingResult.debugMessage} $purchases")
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchases.isNullOrEmpty()) {
            val sku = launchedSku
            if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED && sku != null) {
                purchaseCallbacks.forEach { it.onPurchaseCancelled(PurchaseInfo(sku, null)) }
            }
            purchaseCallbacks.forEach { it.onPurchasesUpdated(billingResult, purchases) }
            return
        }
        val (verified, unverified) = purchases.partition { isSignatureValid(it) }
        verified.forEach { purchase ->
            purchase.skus.forEach { sku ->
                val info = PurchaseInfo(sku, purchase.purchaseToken)
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED ->
                        if (sku in subscriptionSkus) {
                            subscriptionCallbacks.forEach { it.onSubscriptionPurchased(info) }
                        } else {
                            purchaseCallbacks.forEach { it.onProductPurchased(info) }
                        }
                    Purchase.PurchaseState.PENDING ->
                        purchaseCallbacks.forEach { it.onPurchasePending(info) }
                }
            }
        }
        if (unverified.isNotEmpty()) {
            Log.d(TAG, "signature verification failed for $unverified")
            val result = billingResult(BillingClient.BillingResponseCode.ERROR, "purchase signature verification failed")
            purchaseCallbacks.forEach { it.onPurchasesUpdated(result, unverified) }
        }
    }

    /**
     * The store signs each purchase's original JSON with SHA1withRSA; with a licence key the
     * signature must verify against it, and a malformed key or a missing signature fails. Without
     * a key there is nothing to verify against here, and the server's token check decides.
     */
    private fun isSignatureValid(purchase: Purchase): Boolean {
        if (licenseKey.isEmpty()) return true
        if (purchase.signature.isEmpty()) return false
        return try {
            val publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(licenseKey, Base64.DEFAULT)))
            Signature.getInstance("SHA1withRSA").run {
                initVerify(publicKey)
                update(purchase.originalJson.toByteArray())
                verify(Base64.decode(purchase.signature, Base64.DEFAULT))
            }
        } catch (e: Exception) {
            Log.d(TAG, "signature check failed: $e")
            false
        }
    }

    private fun billingResult(responseCode: Int, debugMessage: String): BillingResult =
        BillingResult.newBuilder()
            .setResponseCode(responseCode)
            .setDebugMessage(debugMessage)
            .build()

    companion object {
        private const val TAG = "gplay"
    }
}

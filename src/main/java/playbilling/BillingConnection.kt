package playbilling

import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import java.util.concurrent.CopyOnWriteArrayList
import util.onBillingReady

/**
 * The connection to the billing service. [client] is null until the connection is set up and
 * again after it is lost, so calls made through `client?.` are skipped while it can't serve them.
 * Once connected, the prices of [inAppSkus] are loaded for the [PriceListener]s.
 */
class BillingConnection(
    context: Context,
    purchasesUpdatedListener: PurchasesUpdatedListener,
    enablePendingPurchases: Boolean,
    private val inAppSkus: List<String>
) : BillingClientStateListener {

    private val billingClient: BillingClient = BillingClient.newBuilder(context)
        .setListener(purchasesUpdatedListener)
        .apply { if (enablePendingPurchases) enablePendingPurchases() }
        .build()

    var client: BillingClient? = null
        private set

    private val priceListeners = CopyOnWriteArrayList<PriceListener>()

    // The last loaded prices, handed to listeners registered after they were loaded.
    private var prices: Map<String, String>? = null

    init {
        // A new connection is not ready until its setup finishes.
        onBillingReady(false)
        billingClient.startConnection(this)
    }

    fun registerPriceListener(listener: PriceListener) {
        priceListeners.add(listener)
        prices?.let { listener.onPricesLoaded(it) }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Log.d(TAG, "onBillingSetupFinished ${billingResult.responseCode} ${billingResult.debugMessage}")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            client = billingClient
            loadPrices()
            onBillingReady(true)
        }
    }

    override fun onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected")
        client = null
        onBillingReady(false)
    }

    private fun loadPrices() {
        if (inAppSkus.isEmpty()) return
        billingClient.querySkuDetailsAsync(
            SkuDetailsParams.newBuilder()
                .setSkusList(inAppSkus)
                .setType("inapp")
                .build()
        ) { billingResult, list ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                val loaded = list.associate { it.sku to it.price }
                prices = loaded
                priceListeners.forEach { it.onPricesLoaded(loaded) }
            }
        }
    }

    companion object {
        private const val TAG = "gplay"
    }
}

// Part of the Play Billing stand-in (com.android.billingclient.api; the real library needs the
// Play Store app and Google's servers). This object is the stand-in's store: it holds the
// purchases of this device, and only a test's own call to recordPurchase makes one. No start,
// setting or date makes a purchase. The store belongs to one Application: when a BillingClient is
// built for another Application (a new process, or a new Robolectric test), it starts empty.
package com.android.billingclient.api

import android.content.Context
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * The purchases of the billing stand-in. Tests record purchases with [recordPurchase] and empty
 * the store with [clear]; the stub server checks purchase tokens with [isValidToken].
 */
object StandInBilling {

    private class Record(
        val sku: String,
        val type: String,
        val token: String,
        val orderId: String,
        val purchaseTime: Long
    )

    private val lock = Any()
    private val owned = mutableListOf<Record>()
    private val issued = mutableMapOf<String, String>()
    private val clients = CopyOnWriteArrayList<BillingClient>()
    private var application: WeakReference<Context>? = null
    private var packageName = ""

    /**
     * Records a purchase of [sku] of [type] ("inapp" or "subs") as the Play Store would after a
     * payment, tells the connected clients' PurchasesUpdatedListeners (on the main thread), and
     * returns it. Only tests call this.
     */
    fun recordPurchase(sku: String, type: String): Purchase {
        val record = Record(
            sku,
            type,
            UUID.randomUUID().toString() + UUID.randomUUID().toString().replace("-", ""),
            "GPA." + UUID.randomUUID().toString().uppercase().substring(0, 23),
            System.currentTimeMillis()
        )
        val purchase = synchronized(lock) {
            owned.add(record)
            issued[record.token] = sku
            record.toPurchase()
        }
        clients.forEach { it.deliverPurchase(purchase) }
        return purchase
    }

    /** Removes every purchase and token. */
    fun clear() {
        synchronized(lock) {
            owned.clear()
            issued.clear()
        }
    }

    /**
     * True when [token] was issued for a recorded purchase (also after it was consumed, as the
     * store keeps consumed purchases), and, when [sku] is given, for a purchase of that sku.
     */
    fun isValidToken(token: String, sku: String? = null): Boolean = synchronized(lock) {
        val purchasedSku = issued[token]
        purchasedSku != null && (sku == null || sku == purchasedSku)
    }

    /** Ties the store to [context]'s Application; another Application starts an empty store. */
    internal fun attach(context: Context) {
        val app = context.applicationContext ?: context
        synchronized(lock) {
            if (application?.get() !== app) {
                owned.clear()
                issued.clear()
                clients.clear()
                application = WeakReference(app)
                packageName = app.packageName ?: ""
            }
        }
    }

    internal fun connect(client: BillingClient) {
        if (!clients.contains(client)) clients.add(client)
    }

    internal fun disconnect(client: BillingClient) {
        clients.remove(client)
    }

    internal fun purchases(type: String): MutableList<Purchase> = synchronized(lock) {
        owned.filter { it.type == type }.map { it.toPurchase() }.toMutableList()
    }

    internal fun owns(sku: String): Boolean = synchronized(lock) { owned.any { it.sku == sku } }

    /** Consumes the owned in-app purchase with [token]; false when there is none. */
    internal fun consume(token: String): Boolean = synchronized(lock) {
        owned.removeAll { it.token == token && it.type == BillingClient.SkuType.INAPP }
    }

    private fun Record.toPurchase(): Purchase {
        val json = JSONObject()
            .put("orderId", orderId)
            .put("packageName", packageName)
            .put("productId", sku)
            .put("purchaseTime", purchaseTime)
            .put("purchaseState", 0)
            .put("purchaseToken", token)
            .put("quantity", 1)
            .put("autoRenewing", type == BillingClient.SkuType.SUBS)
        return Purchase(json.toString(), "")
    }
}

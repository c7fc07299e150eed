// Stand-in for com.android.billingclient.api.Purchase (Google Play Billing Library 5, not served
// here). Like the real one it reads its values from the purchase's JSON; the billing stand-in
// makes that JSON only for purchases that a test recorded with StandInBilling.recordPurchase.
package com.android.billingclient.api

import org.json.JSONObject

/**
 * An owned purchase, read from its [originalJson]. [signature] is what the store signed the JSON
 * with; the stand-in has no store key, so it is empty.
 */
class Purchase(val originalJson: String, val signature: String) {

    private val json = JSONObject(originalJson)

    /** The skus bought in this purchase. */
    val skus: ArrayList<String>
        get() {
            val skus = ArrayList<String>()
            val productIds = json.optJSONArray("productIds")
            if (productIds != null) {
                for (i in 0 until productIds.length()) skus.add(productIds.optString(i))
            } else if (json.has("productId")) {
                skus.add(json.optString("productId"))
            }
            return skus
        }

    val purchaseToken: String
        get() = json.optString("token", json.optString("purchaseToken"))

    /** PurchaseState.PENDING for a pending purchase (state 4 in the JSON), else PURCHASED. */
    val purchaseState: Int
        get() = if (json.optInt("purchaseState", 1) == 4) PurchaseState.PENDING else PurchaseState.PURCHASED

    override fun equals(other: Any?): Boolean =
        other is Purchase && other.originalJson == originalJson && other.signature == signature

    override fun hashCode(): Int = originalJson.hashCode()

    override fun toString(): String = "Purchase. Json: $originalJson"

    /** The states of [purchaseState]. */
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

// Stand-in for com.android.billingclient.api.SkuDetails (Google Play Billing Library 5, not served
// here). Like the real one it reads its values from the product's JSON. With no Play Console to
// ask, the billing stand-in makes that JSON from the sku id itself (see forSku).
package com.android.billingclient.api

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import org.json.JSONObject

/** The details of one product, read from its [originalJson]. */
class SkuDetails(val originalJson: String) {

    private val json = JSONObject(originalJson)

    val sku: String get() = json.optString("productId")

    /** "inapp" or "subs". */
    val type: String get() = json.optString("type")

    /** The formatted price with its currency, e.g. "€11.99". */
    val price: String get() = json.optString("price")

    val priceAmountMicros: Long get() = json.optLong("price_amount_micros")

    /** The ISO 4217 code of the price's currency, e.g. "EUR". */
    val priceCurrencyCode: String get() = json.optString("price_currency_code")

    val title: String get() = json.optString("title")

    val description: String get() = json.optString("description")

    /** The ISO 8601 period of a subscription, e.g. "P1M"; empty for an in-app product. */
    val subscriptionPeriod: String get() = json.optString("subscriptionPeriod")

    /** The ISO 8601 free trial period of a subscription, e.g. "P1W"; empty when there is none. */
    val freeTrialPeriod: String get() = json.optString("freeTrialPeriod")

    override fun equals(other: Any?): Boolean = other is SkuDetails && other.originalJson == originalJson

    override fun hashCode(): Int = originalJson.hashCode()

    override fun toString(): String = "SkuDetails: $originalJson"

    internal companion object {
        /** Currency of every stand-in price. */
        private const val CURRENCY = "EUR"

        /** Price of a sku whose id names none: 0.99. */
        private const val DEFAULT_PRICE_MICROS = 990_000L

        /** "_<units>_<cents>" in an id, followed by "_" or its end: "premium_11_99_2" is 11.99. */
        private val PRICE_IN_ID = Regex("_(\\d+)_(\\d{2})(?=_|$)")

        /**
         * Makes the details of [sku] of [type] from the id: the price from "_<units>_<cents>" in
         * the id (else 0.99), in euros; the title from the id's words and [appName]; for a
         * subscription, the period from "weekly", "monthly", "quaterly"/"quarterly" or "yearly"
         * in the id (else a month) and a one-week free trial when the id says "free_trial".
         */
        fun forSku(sku: String, type: String, appName: String?): SkuDetails {
            val match = PRICE_IN_ID.find(sku)
            val micros = if (match != null) {
                match.groupValues[1].toLong() * 1_000_000L + match.groupValues[2].toLong() * 10_000L
            } else {
                DEFAULT_PRICE_MICROS
            }
            val format = NumberFormat.getCurrencyInstance(Locale.getDefault()).apply {
                currency = Currency.getInstance(CURRENCY)
            }
            val words = sku.split('_').filter { it.isNotEmpty() && !it.all(Char::isDigit) }
            val name = words.joinToString(" ").replaceFirstChar { it.titlecase(Locale.getDefault()) }
                .ifEmpty { sku }
            val subscription = type == BillingClient.SkuType.SUBS
            val period = when {
                !subscription -> ""
                "weekly" in words -> "P1W"
                "quaterly" in words || "quarterly" in words -> "P3M"
                "yearly" in words -> "P1Y"
                else -> "P1M"
            }
            val trial = if (subscription && sku.contains("free_trial")) "P1W" else ""
            val json = JSONObject()
                .put("productId", sku)
                .put("type", type)
                .put("price", format.format(micros / 1_000_000.0))
                .put("price_amount_micros", micros)
                .put("price_currency_code", CURRENCY)
                .put("title", if (appName.isNullOrEmpty()) name else "$name ($appName)")
                .put("description", name)
                .put("subscriptionPeriod", period)
                .put("freeTrialPeriod", trial)
            return SkuDetails(json.toString())
        }
    }
}

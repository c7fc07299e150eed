package app.billing

/**
 * Store details of one sku, as shown on the buy walls. [price] is formatted for display,
 * [currency] is the currency symbol, and the periods are ISO 8601 durations (empty for in-app
 * items).
 */
data class ProductDetails(
    val sku: String,
    val title: String,
    val description: String,
    val price: String,
    val subscriptionPeriod: String,
    val freeTrialPeriod: String,
    val currency: String,
    val priceAmountMicros: Long
)

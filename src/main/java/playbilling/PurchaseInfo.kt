package playbilling

/**
 * One sku of a purchase as handed to the callbacks: its [sku] id and the purchase [token] that
 * the server redeems. A cancelled flow has no purchase, so its token is null.
 */
data class PurchaseInfo(val sku: String, val token: String?)

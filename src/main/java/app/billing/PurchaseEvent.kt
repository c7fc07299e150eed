package app.billing

import fi.jalriria.iap.ProductType
import fi.jalriria.iap.PurchaseResult

/**
 * A purchase or subscription reported by the billing client. [purchase] is the sku id and
 * [signature] the purchase token that the server redeems; a failed flow carries no token.
 * [requestCode] is the code the flow was launched with.
 */
data class PurchaseEvent(
    val type: ProductType?,
    val purchase: String?,
    val signature: String?,
    val requestCode: Int?,
    val result: PurchaseResult
)

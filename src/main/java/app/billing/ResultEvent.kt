package app.billing

/**
 * The final result of a purchase launched with [requestCode]: success once the server has
 * redeemed it, failure when the billing flow or the redeem failed.
 */
data class ResultEvent(val requestCode: Int, val success: Boolean)

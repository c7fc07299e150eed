package fi.jalriria.iap

/**
 * Outcome carried by a purchase event: the purchase went through, or the billing flow failed.
 */
enum class PurchaseResult {
    ERROR,
    SUCCESS
}

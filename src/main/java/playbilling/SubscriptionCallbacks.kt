package playbilling

/**
 * Outcome of subscription flows.
 */
interface SubscriptionCallbacks {
    /**
     * A subscription was bought and its signature verified.
     */
    fun onSubscriptionPurchased(purchaseInfo: PurchaseInfo)
}

package app.billing

import fi.jalriria.iap.QueueEventListeners
import fi.jalriria.iap.TransactionEvent

/**
 * Launches purchase and subscription flows and reports what they bring.
 */
interface PurchaseEventSource {
    /**
     * Every purchase reported by the billing client, tagged with the request code of its launch.
     */
    fun getPurchaseEvents(): QueueEventListeners<PurchaseEvent>

    /**
     * Listeners called whenever the known purchases may have changed. Add and remove the same
     * function instance.
     */
    fun getTransactionListeners(): MutableList<(TransactionEvent) -> Unit>

    /**
     * Launches the purchase flow of the in-app [sku]; its outcome is reported with [requestCode].
     */
    fun launchPurchase(sku: String, requestCode: Int)

    /**
     * Launches the subscription flow of [sku]; its outcome is reported with [requestCode].
     */
    fun launchSubscription(sku: String, requestCode: Int)
}

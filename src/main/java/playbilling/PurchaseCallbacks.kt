package playbilling

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * Outcomes of in-app purchase flows, and of every flow that failed.
 */
interface PurchaseCallbacks {
    /**
     * An in-app item was bought and its signature verified.
     */
    fun onProductPurchased(purchaseInfo: PurchaseInfo)

    /**
     * A purchase waits for payment (for example cash at a store); it is not paid yet.
     */
    fun onPurchasePending(purchaseInfo: PurchaseInfo)

    /**
     * The user left the flow of the launched sku without buying.
     */
    fun onPurchaseCancelled(purchaseInfo: PurchaseInfo)

    /**
     * A flow ended without a purchase, or with purchases that failed verification, which are then
     * in [list]. [billingResult] tells why.
     */
    fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?)
}

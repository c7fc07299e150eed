// Stand-in for the listener interfaces of com.android.billingclient.api (Google Play Billing
// Library 5, not served here). The billing stand-in calls them on the main thread, as the real
// library does.
package com.android.billingclient.api

/** Told when the connection of BillingClient.startConnection is set up or lost. */
interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

/** Told of purchase updates: the end of a billing flow, or a purchase made outside the app. */
fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

/** Gets the owned purchases of one product type. */
fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>)
}

/** Gets the details of the queried skus, or null when the query failed. */
fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

/** Told whether the purchase with [purchaseToken] was consumed. */
fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

package playbilling

/**
 * Receives the store prices of the in-app skus once the billing connection has loaded them.
 */
interface PriceListener {
    /**
     * [iapKeyPrices] maps each in-app sku id to its formatted price.
     */
    fun onPricesLoaded(iapKeyPrices: Map<String, String>)
}

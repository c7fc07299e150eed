// Stand-in for the parameter classes of com.android.billingclient.api (Google Play Billing
// Library 5, not served here): what the billing stand-in's calls are asked for.
package com.android.billingclient.api

/** Asks for the owned purchases of one [productType] ("inapp" or "subs"). */
class QueryPurchasesParams private constructor(internal val productType: String) {

    class Builder internal constructor() {
        private var productType: String? = null

        fun setProductType(productType: String): Builder = apply { this.productType = productType }

        fun build(): QueryPurchasesParams = QueryPurchasesParams(
            requireNotNull(productType) { "Product type must be set" }
        )
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

/** Asks for the details of [skusList] of one [skuType] ("inapp" or "subs"). */
class SkuDetailsParams private constructor(
    internal val skuType: String,
    internal val skusList: List<String>
) {

    class Builder internal constructor() {
        private var skuType: String? = null
        private var skusList: List<String>? = null

        fun setSkusList(skusList: List<String>): Builder = apply { this.skusList = ArrayList(skusList) }

        fun setType(type: String): Builder = apply { this.skuType = type }

        fun build(): SkuDetailsParams = SkuDetailsParams(
            requireNotNull(skuType) { "SKU type must be set" },
            requireNotNull(skusList) { "SKU list must be set" }
        )
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

/** Asks to consume the purchase with [purchaseToken]. */
class ConsumeParams private constructor(internal val purchaseToken: String) {

    class Builder internal constructor() {
        private var purchaseToken: String? = null

        fun setPurchaseToken(purchaseToken: String): Builder = apply { this.purchaseToken = purchaseToken }

        fun build(): ConsumeParams = ConsumeParams(
            requireNotNull(purchaseToken) { "Purchase token must be set" }
        )
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

/** Asks for a billing flow for [skuDetails]. */
class BillingFlowParams private constructor(internal val skuDetails: SkuDetails) {

    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails): Builder = apply { this.skuDetails = skuDetails }

        fun build(): BillingFlowParams = BillingFlowParams(
            requireNotNull(skuDetails) { "SkuDetails must be provided." }
        )
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

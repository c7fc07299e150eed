// Stand-in for com.android.billingclient.api.BillingResult (Google Play Billing Library 5, which
// needs the Play Store app and Google's servers, neither of which exists here): the outcome of a
// call to the billing stand-in.
package com.android.billingclient.api

/** A [responseCode] (one of BillingClient.BillingResponseCode) and its [debugMessage]. */
class BillingResult private constructor(val responseCode: Int, val debugMessage: String) {

    override fun toString(): String = "Response Code: $responseCode, Debug Message: $debugMessage"

    class Builder internal constructor() {
        private var responseCode = BillingClient.BillingResponseCode.OK
        private var debugMessage = ""

        fun setResponseCode(responseCode: Int): Builder = apply { this.responseCode = responseCode }

        fun setDebugMessage(debugMessage: String): Builder = apply { this.debugMessage = debugMessage }

        fun build(): BillingResult = BillingResult(responseCode, debugMessage)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()

        internal fun of(responseCode: Int, debugMessage: String = ""): BillingResult =
            BillingResult(responseCode, debugMessage)
    }
}

// Stand-in for com.google.android.gms.ads.AdError and LoadAdError (Google Mobile Ads SDK, not
// served here): why the ads stand-in could not load an ad.
package com.google.android.gms.ads

/** An error [code] (AdRequest.ERROR_CODE_*), its [message] and [domain]. */
open class AdError(val code: Int, val message: String, val domain: String) {
    override fun toString(): String = "{ Code: $code, Message: $message, Domain: $domain }"
}

/** An error while loading an ad. */
class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain) {

    internal companion object {
        private const val DOMAIN = "com.google.android.gms.ads"

        /** The error of a request without an ad unit id, which the real SDK also refuses. */
        fun missingAdUnitId() = LoadAdError(
            AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request: the ad unit id is empty.", DOMAIN
        )
    }
}

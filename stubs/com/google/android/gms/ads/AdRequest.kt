// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK, not served here): one
// request for a house ad of the ads stand-in.
package com.google.android.gms.ads

/** A request for an ad. */
class AdRequest private constructor() {

    class Builder {
        fun build(): AdRequest = AdRequest()
    }

    companion object {
        const val ERROR_CODE_INVALID_REQUEST = 1
    }
}

// Stand-in for com.google.android.gms.ads.RequestConfiguration (Google Mobile Ads SDK, not served
// here): the settings for all ad requests of the ads stand-in.
package com.google.android.gms.ads

/** The highest content rating and the test devices of all ad requests. */
class RequestConfiguration private constructor(
    val maxAdContentRating: String,
    val testDeviceIds: List<String>
) {
    class Builder {
        private var maxAdContentRating = ""
        private var testDeviceIds = emptyList<String>()

        fun setMaxAdContentRating(maxAdContentRating: String): Builder =
            apply { this.maxAdContentRating = maxAdContentRating }

        fun setTestDeviceIds(testDeviceIds: List<String>?): Builder =
            apply { this.testDeviceIds = testDeviceIds?.toList() ?: emptyList() }

        fun build(): RequestConfiguration = RequestConfiguration(maxAdContentRating, testDeviceIds)
    }
}

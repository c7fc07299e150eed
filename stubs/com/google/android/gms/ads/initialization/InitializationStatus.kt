// Stand-in for com.google.android.gms.ads.initialization.InitializationStatus and
// OnInitializationCompleteListener (Google Mobile Ads SDK, not served here): the result of
// MobileAds.initialize in the ads stand-in.
package com.google.android.gms.ads.initialization

/** The state of each mediation adapter by its class name; the house ads use none. */
class InitializationStatus internal constructor(val adapterStatusMap: Map<String, String>) {
    override fun toString(): String = "InitializationStatus(adapters=$adapterStatusMap)"
}

/** Told on the main thread when MobileAds.initialize has finished. */
fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

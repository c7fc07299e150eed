// Stand-in for com.google.android.gms.ads.AdLoadCallback (Google Mobile Ads SDK, not served here):
// the result of loading a full-screen ad of the ads stand-in.
package com.google.android.gms.ads

/** Told on the main thread whether an ad of type [AdT] loaded. */
abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}

    open fun onAdFailedToLoad(error: LoadAdError) {}
}

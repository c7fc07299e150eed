// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK, not served here): the
// banner events of the ads stand-in's AdView.
package com.google.android.gms.ads

/** Banner ad events; each does nothing unless overridden. */
abstract class AdListener {
    open fun onAdClicked() {}

    open fun onAdClosed() {}

    open fun onAdFailedToLoad(error: LoadAdError) {}

    open fun onAdImpression() {}

    open fun onAdLoaded() {}

    open fun onAdOpened() {}
}

// Stand-in for com.google.android.gms.ads.interstitial.InterstitialAd and
// InterstitialAdLoadCallback (Google Mobile Ads SDK, not served here). A load gives a house ad;
// showing it puts nothing on screen and uses it up, as a real ad can be shown once.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError

/** A loaded full-screen house ad of [adUnitId]. */
class InterstitialAd private constructor(val adUnitId: String) {

    private var shown = false

    /** Shows the ad (nothing visible in the stand-in); a second call does nothing. */
    fun show(activity: Activity) {
        if (shown) return
        shown = true
        Log.d("Ads", "house interstitial $adUnitId shown over $activity")
    }

    companion object {
        /** Loads an ad; [callback] is told on the main thread (a failure for an empty ad unit id). */
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            Handler(Looper.getMainLooper()).post {
                if (adUnitId.isBlank()) {
                    callback.onAdFailedToLoad(LoadAdError.missingAdUnitId())
                } else {
                    callback.onAdLoaded(InterstitialAd(adUnitId))
                }
            }
        }
    }
}

/** Told whether an [InterstitialAd] loaded. */
abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()

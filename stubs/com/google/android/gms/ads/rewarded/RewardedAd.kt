// Stand-in for com.google.android.gms.ads.rewarded.RewardedAd, RewardedAdLoadCallback and
// RewardItem (Google Mobile Ads SDK, not served here). A load gives a house ad; showing it puts
// nothing on screen, counts as watched and earns its reward once.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener

/** A loaded rewarded house ad of [adUnitId], worth one reward. */
class RewardedAd private constructor(val adUnitId: String) {

    private var shown = false

    /**
     * Shows the ad (nothing visible in the stand-in); [listener] earns the reward on the main
     * thread. An ad is shown at most once, so a second call does nothing.
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        if (shown) return
        shown = true
        Handler(Looper.getMainLooper()).post { listener.onUserEarnedReward(RewardItem(1, "reward")) }
    }

    companion object {
        /** Loads an ad; [callback] is told on the main thread (a failure for an empty ad unit id). */
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            Handler(Looper.getMainLooper()).post {
                if (adUnitId.isBlank()) {
                    callback.onAdFailedToLoad(LoadAdError.missingAdUnitId())
                } else {
                    callback.onAdLoaded(RewardedAd(adUnitId))
                }
            }
        }
    }
}

/** Told whether a [RewardedAd] loaded. */
abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

/** The reward of a watched ad: [amount] of [type]. */
class RewardItem internal constructor(val amount: Int, val type: String)

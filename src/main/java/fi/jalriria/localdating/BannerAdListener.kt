/*
 * Logs each banner ad callback under the LocalDating tag after calling the base method; initBanner
 * attaches a new instance to every banner it creates.
 */
package fi.jalriria.localdating

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import app.ui.LogBuffer as AppLog

class BannerAdListener : AdListener() {
    override fun onAdClosed() {
        super.onAdClosed()
        AppLog.log("LocalDating", "Mobile ads: onAdClosed")
    }

    /**
     * Only logs the error's text; nothing retries here. The next initBanner call more than 30 s
     * after the last load requests a new ad.
     */
    override fun onAdFailedToLoad(error: LoadAdError) {
        super.onAdFailedToLoad(error)
        AppLog.log("LocalDating", "Mobile ads: onAdFailedToLoad $error")
    }

    override fun onAdImpression() {
        super.onAdImpression()
        AppLog.log("LocalDating", "Mobile ads: onAdImpression")
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        AppLog.log("LocalDating", "Mobile ads: onAdLoaded")
    }

    override fun onAdClicked() {
        super.onAdClicked()
        AppLog.log("LocalDating", "Mobile ads: onAdClicked")
    }

    override fun onAdOpened() {
        super.onAdOpened()
        AppLog.log("LocalDating", "Mobile ads: onAdOpened")
    }
}

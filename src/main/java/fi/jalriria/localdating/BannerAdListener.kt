package fi.jalriria.localdating

import fi.jalriria.localdating.AdListener
import com.google.android.gms.ads.LoadAdError
import common.AppLog

/**
 * Only logs banner ad events. Each override calls super first, so the base listener's behaviour is
 * kept. Attached in initBanner before loadAd.
 */
class BannerAdListener : AdListener() {
    override fun onAdClosed() {
        super.onAdClosed()
        AppLog.debug("LocalDating", "Mobile ads: onAdClosed")
    }

    override fun onAdFailedToLoad(p0: LoadAdError) {
        super.onAdFailedToLoad(p0)
        AppLog.debug("LocalDating", "Mobile ads: onAdFailedToLoad $p0")
    }

    override fun onAdImpression() {
        super.onAdImpression()
        AppLog.debug("LocalDating", "Mobile ads: onAdImpression")
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        AppLog.debug("LocalDating", "Mobile ads: onAdLoaded")
    }

    override fun onAdClicked() {
        super.onAdClicked()
        AppLog.debug("LocalDating", "Mobile ads: onAdClicked")
    }

    override fun onAdOpened() {
        super.onAdOpened()
        AppLog.debug("LocalDating", "Mobile ads: onAdOpened")
    }
}

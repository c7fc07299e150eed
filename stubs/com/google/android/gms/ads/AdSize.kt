// Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads SDK, not served here): the
// size of the ads stand-in's banner, computed as the real SDK describes its adaptive banners.
package com.google.android.gms.ads

import android.content.Context
import kotlin.math.roundToInt

/** A banner size of [width] x [height] dp. */
class AdSize(val width: Int, val height: Int) {

    fun getWidthInPixels(context: Context): Int =
        (width * context.resources.displayMetrics.density).roundToInt()

    fun getHeightInPixels(context: Context): Int =
        (height * context.resources.displayMetrics.density).roundToInt()

    override fun toString(): String = "${width}x${height}_as"

    companion object {
        /**
         * An anchored adaptive banner [width] dp wide for the current orientation: 15% of the
         * screen's height, but at least 50 dp and at most 90 dp.
         */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize {
            val metrics = context.resources.displayMetrics
            val screenHeightDp = metrics.heightPixels / metrics.density
            val height = (screenHeightDp * 0.15f).roundToInt().coerceIn(50, 90)
            return AdSize(width, height)
        }
    }
}

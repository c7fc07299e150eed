// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK). The real SDK needs
// Google Play services and Google's ad servers, neither of which exists here, and its artifact
// doesn't resolve. The stand-in serves a plain house ad for every banner, interstitial and
// rewarded request.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

/** Starts the ads stand-in and keeps the request configuration. */
object MobileAds {

    @Volatile
    private var requestConfiguration = RequestConfiguration.Builder().build()

    /** Starts the SDK; [listener] is told on the main thread. The house ads need no adapters. */
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post {
            listener.onInitializationComplete(InitializationStatus(emptyMap()))
        }
    }

    /** Sets the configuration that every later ad request uses. */
    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {
        requestConfiguration = configuration
    }
}

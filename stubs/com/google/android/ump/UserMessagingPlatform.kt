// Stand-in for com.google.android.ump.UserMessagingPlatform (Google's User Messaging Platform SDK,
// which asks Google's servers whether a consent form is needed and isn't served here). For this
// app consent is not required: the consent info update succeeds and records that, after which
// ads may be requested, and no form is shown.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/** Entry point of the consent stand-in. */
object UserMessagingPlatform {

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation =
        ConsentInformation(context.applicationContext ?: context)

    /**
     * Shows the consent form when consent is required. It never is here, so [listener] is told
     * on the main thread, with no error, that the form is done.
     */
    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        Handler(Looper.getMainLooper()).post { listener.onConsentFormDismissed(null) }
    }
}

/** The consent form; this stand-in never needs to show one. */
interface ConsentForm {
    /** Told when the form is done: null, or the error that kept it from showing. */
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: FormError?)
    }
}

// Stand-in for com.google.android.ump.ConsentInformation (Google's User Messaging Platform SDK,
// not served here). It keeps the consent status in the app's SharedPreferences, as the real SDK
// does: unknown until the first update, then "not required".
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/** The user's consent status for this app. */
class ConsentInformation internal constructor(context: Context) {

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Updates the consent status. Consent is not required here, so the status becomes "not
     * required" and [onSuccess] is told on the main thread.
     */
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener
    ) {
        Handler(Looper.getMainLooper()).post {
            preferences.edit().putInt(KEY_STATUS, STATUS_NOT_REQUIRED).apply()
            onSuccess.onConsentInfoUpdateSuccess()
        }
    }

    /** True once the status is known to allow ads: consent obtained or not required. */
    fun canRequestAds(): Boolean =
        preferences.getInt(KEY_STATUS, STATUS_UNKNOWN).let { it == STATUS_NOT_REQUIRED || it == STATUS_OBTAINED }

    private companion object {
        const val PREFERENCES_NAME = "com.google.android.ump.standin"
        const val KEY_STATUS = "consent_status"
        const val STATUS_UNKNOWN = 0
        const val STATUS_NOT_REQUIRED = 1
        const val STATUS_OBTAINED = 3
    }
}

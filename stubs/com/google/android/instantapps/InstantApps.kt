// Stand-in for com.google.android.instantapps.InstantApps (the Instant Apps library, which needs
// Google Play to run an app as an instant app and to install it; neither exists here). Whether the
// app runs as an instant app is a setting: the system property "localdating.instant_app"
// ("true"/"false"), else what the package manager says (false unless a test makes it true).
package com.google.android.instantapps

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Collections

/** Instant app checks and the install prompt. */
object InstantApps {

    /** The system property that says whether the app runs as an instant app. */
    const val INSTANT_APP_PROPERTY = "localdating.instant_app"

    /** One request for the install prompt, as [showInstallPrompt] received it. */
    class InstallPromptRequest internal constructor(
        val postInstallIntent: Intent?,
        val requestCode: Int,
        val referrer: String?
    )

    /** The install prompts asked for, oldest first (read by tests). */
    val installPromptRequests: MutableList<InstallPromptRequest> =
        Collections.synchronizedList(mutableListOf())

    /** True when the app runs as an instant app. */
    @JvmStatic
    fun isInstantApp(context: Context): Boolean =
        System.getProperty(INSTANT_APP_PROPERTY)?.toBoolean()
            ?: (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.packageManager.isInstantApp)

    /**
     * Asks to install the instant app, then to start [postInstallIntent]. There is no store here
     * to show the prompt: the request is recorded, nothing is delivered, and the result says
     * whether the app is an instant app (only an instant app can show the prompt).
     */
    @JvmStatic
    fun showInstallPrompt(activity: Activity, postInstallIntent: Intent?, requestCode: Int, referrer: String?): Boolean {
        installPromptRequests.add(InstallPromptRequest(postInstallIntent, requestCode, referrer))
        return isInstantApp(activity)
    }
}

package app.ui

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Locale

fun Context.logEvent2(event: String) {
    val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    // The event carries no parameters.
    firebaseAnalytics.logEvent(event, Bundle())
}

/**
 * False only for US and GB; an empty country counts as outside.
 */
fun Locale.isOutsideUs() = !arrayOf("US", "GB").contains(this.country.uppercase(Locale.getDefault()))

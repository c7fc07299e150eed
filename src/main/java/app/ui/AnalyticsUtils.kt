package app.ui

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Locale

fun Context.logEvent(event: String) {
    // The event carries no parameters.
    FirebaseAnalytics.getInstance(this).logEvent(event, Bundle())
}

/**
 * False only for US and GB; an empty country counts as outside.
 */
fun Locale.isOutsideUs() = !arrayOf("US", "GB").contains(this.country.uppercase(Locale.getDefault()))

/**
 * The analytics setup of the app. The user id may be set before [initialize]; it is applied to
 * analytics once that runs.
 */
object AnalyticsUtils {
    private var userId: String? = null
    private var analytics: FirebaseAnalytics? = null

    fun setUserId(id: String) {
        userId = id
        analytics?.setUserId(id)
    }

    fun initialize(context: Context) {
        analytics = FirebaseAnalytics.getInstance(context).also { it.setUserId(userId) }
    }
}

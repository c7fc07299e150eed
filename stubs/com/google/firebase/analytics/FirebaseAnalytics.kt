// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Google Analytics for Firebase,
// which needs Google Play services and Google's servers; neither exists here). It keeps the
// logged events and the user id in memory, per app, where tests read them.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import java.util.Collections

/** The analytics of one app: [loggedEvents] in the order they were logged. */
class FirebaseAnalytics private constructor(private val applicationContext: Context) {

    /** One logged event: its [name], [params] and the [userId] set when it was logged. */
    class Event internal constructor(val name: String, val params: Bundle?, val userId: String?)

    /** The events logged so far, oldest first. */
    val loggedEvents: MutableList<Event> = Collections.synchronizedList(mutableListOf())

    @Volatile
    var userId: String? = null
        private set

    fun logEvent(name: String, params: Bundle?) {
        loggedEvents.add(Event(name, params?.let { Bundle(it) }, userId))
    }

    fun setUserId(id: String?) {
        userId = id
    }

    companion object {
        @Volatile
        private var instance: FirebaseAnalytics? = null

        /** The analytics of [context]'s application; another application gets a new one. */
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = synchronized(this) {
            val app = context.applicationContext ?: context
            instance?.takeIf { it.applicationContext === app } ?: FirebaseAnalytics(app).also { instance = it }
        }
    }
}

// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging). The real
// client registers the install with Google's servers through Google Play services, neither of
// which exists here. This one makes a token for the install on first use and keeps it in the
// app's SharedPreferences, as the real one keeps its registration, so every later call gives the
// same token until the app's data is cleared.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

/** The messaging client of the default [FirebaseApp]. */
class FirebaseMessaging private constructor(app: FirebaseApp) {

    private val preferences = app.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /** This install's registration token. */
    val token: Task<String>
        get() = synchronized(this) {
            val token = preferences.getString(KEY_TOKEN, null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_TOKEN, it).apply() }
            Tasks.forResult(token)
        }

    companion object {
        private const val PREFERENCES_NAME = "com.google.firebase.messaging.standin"
        private const val KEY_TOKEN = "token"

        @JvmStatic
        fun getInstance(): FirebaseMessaging =
            FirebaseApp.getInstance().component(FirebaseMessaging::class.java) { FirebaseMessaging(it) }
    }
}

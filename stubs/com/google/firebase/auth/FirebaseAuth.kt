// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication). The real service
// needs Google Play services, Google's servers and a Firebase project, none of which exist here.
// This one keeps the signed-in user of the app in its SharedPreferences, as the real one keeps its
// session, and is signed in only through signInForStandIn (called by the sign-in stand-in
// activity com.firebase.ui.auth.StandInSignInActivity, and by tests).
package com.google.firebase.auth

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseApp
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The entry point of the auth stand-in: one instance per [FirebaseApp]. Auth state listeners are
 * called on the main thread, once when they are added and again on each sign-in and sign-out.
 */
class FirebaseAuth private constructor(private val app: FirebaseApp) {

    /** Called on the main thread when the signed-in user changes. */
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val preferences =
        app.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var user: FirebaseUser? = loadUser()

    /** The signed-in user, or null when no one is signed in. */
    val currentUser: FirebaseUser?
        get() = user

    /** Adds [listener] and tells it the current state on the main thread. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        mainHandler.post { if (listeners.contains(listener)) listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    /** Signs the current user out and tells the listeners. */
    fun signOut() {
        preferences.edit().clear().apply()
        user = null
        notifyListeners()
    }

    /**
     * Stand-in only: signs in the account [uid] with its [email] and [displayName], keeps it as
     * the current user and tells the listeners. The user's ID token is
     * `"standin:" + uid + ":" + email` (an empty email when null); see [FirebaseUser.getIdToken].
     */
    fun signInForStandIn(
        uid: String,
        email: String?,
        displayName: String?,
        photoUrl: Uri? = null
    ): FirebaseUser {
        val signedIn = FirebaseUser(uid, email, displayName, photoUrl)
        preferences.edit()
            .putString(KEY_UID, uid)
            .putString(KEY_EMAIL, email)
            .putString(KEY_DISPLAY_NAME, displayName)
            .putString(KEY_PHOTO_URL, photoUrl?.toString())
            .apply()
        user = signedIn
        notifyListeners()
        return signedIn
    }

    private fun loadUser(): FirebaseUser? {
        val uid = preferences.getString(KEY_UID, null) ?: return null
        return FirebaseUser(
            uid,
            preferences.getString(KEY_EMAIL, null),
            preferences.getString(KEY_DISPLAY_NAME, null),
            preferences.getString(KEY_PHOTO_URL, null)?.let { Uri.parse(it) }
        )
    }

    private fun notifyListeners() {
        mainHandler.post { listeners.forEach { it.onAuthStateChanged(this) } }
    }

    companion object {
        private const val PREFERENCES_NAME = "com.google.firebase.auth.standin"
        private const val KEY_UID = "uid"
        private const val KEY_EMAIL = "email"
        private const val KEY_DISPLAY_NAME = "display_name"
        private const val KEY_PHOTO_URL = "photo_url"

        /** The auth instance of the default [FirebaseApp]. */
        @JvmStatic
        fun getInstance(): FirebaseAuth =
            FirebaseApp.getInstance().component(FirebaseAuth::class.java) { FirebaseAuth(it) }
    }
}

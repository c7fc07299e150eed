// Stand-in for com.google.firebase.FirebaseApp (Firebase core). The real one starts only with
// Google Play services and the config that Google's Gradle plugin generates, neither of which
// exists here. This one keeps the application context and the per-app instances of the other
// Firebase stand-ins (Auth, Remote Config, Crashlytics, Performance).
package com.google.firebase

import android.content.Context

/**
 * The default Firebase app of this process. One app belongs to one Application object: when
 * [initializeApp] is called with another Application (a new process, or a new Robolectric test),
 * a new default app replaces the old one, so no Firebase state carries over.
 */
class FirebaseApp private constructor(val applicationContext: Context) {

    private val components = mutableMapOf<Class<*>, Any>()

    /** The name of the default app, as the real one names it. */
    val name: String get() = DEFAULT_APP_NAME

    /** Returns this app's single instance of [type], made by [create] on first use. */
    @Suppress("UNCHECKED_CAST")
    internal fun <T : Any> component(type: Class<T>, create: (FirebaseApp) -> T): T =
        synchronized(components) {
            components.getOrPut(type) { create(this) } as T
        }

    override fun toString(): String = "FirebaseApp{name=$name, context=$applicationContext}"

    companion object {
        const val DEFAULT_APP_NAME = "[DEFAULT]"

        @Volatile
        private var defaultApp: FirebaseApp? = null

        /**
         * Initializes the default app for [context]'s application and returns it. A second call
         * for the same application returns the existing app.
         */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? = synchronized(this) {
            val applicationContext = context.applicationContext ?: context
            val current = defaultApp
            if (current != null && current.applicationContext === applicationContext) {
                current
            } else {
                FirebaseApp(applicationContext).also { defaultApp = it }
            }
        }

        /**
         * The default app. Like the real one, it throws when [initializeApp] has not been called
         * in this process.
         */
        @JvmStatic
        fun getInstance(): FirebaseApp = defaultApp
            ?: throw IllegalStateException(
                "Default FirebaseApp is not initialized in this process. " +
                    "Make sure to call FirebaseApp.initializeApp(Context) first."
            )
    }
}

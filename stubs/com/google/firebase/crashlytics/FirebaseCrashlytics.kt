// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics, which
// sends crash reports to Google's servers; they don't exist here). With collection enabled it
// writes the stack trace of an uncaught exception to the app's files, and on the next start
// reports that the previous run crashed.
package com.google.firebase.crashlytics

import android.util.Log
import com.google.firebase.FirebaseApp
import java.io.File

/** The crash reporter of one [FirebaseApp]. */
class FirebaseCrashlytics private constructor(app: FirebaseApp) {

    private val crashFile = File(app.applicationContext.filesDir, CRASH_FILE_NAME)

    /** Read (and the crash record removed) once, when the app starts. */
    private val crashedBefore = crashFile.exists().also { if (it) crashFile.delete() }

    @Volatile
    private var collectionEnabled = false

    /** True when the previous run of the app ended with an uncaught exception. */
    fun didCrashOnPreviousExecution(): Boolean = crashedBefore

    /** With [enabled], uncaught exceptions are recorded for the next start. */
    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
        if (enabled) installHandler()
    }

    private fun record(thread: Thread, throwable: Throwable) {
        if (!collectionEnabled) return
        try {
            crashFile.writeText("Thread ${thread.name}: ${Log.getStackTraceString(throwable)}")
        } catch (e: Exception) {
            Log.e("Crashlytics", "could not record the crash", e)
        }
    }

    companion object {
        private const val CRASH_FILE_NAME = "crashlytics-standin-crash.txt"
        private var handlerInstalled = false

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = FirebaseApp.getInstance()
            .component(FirebaseCrashlytics::class.java) { FirebaseCrashlytics(it) }

        /** One handler per process; it records for the current app, then passes the crash on. */
        private fun installHandler(): Unit = synchronized(this) {
            if (handlerInstalled) return
            handlerInstalled = true
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                try {
                    getInstance().record(thread, throwable)
                } finally {
                    previous?.uncaughtException(thread, throwable)
                }
            }
        }
    }
}

package util

import android.content.Context
import android.content.pm.ApplicationInfo

/**
 * Checks on how the app was built and installed.
 */
object AppInstallChecks {
    /**
     * True for a debuggable build (the manifest's or the build's android:debuggable).
     */
    fun isAppDebuggable(context: Context): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}

package install

import android.content.Context
import com.google.android.instantapps.InstantApps

/**
 * Checks for the install prompt.
 */
object InstallChecks {
    /**
     * The app can be installed only while it runs as an instant app; an installed app has
     * nothing left to install.
     */
    fun isInstallable(context: Context): Boolean = InstantApps.isInstantApp(context)
}

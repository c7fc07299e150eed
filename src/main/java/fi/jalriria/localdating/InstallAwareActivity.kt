/*
 * Asks the user to install the full app and tells the application's install listeners how it went.
 * startInstall and onActivityResult must use the same request code, 2390.
 */
package fi.jalriria.localdating

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.ui.LogBuffer as AppLog

abstract class InstallAwareActivity : PermissionActivity() {
    fun startInstall() {
        try {
            com.google.android.instantapps.InstantApps.showInstallPrompt(
                this, Intent(this, MainActivity::class.java), 2390,
                null
            )
        } catch (e: ActivityNotFoundException) {
            // If no activity handles the install prompt, open the install_url string filled with
            // the package name; if nothing can view that either, show it in a toast.
            val uriApp = Uri.parse(getString(R.string.install_url, applicationContext.packageName))
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uriApp))
            } catch (e: Throwable) {
                Toast.makeText(this, "Install at $uriApp", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK is published as installed; a cancel or any other result publishes false.
        if (requestCode == 2390) {
            AppLog.log("LocalDating", "Install Activity handled result")
            (application as MainApplication).installListeners.publish(resultCode == Activity.RESULT_OK)
        } else {
            AppLog.log("LocalDating", "not handled by install activity, passign it on")
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
    }
}

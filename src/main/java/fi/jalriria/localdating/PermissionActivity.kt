/*
 * Runs a runtime-permission round for subclasses. requestPermissions drops the permissions already
 * held and asks the system for the rest, onRequestPermissionsResult sorts the answers, and the
 * dialog events observed in onCreate bring the user's choice from the retry or settings dialog
 * back into the round. Request codes tie the steps together: 9190 for the first request and the
 * retry dialog, 9191 for the repeated request, and 9192 for the settings dialog. All steps share
 * the permission and explanation arrays, which survive recreation through the saved state, and
 * requestPending blocks a second round while one is open.
 */
package fi.jalriria.localdating

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.ui.LogBuffer as AppLog
import app.ui.DialogFactory
import app.ui.DialogPresenter
import core.PromptDialog.DialogParams
import app.ui.ViewState
import fi.jalriria.iap.QueueEventListeners

/**
 * Base activity for a runtime permission round with a text explaining each permission. Each round
 * ends in onPermissionsGranted or onPermissionsMissing, unless it is still waiting on a dialog, or
 * it handed over to the settings screen.
 */
abstract class PermissionActivity : AppCompatActivity(), ViewState {

    /**
     * Permissions of the current round. explanations holds their texts at the same indexes, and
     * the dialogs rely on this when they look up a text by a permission's position here.
     */
    var permissions: Array<String>? = null
    var explanations: Array<String>? = null
    /**
     * Set while a round waits on the system prompt or a dialog, and requestPermissions returns at
     * once while it is true. The branches that fire a callback or open the settings leave it
     * false.
     */
    var requestPending = false
    /**
     * Filled only when the user dismisses the settings dialog, with the permissions still missing
     * at that moment; nothing in this class removes entries.
     */
    val deniedPermissions = mutableSetOf<String>()

    companion object {
        private const val TAG = "LocalDating"
    }


    /**
     * Missing permissions of the stored round, used by the dialog handlers after the system prompt
     * has closed.
     */
    private fun missingPermissions(): List<String> {
        return filterMissing(permissions)
    }

    /**
     * Keeps the permissions not yet granted, in their given order, and a null array gives an empty
     * list. For example, [CAMERA, RECORD_AUDIO] with only CAMERA granted returns [RECORD_AUDIO].
     */
    fun filterMissing(permissions: Array<String>?): List<String> {
        AppLog.writer.log(TAG, "getting missing permissions for $permissions")
        return permissions?.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        } ?: emptyList()
    }

    /**
     * Starts a round. Map keys become the permissions and values their explanations, both in the
     * map's iteration order, so each array index pairs a permission with its text. A call made
     * while a round is pending is dropped, and no callback fires for it.
     */
    fun requestPermissions(explanationByPermission: Map<String, String>) {

        if (requestPending) {
            return
        }

        AppLog.writer.log(TAG, "requesting permissions $explanationByPermission")


        permissions = explanationByPermission.keys.toTypedArray()
        explanations = explanationByPermission.values.toTypedArray()

        val missing = filterMissing(permissions)

        when {
            missing.isNotEmpty() -> {
                AppLog.writer.log(TAG, "missing $missing - requesting them")
                requestPending = true
                // Only the missing permissions go to the system prompt. The !! holds because every
                // entry of missing is a key of this map.
                requestPermissionsDirectly(missing.map { it to explanationByPermission[it]!! }.toMap())
            }
            else -> {
                AppLog.writer.log(TAG, "none missing, calling granted instantly")
                // Nothing to ask, so the callback fires within this call, before
                // requestPermissions returns.
                onPermissionsGranted()
            }
        }

    }


    /**
     * Replaces both stored arrays with this map's entries, so their indexes line up with the
     * subset actually asked. With an empty map no system prompt appears and no result arrives.
     */
    fun requestPermissionsDirectly(explanationByPermission: Map<String, String>) {

        AppLog.writer.log(TAG, "requesting directly $explanationByPermission")

        explanations = explanationByPermission.values.toTypedArray()
        val array = explanationByPermission.keys.toTypedArray()
        if (array.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, array, 9190)
        }
        permissions = array

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restores the round's arrays after recreation, so a later result or dialog event can
        // still find the explanations. The keys match those written in onSaveInstanceState.
        savedInstanceState?.let {
            permissions = it.getStringArray("permissons")
            explanations = it.getStringArray("permissions_explanations")
        }

        (application as MainApplication?)?.dialogEvents?.observe(this) {

            // Dialog answers arrive through the application's dialogEvents. The request code tells
            // the retry dialog (9190) from the settings dialog (9192), and other codes are
            // ignored.
            when (it.type) {
                fi.jalriria.localdating.MainApplication.DialogEventType.POSITIVE -> {
                    when (it.requestCode) {
                        9190 -> {

                            // Retry chosen, so the round stays open. The repeated request uses
                            // 9191, which onRequestPermissionsResult treats the same as 9190.
                            requestPending = true

                            AppLog.writer.log(TAG, "willing to grant permissions after all?")
                            val missing = missingPermissions()
                            if (missing.isNotEmpty()) {
                                ActivityCompat.requestPermissions(
                                    this,
                                    missing.toTypedArray(), 9191
                                )
                            } else {
                                // Granted meanwhile: the round ends here.
                                requestPending = false
                                onPermissionsGranted()
                            }
                        }
                        9192 -> {

                            try {
                                // The round ends as the settings open: no result comes back from
                                // them, and the screen checks the permission again on its return.
                                requestPending = false

                                AppLog.writer.log(TAG, "showing permissions settings")


                                // Opens this app's details page in the system settings in a new
                                // task, kept out of history and recents. If no activity handles
                                // the intent, a toast asks the user to open the settings by hand.
                                val intent = Intent()
                                intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                                intent.addCategory(Intent.CATEGORY_DEFAULT)
                                intent.data = Uri.parse(String.format("package:%s", applicationContext.packageName))
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                                startActivity(intent)

                            } catch (e: ActivityNotFoundException) {
                                Toast.makeText(this, "Please open application settings manually..", Toast.LENGTH_LONG).show()
                            }
                        }
                        else -> Unit
                    }
                }
                fi.jalriria.localdating.MainApplication.DialogEventType.NEGATIVE -> {

                    when (it.requestCode) {
                        // Retry declined, so the round ends without adding anything to
                        // deniedPermissions.
                        9190 -> {
                            requestPending = false

                            AppLog.writer.log(TAG, "unwilling user - permission missing!")
                            onPermissionsMissing()
                        }
                        9192 -> {
                            requestPending = false

                            AppLog.writer.log(TAG, "unwilling user - permission missing!")
                            // Settings declined, so the permissions still missing are recorded in
                            // deniedPermissions before the callback fires.
                            deniedPermissions.addAll(missingPermissions())
                            onPermissionsMissing()
                        }
                        else -> Unit
                    }
                }
                else -> Unit
            }
        }

    }


    /**
     * For codes 9190 and 9191, a permission whose grantResults entry is not granted counts as
     * denied. Other codes go to the superclass.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        AppLog.writer.log(TAG, "onRequestPermissionsResult permissions: ${permissions.joinToString(",")} - ${grantResults.joinToString(",")}")

        when (requestCode) {
            9190, 9191 -> {

                // Permissions the user denied
                val missingPermissions = permissions.filterIndexed { index, _ ->
                    grantResults[index] != PackageManager.PERMISSION_GRANTED
                }.toTypedArray()

                // Denied permissions for which shouldShowRequestPermissionRationale returns false.
                // These are sent to the settings dialog instead of another system prompt.
                val neverAskPermissions = missingPermissions.filterNot { ActivityCompat.shouldShowRequestPermissionRationale(this, it) }

                AppLog.writer.log(TAG, "missingPermissions $missingPermissions, neverAskPermissions $neverAskPermissions")

                // Only fine location denied while coarse location is granted counts as granted
                val missingFine = missingPermissions.contentToString().contains(Manifest.permission.ACCESS_FINE_LOCATION)
                val hasCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                // missingFine checks the denied array's string form for the fine-location name.
                // Example: denied [ACCESS_FINE_LOCATION] with coarse location held ends as
                // granted, while denied [ACCESS_FINE_LOCATION, CAMERA] falls through to the
                // dialogs.
                when {
                    missingPermissions.size == 1 && missingFine && hasCoarse -> {
                        AppLog.writer.log(TAG, "requested coarse and fine, user granted coarse")
                        requestPending = false
                        onPermissionsGranted()
                    }
                    neverAskPermissions.isNotEmpty() -> {
                        requestPending = true

                        AppLog.writer.log(TAG, "has permissions which should never be asked, $neverAskPermissions")

                        // Each explanation is looked up by the permission's index in the stored
                        // array, or by its index in the result array if the stored array lacks it.
                        // Example: stored [CAMERA, ACCESS_FINE_LOCATION] with texts [a, b] and
                        // fine location blocked shows b. The answer returns as a dialog event with
                        // code 9192.
                        DialogPresenter.show(DialogFactory.get(DialogParams(
                                title = getString(R.string.permissions_required),
                                content = getString(R.string.permissions_blocked_message, neverAskPermissions.map { explanations?.get(this.permissions?.indexOf(it)?.takeIf { index -> index >= 0 } ?: permissions.indexOf(it)) }.joinToString( "\n")),
                                positive = getString(R.string.open_settings),
                                negative = getString(R.string.dismiss_settings),
                                null,
                                requestCode = 9192
                        )), this)
                    }
                    // Denied permissions that can still be asked. The retry dialog lists their
                    // explanations separated by commas, and the answer returns with code 9190.
                    missingPermissions.isNotEmpty() -> {


                        requestPending = true

                        AppLog.writer.log(TAG, "misses permissions  $missingPermissions")


                        DialogPresenter.show(DialogFactory.get(DialogParams(
                                title = getString(R.string.permissions_required),
                                content = missingPermissions.map { explanations?.get(this.permissions?.indexOf(it)?.takeIf { index -> index >= 0 } ?: permissions.indexOf(it)) }.joinToString(", "),
                                positive = getString(R.string.retry_permissions),
                                negative = getString(R.string.decline_permissions),
                                null,
                                requestCode = 9190
                        )), this)
                    }
                    // Reached only when nothing was denied, so the round ends as granted. With
                    // empty result arrays no branch matches, no callback fires, and requestPending
                    // keeps its value.
                    permissions.isNotEmpty() -> {
                        if (missingPermissions.isEmpty()) {
                            AppLog.writer.log(TAG, "no missing permissions, calling grant callback")
                            requestPending = false
                            onPermissionsGranted()
                        } else {
                            AppLog.writer.log(TAG, "still missing permissions, calling missing callback")
                            requestPending = false
                            onPermissionsMissing()
                        }
                    }
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Writes both arrays under the keys onCreate reads. deniedPermissions and requestPending are
     * not part of the saved state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putStringArray("permissons", permissions)
        outState.putStringArray("permissions_explanations", explanations)
        super.onSaveInstanceState(outState)
    }

}

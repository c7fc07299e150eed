// Stand-in for com.google.android.gms.location.SettingsClient and LocationSettingsResponse (Google
// Play services' location settings, not available here). The check passes unless a test called
// StandInLocation.requireSettingsResolution(true); then it fails with a ResolvableApiException
// whose resolution opens the system's location settings, as the real one offers a dialog.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Checks whether the device's settings allow the requested location updates. */
class SettingsClient internal constructor(private val context: Context) {

    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        if (!StandInLocation.settingsResolutionRequired) {
            return Tasks.forResult(LocationSettingsResponse())
        }
        val resolution = PendingIntent.getActivity(
            context, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE
        )
        return Tasks.forException(
            ResolvableApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, "RESOLUTION_REQUIRED", resolution))
        )
    }
}

/** The result of a passed settings check. */
class LocationSettingsResponse internal constructor()

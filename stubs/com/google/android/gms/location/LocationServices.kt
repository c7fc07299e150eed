// Stand-in for com.google.android.gms.location.LocationServices (Google Play services' fused
// location, which needs Google Play services on a device; it doesn't run here). The stand-in's
// device position comes from StandInLocation: a test's call or the "localdating.location" setting.
package com.google.android.gms.location

import android.content.Context

/** Entry point of the location stand-in. */
object LocationServices {

    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext ?: context)

    @JvmStatic
    fun getSettingsClient(context: Context): SettingsClient =
        SettingsClient(context.applicationContext ?: context)
}

// Part of the fused location stand-in (com.google.android.gms.location; the real provider needs
// Google Play services on a device). This object is the stand-in device's position and location
// settings: no fix exists until a test calls setFix, or the system property
// "localdating.location" is set to "lat,lng"; the settings check passes until a test calls
// requireSettingsResolution(true).
package com.google.android.gms.location

import android.location.Location
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The position of the stand-in device. A fix set by [setFix] wins over the
 * "localdating.location" setting; [clear] drops it and sets the settings check back to passing.
 */
object StandInLocation {

    /** The system property that gives a fix as "lat,lng". */
    const val LOCATION_PROPERTY = "localdating.location"

    @Volatile
    private var fix: Location? = null

    @Volatile
    internal var settingsResolutionRequired = false
        private set

    private val clients = CopyOnWriteArrayList<FusedLocationProviderClient>()

    /** Moves the device to ([latitude], [longitude]) and delivers the fix to the active requests. */
    fun setFix(latitude: Double, longitude: Double) {
        val hadFix = currentFix() != null
        val location = Location(PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        }
        fix = location
        clients.forEach { it.deliverFix(location, hadFix) }
    }

    /** Makes the location settings check fail with a resolvable error ([required]), or pass. */
    fun requireSettingsResolution(required: Boolean) {
        settingsResolutionRequired = required
    }

    /** Drops the fix set by [setFix] and lets the settings check pass again. */
    fun clear() {
        fix = null
        settingsResolutionRequired = false
    }

    /** The fix set by [setFix], else the one of the "localdating.location" setting, else null. */
    internal fun currentFix(): Location? {
        fix?.let { return Location(it) }
        val setting = System.getProperty(LOCATION_PROPERTY) ?: return null
        val parts = setting.split(",").map { it.trim().toDoubleOrNull() }
        if (parts.size != 2) return null
        val latitude = parts[0] ?: return null
        val longitude = parts[1] ?: return null
        return Location(PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        }
    }

    /** Adds [client]; clients of another Application (an earlier process or test) are dropped. */
    internal fun register(client: FusedLocationProviderClient) {
        clients.removeAll { it.context !== client.context }
        if (!clients.contains(client)) clients.add(client)
    }

    internal fun unregister(client: FusedLocationProviderClient) {
        clients.remove(client)
    }

    private const val PROVIDER = "fused"
}

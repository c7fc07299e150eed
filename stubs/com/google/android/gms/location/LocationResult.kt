// Stand-in for com.google.android.gms.location.LocationResult and LocationAvailability (Google Play
// services' fused location, not available here): what the location stand-in delivers.
package com.google.android.gms.location

import android.location.Location

/** A batch of fixes, oldest first. */
class LocationResult internal constructor(val locations: List<Location>) {
    override fun toString(): String = "LocationResult[locations: $locations]"
}

/** Whether the device can give fixes. */
class LocationAvailability internal constructor(val isLocationAvailable: Boolean) {
    override fun toString(): String = "LocationAvailability[isLocationAvailable: $isLocationAvailable]"
}

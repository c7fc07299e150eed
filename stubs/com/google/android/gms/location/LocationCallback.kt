// Stand-in for com.google.android.gms.location.LocationCallback (Google Play services' fused
// location, not available here): receives the fixes of the location stand-in.
package com.google.android.gms.location

/** Receives fixes and availability changes; both do nothing unless overridden. */
open class LocationCallback {
    open fun onLocationResult(result: LocationResult?) {}

    open fun onLocationAvailability(availability: LocationAvailability?) {}
}

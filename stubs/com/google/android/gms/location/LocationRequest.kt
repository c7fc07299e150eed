// Stand-in for com.google.android.gms.location.LocationRequest and LocationSettingsRequest (Google
// Play services' fused location, not available here): what is asked of the location stand-in.
package com.google.android.gms.location

/** The accuracy and intervals asked for. */
class LocationRequest private constructor() {
    var priority: Int = PRIORITY_BALANCED_POWER_ACCURACY
        private set
    var interval: Long = 3_600_000L
        private set
    var fastestInterval: Long = 600_000L
        private set

    fun setPriority(priority: Int): LocationRequest = apply { this.priority = priority }

    fun setInterval(millis: Long): LocationRequest = apply { interval = millis }

    fun setFastestInterval(millis: Long): LocationRequest = apply { fastestInterval = millis }

    override fun toString(): String =
        "LocationRequest[priority=$priority, interval=$interval, fastestInterval=$fastestInterval]"

    companion object {
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102

        @JvmStatic
        fun create(): LocationRequest = LocationRequest()
    }
}

/** The requests whose settings SettingsClient.checkLocationSettings checks. */
class LocationSettingsRequest private constructor(internal val locationRequests: List<LocationRequest>) {

    class Builder {
        private val requests = mutableListOf<LocationRequest>()

        fun addLocationRequest(request: LocationRequest): Builder = apply { requests.add(request) }

        fun build(): LocationSettingsRequest = LocationSettingsRequest(requests.toList())
    }
}

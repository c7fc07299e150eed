// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Google Play services'
// fused location, not available here). It gives the fix of StandInLocation: none until a test or
// the "localdating.location" setting gives one.
package com.google.android.gms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

/**
 * Gives the device's fix. Without the fine or coarse location permission the tasks fail with a
 * SecurityException, as the real client's do.
 */
class FusedLocationProviderClient internal constructor(internal val context: Context) {

    private val requests = ConcurrentHashMap<LocationCallback, Handler>()

    /** The device's current fix, or null when it has none. */
    val lastLocation: Task<Location?>
        get() {
            missingPermission()?.let { return Tasks.forException(it) }
            return Tasks.forResult(StandInLocation.currentFix())
        }

    /**
     * Delivers fixes to [callback] on [looper] (the calling thread's looper when null): the
     * current fix at once when there is one, else an unavailable state, and then each new fix,
     * until [removeLocationUpdates].
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        missingPermission()?.let { return Tasks.forException(it) }
        val handler = Handler(looper ?: Looper.myLooper() ?: Looper.getMainLooper())
        requests[callback] = handler
        StandInLocation.register(this)
        val fix = StandInLocation.currentFix()
        handler.post {
            if (requests[callback] === handler) {
                if (fix != null) {
                    callback.onLocationResult(LocationResult(listOf(fix)))
                } else {
                    callback.onLocationAvailability(LocationAvailability(false))
                }
            }
        }
        return Tasks.forResult(null)
    }

    /** Stops the updates to [callback]. */
    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        requests.remove(callback)
        if (requests.isEmpty()) StandInLocation.unregister(this)
        return Tasks.forResult(null)
    }

    /** Delivers a new [fix] to every request; when there was none before, availability first. */
    internal fun deliverFix(fix: Location, hadFix: Boolean) {
        requests.forEach { (callback, handler) ->
            handler.post {
                if (requests[callback] === handler && !hadFix) {
                    callback.onLocationAvailability(LocationAvailability(true))
                }
                if (requests[callback] === handler) {
                    callback.onLocationResult(LocationResult(listOf(Location(fix))))
                }
            }
        }
    }

    private fun missingPermission(): SecurityException? {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        return if (granted) null else SecurityException(
            "Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to perform any location operations."
        )
    }
}

/*
 * Wraps SharedPreferences with typed getters and setters. Dates are stored as epoch-millisecond
 * longs and photo candidate lists as Gson JSON. Subscription and boost state is worked out on each
 * read by comparing stored dates with the current time. listen ties preference change callbacks to
 * a lifecycle, so callbacks happen only while the owner is resumed.
 */
package fi.jalriria.localdating

import android.content.SharedPreferences
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import app.ui.LogBuffer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import fi.jalriria.localdating.pages.PhotoPage
import java.util.Date

class UserDetails(
    val gson: Gson,
    val preferences: SharedPreferences
) {
    /**
     * Each put opens its own editor and calls apply. Several puts in a row are therefore separate
     * writes, not one atomic change.
     */
    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
    fun putFloat(key: String, value: Float) = preferences.edit().putFloat(key, value).apply()
    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()
    fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()
    fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun putDate(key: String, date: Date) {
        putLong(key, date.time)
    }

    fun putCandidates(key: String, value: List<PhotoPage.PhotoCandidate>) {
        preferences.edit().putString(key, gson.toJson(value)).apply()
    }

    /**
     * The getter defaults differ: false, 0f, -1 for ints unless given, 0 for longs and null for
     * strings.
     */
    fun getBoolean(key: String): Boolean = preferences.getBoolean(key, false)
    /**
     * A missing key reads as 0 and so gives the epoch start.
     */
    fun getDate(key: String): Date = Date(getLong(key))
    fun getFloat(key: String): Float = preferences.getFloat(key, 0f)
    fun getInt(key: String, defaultValue: Int = -1): Int = preferences.getInt(key, defaultValue)

    fun getCandidates(key: String): List<PhotoPage.PhotoCandidate>? {
        // This returns null when the key was never stored, not an empty list.
        val json = preferences.getString(key, null) ?: return null

        LogBuffer.writer.log("LocalDating", "$key json $json")

        val list: List<PhotoPage.PhotoCandidate>? =
            gson.fromJson(json, object : TypeToken<List<PhotoPage.PhotoCandidate>>() {}.type)

        LogBuffer.writer.log("LocalDating", "getList $key $list")

        return list
    }

    fun getLong(key: String): Long = preferences.getLong(key, 0)
    fun getString(key: String): String? = preferences.getString(key, null)
    fun getViewers(): Int = getInt("viewers", 0)
    fun contains(key: String): Boolean = preferences.contains(key)

    fun isSubscriptionActive(): Boolean {
        // A missing expiry reads as the epoch start, so the subscription counts as inactive.
        val date = getDate("subscription_expires_at")

        return date.after(Date())
    }

    fun setSubscriptionExpiry(date: Date?) {
        // Passing null removes the key, which makes isSubscriptionActive return false.
        date?.let { putDate("subscription_expires_at", it) } ?: remove("subscription_expires_at")
    }

    fun setViewers(value: Int) = putInt("viewers", value)

    // Percentage of the boost period that has elapsed, or -1 when no boost is running
    fun getBoostProgress(): Int {
        if (!contains("boost_start_date") || !contains("boost_end_date")) {
            LogBuffer.writer.log("LocalDating", "boost start or end date not present")
            return -1
        }

        val boostStartDate = getDate("boost_start_date")
        val boostEndDate = getDate("boost_end_date")
        val duration = boostEndDate.time - boostStartDate.time

        val now = System.currentTimeMillis()
        // Both ends of the window are inclusive: now equal to the start gives 0 and now equal to
        // the end gives 100.
        if (now < boostStartDate.time || now > boostEndDate.time) {
            LogBuffer.writer.log(
                "LocalDating",
                "boost not active anymore.. now is $now boost started ${boostStartDate.time} and ended ${boostEndDate.time}"
            )
            return -1
        }

        // Example: start 1000, end 2000 and now 1250 give 250 / 1000 * 100 = 25. If start, end and
        // now are all equal, 0.0 / 0 is NaN, and toInt turns that into 0.
        return ((now - boostStartDate.time).toDouble() / duration * 100).toInt()
    }

    fun setBoost(boost: BoostDetails) {
        LogBuffer.writer.log("LocalDating", "updating boost $boost")

        // These are three separate writes, so a reader can briefly see a new start with an old
        // end.
        putDate("boost_start_date", boost.start)
        putDate("boost_end_date", boost.end)
        putFloat("boost_multiplier", boost.multiplier.toFloat())
    }

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }

    fun resetBoost() {
        LogBuffer.writer.log("LocalDating", "boost reset")
        remove("boost_start_date")
        remove("boost_end_date")
        remove("boost_multiplier")
    }

    fun isBoostActive(): Boolean {
        // Relies on -1 being returned only for a missing or out-of-window boost.
        return getBoostProgress() != -1
    }

    fun dumpPreferences() {
        LogBuffer.writer.log("LocalDating", "dumping userDetails")
        for ((key, value) in preferences.all) {
            LogBuffer.writer.log("LocalDating", "$key: $value")
        }
    }

    // Calls the listener on resume and on every preference change while the owner is resumed
    fun listen(lifecycleOwner: LifecycleOwner, listener: (UserDetails) -> Unit) {
        lifecycleOwner.lifecycle.addObserver(object : LifecycleObserver {
            // The listener is held in a field so the same instance is unregistered on pause.
            // SharedPreferences keeps its listeners only weakly.
            private val changeListener =
                SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> listener(this@UserDetails) }

            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            fun pause() {
                preferences.unregisterOnSharedPreferenceChangeListener(changeListener)
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun resume() {
                // The listener is called once on resume, so it sees changes made while the owner
                // was paused, and is then registered for later changes.
                listener(this@UserDetails)
                preferences.registerOnSharedPreferenceChangeListener(changeListener)
            }
        })
    }

    companion object
}

// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config).
// The real client fetches from Google's servers with a Firebase project's config, neither of which
// exists here. This one keeps the defaults and the activated values in memory, per app, and reads
// them with the real client's rules: activated values first, then defaults, then the static
// defaults ("", 0, false); "1/true/t/yes/y/on" read as true and "0/false/f/no/n/off/" as false.
// With no server, a fetch gives the values already activated.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

/**
 * One instance per [FirebaseApp]. Values are kept as strings and turned into other types when
 * read, as the real client does.
 */
class FirebaseRemoteConfig private constructor() {

    private val lock = Any()
    private var defaults: Map<String, String> = emptyMap()
    private var activated: Map<String, String> = emptyMap()
    private var activatedAt = 0L
    private var fetched: Map<String, String>? = null
    private var fetchedAt = 0L

    /**
     * Replaces the defaults with [defaults]. Values are stored as their strings (byte arrays as
     * their UTF-8 text), so `15L` reads back as "15" and `true` as "true".
     */
    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        val strings = defaults.mapValues { (_, value) ->
            if (value is ByteArray) String(value, Charsets.UTF_8) else value.toString()
        }
        synchronized(lock) { this.defaults = strings }
        return Tasks.forResult(null)
    }

    /**
     * Fetches the config. There is no server here, so the fetched config holds the values already
     * activated; the fetch succeeds, and the next [activate] keeps them (and the defaults).
     */
    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void> {
        synchronized(lock) {
            fetched = activated
            fetchedAt = System.nanoTime()
        }
        return Tasks.forResult(null)
    }

    /**
     * Makes the last fetched config the active one. The task gives true when a fetched config
     * newer than the active one was activated, false otherwise.
     */
    fun activate(): Task<Boolean> {
        val changed = synchronized(lock) {
            val config = fetched
            if (config != null && fetchedAt > activatedAt) {
                activated = config
                activatedAt = fetchedAt
                true
            } else {
                false
            }
        }
        return Tasks.forResult(changed)
    }

    fun getString(key: String): String = getValue(key).asString()

    /** The first of the active value and the default that parses as a long, else 0. */
    fun getLong(key: String): Long = sources(key).firstNotNullOfOrNull { it.toLongOrNull() }
        ?: DEFAULT_VALUE_FOR_LONG

    /** The first of the active value and the default that reads as a boolean, else false. */
    fun getBoolean(key: String): Boolean = sources(key).firstNotNullOfOrNull { it.toConfigBoolean() }
        ?: DEFAULT_VALUE_FOR_BOOLEAN

    /** Every key with an active value or a default, with the value that [getString] gives. */
    val all: Map<String, FirebaseRemoteConfigValue>
        get() = synchronized(lock) { defaults.keys + activated.keys }
            .associateWith { getValue(it) }

    private fun getValue(key: String): FirebaseRemoteConfigValue = synchronized(lock) {
        FirebaseRemoteConfigValue(activated[key] ?: defaults[key] ?: DEFAULT_VALUE_FOR_STRING)
    }

    private fun sources(key: String): List<String> = synchronized(lock) {
        listOfNotNull(activated[key], defaults[key])
    }

    companion object {
        const val DEFAULT_VALUE_FOR_STRING = ""
        const val DEFAULT_VALUE_FOR_LONG = 0L
        const val DEFAULT_VALUE_FOR_BOOLEAN = false

        /** The Remote Config of the default [FirebaseApp]. */
        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = FirebaseApp.getInstance()
            .component(FirebaseRemoteConfig::class.java) { FirebaseRemoteConfig() }
    }
}

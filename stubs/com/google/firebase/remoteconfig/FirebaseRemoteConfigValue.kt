// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigValue (Firebase Remote Config,
// not served here): one value of the Remote Config stand-in, kept as a string.
package com.google.firebase.remoteconfig

private val TRUE_REGEX = Regex("^(1|true|t|yes|y|on)$", RegexOption.IGNORE_CASE)
private val FALSE_REGEX = Regex("^(0|false|f|no|n|off|)$", RegexOption.IGNORE_CASE)

/** Reads a config string as a boolean: true, false, or null when it is neither. */
internal fun String.toConfigBoolean(): Boolean? = when {
    TRUE_REGEX.matches(this) -> true
    FALSE_REGEX.matches(this) -> false
    else -> null
}

/** A config value: the active value, else the default, else "". */
class FirebaseRemoteConfigValue internal constructor(private val value: String) {
    fun asString(): String = value

    override fun toString(): String = value
}

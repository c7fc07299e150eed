// Stand-in for com.google.android.ump.ConsentRequestParameters, ConsentDebugSettings and FormError
// (Google's User Messaging Platform SDK, not served here): the parameters and errors of the
// consent stand-in.
package com.google.android.ump

import android.content.Context

/** The parameters of a consent info update. */
class ConsentRequestParameters private constructor() {
    class Builder {
        fun build(): ConsentRequestParameters = ConsentRequestParameters()
    }
}

/** Debug settings: the hashed ids of the test devices. */
class ConsentDebugSettings private constructor(val testDeviceHashedIds: List<String>) {
    class Builder(context: Context) {
        private val testDeviceHashedIds = mutableListOf<String>()

        fun addTestDeviceHashedId(hashedId: String): Builder = apply { testDeviceHashedIds.add(hashedId) }

        fun build(): ConsentDebugSettings = ConsentDebugSettings(testDeviceHashedIds.toList())
    }
}

/** An error of the consent SDK: its [errorCode] and [message]. */
class FormError(val errorCode: Int, val message: String)

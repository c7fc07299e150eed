// Stand-in for com.google.firebase.perf.FirebasePerformance (Firebase Performance Monitoring,
// which sends traces to Google's servers; they don't exist here). It keeps the collection switch,
// which FirebasePerfOkHttpClient reads.
package com.google.firebase.perf

import com.google.firebase.FirebaseApp

/** Performance monitoring of one [FirebaseApp]. */
class FirebasePerformance private constructor() {

    /** Whether network requests are traced; on by default, as in the real SDK. */
    @Volatile
    var isPerformanceCollectionEnabled: Boolean = true

    companion object {
        @JvmStatic
        fun getInstance(): FirebasePerformance = FirebaseApp.getInstance()
            .component(FirebasePerformance::class.java) { FirebasePerformance() }
    }
}

// Stand-in for com.google.firebase.perf.network.FirebasePerfOkHttpClient (Firebase Performance
// Monitoring, whose traces go to Google's servers; they don't exist here). It runs the call and,
// with collection enabled, logs its trace (method, url, code, time) to logcat instead.
package com.google.firebase.perf.network

import android.util.Log
import com.google.firebase.perf.FirebasePerformance
import okhttp3.Call
import okhttp3.Response

/** Runs OkHttp calls with a network trace. */
object FirebasePerfOkHttpClient {

    /** Executes [call] and returns its response; a failed call throws, as OkHttp's does. */
    @JvmStatic
    fun execute(call: Call): Response {
        val start = System.currentTimeMillis()
        val response = call.execute()
        if (FirebasePerformance.getInstance().isPerformanceCollectionEnabled) {
            val request = call.request()
            Log.d("FirebasePerf", "${request.method} ${request.url} -> ${response.code} in ${System.currentTimeMillis() - start} ms")
        }
        return response
    }
}

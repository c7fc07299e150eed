/*
 * Reports the stored location to the server as background work. enqueue cancels queued work tagged
 * "update-location" and starts a WorkManager chain. In that chain, the location request runs first
 * and MainApplication.getDefaultWorkers() run after it. doWork sends the stored lat and lng and
 * records them as the server's copy only on HTTP 200.
 */
package fi.jalriria.localdating

import android.annotation.SuppressLint
import android.content.Context
import androidx.work.Constraints
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.ui.LogBuffer
import java.net.HttpURLConnection

class UpdateLocationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    companion object {
        @SuppressLint("EnqueueWork")
        fun enqueue() {
            LogBuffer.writer.log("update-location", "enqueuing a register work")

            val workManager = WorkManager.getInstance()
            workManager.cancelAllWorkByTag("update-location")

            // Chained work starts only after the location request finishes successfully, so the
            // default workers see the updated location.
            val chain = workManager.beginWith(buildRequest())
            chain
                .then(
                    MainApplication.getDefaultWorkers()
                )
                .enqueue()

        }

        fun buildRequest(): OneTimeWorkRequest {
            // The request needs a connected network. Its two tags let it be cancelled alone or
            // together with other loading work.
            return OneTimeWorkRequest.Builder(UpdateLocationWorker::class.java)
                    .addTag("update-location")
                    .addTag("loading_work_tag")
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build()
        }
    }

    override fun doWork(): ListenableWorker.Result {
        return try {
            val app = applicationContext as MainApplication

            // Keys that were never stored read as 0f, so a missing location is sent as 0, 0.
            val lat = app.userDetails.getFloat("lat")
            val lng = app.userDetails.getFloat("lng")

            val result = app.datingService.updateLocation(lat, lng).execute()
            // Remember the last location the server accepted
            if (result.code() == HttpURLConnection.HTTP_OK) {
                // Other 2xx codes do not update these keys.
                app.userDetails.putFloat("server_lat", lat)
                app.userDetails.putFloat("server_lng", lng)
            }

            // The HTTP status alone decides success, failure or retry.
            DatingService.resultForStatus(result.code())
        } catch (e: Throwable) {
            LogBuffer.writer.logException(e)
            LogBuffer.writer.logError("login", "Error", e)
            // Any thrown error, such as a network failure, becomes a retry.
            ListenableWorker.Result.retry()
        }
    }
}

/*
 * Fetches how many users have viewed the profile and stores the count in userDetails. enqueue
 * cancels queued work tagged "updateViewers" and schedules one request that needs a network
 * connection. doWork makes a single getViewers call. It saves the count only when the call
 * succeeds and has a body. The worker's result comes from the HTTP status code.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.ui.LogBuffer

class UpdateViewersWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    companion object {
        fun enqueue() {
            LogBuffer.writer.log("updateViewers", "enqueuing a updateViewers work")

            val workManager = WorkManager.getInstance()
            workManager.cancelAllWorkByTag("updateViewers")
            workManager.enqueue(buildRequest())
        }

        fun buildRequest(): OneTimeWorkRequest {
            return OneTimeWorkRequest.Builder(UpdateViewersWorker::class.java)
                    .addTag("updateViewers")
                    .addTag("loading_work_tag")
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build()
        }
    }

    override fun doWork(): ListenableWorker.Result {
        return try {
            LogBuffer.writer.log("updateViewers", "doing UpdateViewersWorker work")
            val app = applicationContext as MainApplication

            val result = app.datingService.getViewers().execute()

            // A failed call leaves the stored count unchanged.
            if (result.isSuccessful) {
                LogBuffer.writer.log("updateViewers", "UpdateViewersWorker request success")
                val response = result.body()

                app.userDetails.also {
                    // A successful call with an empty body is skipped silently; the status code
                    // still decides the result below.
                    if (response != null) {
                        LogBuffer.writer.log("updateViewers", "has response " + response.viewers)
                        it.setViewers(response.viewers)
                    }
                }
            }

            // This runs even when the body was null, so a 2xx with no body is still reported by
            // status code.
            DatingService.resultForStatus(result.code())
        } catch (e: Throwable) {
            LogBuffer.writer.logException(e)
            LogBuffer.writer.logError("updateViewers", "Error", e)
            // Exceptions, including network errors, make WorkManager run the job again.
            ListenableWorker.Result.retry()
        }
    }
}

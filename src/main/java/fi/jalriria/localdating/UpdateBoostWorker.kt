/*
 * Fetches the user's boost from the dating service in the background and stores it in userDetails.
 * A successful reply with a body sets the boost, while a successful reply with no body resets it.
 * An unsuccessful reply leaves userDetails unchanged. Exceptions lead to a retry.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.ui.LogBuffer
import androidx.work.WorkManager

class UpdateBoostWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): ListenableWorker.Result {

        return try {

            val app = applicationContext as MainApplication

            val response = app.datingService.getBoost().execute()

            if (response.isSuccessful) {
                val boost = response.body()

                if (boost != null) {
                    app.userDetails.setBoost(boost)
                } else {
                    app.userDetails.resetBoost()
                }
            }

            // The status code is mapped to the work result, so a failed reply still ends the work
            // through this mapping.
            DatingService.resultForStatus(response.code())
        } catch (t: Throwable) {
            LogBuffer.logException(t)
            LogBuffer.logError("startBoost", "Error", t)
            ListenableWorker.Result.retry()
        }
    }

    companion object BoostEnqueuer {

        fun enqueueBoost() {
            LogBuffer.log("startBoost", "enqueuing a startBoost work")
            val workManager = WorkManager.getInstance()
            // Pending requests tagged startBoost are cancelled first, so a new call replaces them
            // rather than queuing beside them.
            workManager.cancelAllWorkByTag("startBoost")
            workManager.enqueue(buildWorkRequest())
        }

        /**
         * Public, so the request can also be built and enqueued without the cancellation done in
         * enqueueBoost.
         */
        fun buildWorkRequest(): OneTimeWorkRequest {
            return OneTimeWorkRequest.Builder(UpdateBoostWorker::class.java)
                .addTag("startBoost")
                .addTag("loading_work_tag")
                .addTag("purchase_required")
                // requires a network connection
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
        }
    }
}

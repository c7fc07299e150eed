/*
 * Asks the service to start a boost from a WorkManager job that needs a connected network and is
 * also tagged as requiring a purchase. enqueue cancels earlier work under the same tag before it
 * enqueues, so a new request replaces ones still pending. doWork stores the returned boost in the
 * user details and saves the returned items. A 402 reloads the subscription with the boost SKU.
 * The WorkManager result comes from the status code through DatingService.resultForStatusWithData,
 * and a thrown error retries.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.ui.logEvent
import app.ui.LogBuffer

class StartBoostWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object {
        private const val TAG = "startBoost"

        fun enqueue() {
            LogBuffer.log(TAG, "enqueuing a startBoost work")

            val workManager = WorkManager.getInstance()
            // Every earlier work tagged startBoost is cancelled first, so two quick calls to
            // enqueue leave only the second request.
            workManager.cancelAllWorkByTag(TAG)

            val workRequest =
                OneTimeWorkRequestBuilder<StartBoostWorker>()
                    .addTag(TAG)
                    .addTag(LOADING_WORK_TAG)
                    .addTag(PURCHASE_REQUIRED_TAG)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .build()

            workManager.enqueue(workRequest)
        }
    }

    override fun doWork(): Result {
        return try {
            val app = applicationContext as MainApplication

            val response = app.datingService.startBoost().execute()

            if (response.isSuccessful) {
                applicationContext.logEvent("boosted")
                response.body()?.let { boostResponse ->
                    app.userDetails.setBoost(boostResponse.boost)
                    // The items arrive in the response's own type and are converted with toItem
                    // before the DAO saves them.
                    app.guideDao.saveItems(boostResponse.items.map { it.toItem() })
                }
            } else if (response.code() == 402) {
                // On 402 app.reloadAndSubscribeSync gets the boost SKU. The outcome is still
                // decided by toResult below.
                app.reloadAndSubscribeSync(app.boostSku)
            }

            // The response code is attached as output data under "request_response_code", so code
            // observing this work can read the status.
            return DatingService.resultForStatusWithData(
                response.code(),
                data = Data.Builder().putInt("request_response_code", response.code()).build()
            )
        } catch (t: Throwable) {
            LogBuffer.logException(t)
            LogBuffer.logError(TAG, "Error", t)

            Result.retry()
        }
    }
}

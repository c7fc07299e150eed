/*
 * Sends the user's stored answer to a liker to the dating service from a WorkManager job that runs
 * only while a network is connected. enqueue puts only the liker id into the work input, and
 * doWork loads the liker row from the DAO, turns its answer ordinal into a lowercase SwipeChoice
 * name and posts it. On success any returned match is saved and the liker row deleted. A 500 or
 * any thrown error asks WorkManager to retry, and other codes reset the answer to NONE and fail.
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
import app.ui.LogBuffer
import java.net.HttpURLConnection

class RespondToLikerWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object {
        private const val TAG = "respond-to-liker"

        fun enqueue(likerId: String) {
            LogBuffer.log(RespondToLikerWorker.TAG, "enqueuing a respond to liker work")

            val workRequest =
                OneTimeWorkRequestBuilder<RespondToLikerWorker>()
                    .addTag(TAG)
                    .addTag(LOADING_WORK_TAG)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setInputData(Data.Builder().putString("liker-id", likerId).build())
                    .build()

            WorkManager.getInstance().enqueue(workRequest)
        }

    }

    override fun doWork(): Result {
        return try {

            // A missing id throws here, and the catch below turns that into a retry rather than a
            // failure.
            val likerId = inputData.getString("liker-id")!!
            LogBuffer.log(TAG, "responding to liker $likerId")

            val app = applicationContext as MainApplication
            val dataStore = app.guideDao

            val liker = dataStore.findLiker(likerId)!!

            val datingService = app.datingService

            // The stored answer is an ordinal into SwipeChoice, so an answer of 1 sends the
            // lowercase name of the second constant.
            val choice = SwipeChoice.values()[liker.answer].name.lowercase()

            val sendMessageResponse = datingService.respondToLiker(likerId, choice).execute()

            if (sendMessageResponse.isSuccessful) {
                val match = sendMessageResponse.body()
                if (match != null) {
                    LoadMatchesWorker.saveMatches(
                        app,
                        listOf(match),
                        ExecutionOrder.IN_ORDER,
                        false
                    )
                }

                dataStore.deleteLiker(liker)

                Result.success()
            } else if (sendMessageResponse.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                Result.retry()
            } else {
                // The liker row is kept but its pending choice is dropped, not saved for a later
                // attempt.
                liker.answer = SwipeChoice.NONE.ordinal
                dataStore.updateLiker(liker)

                // A 402 also triggers app.reloadAndSubscribeSync, but the work still ends as a
                // failure.
                if (sendMessageResponse.code() == 402) {
                    app.reloadAndSubscribeSync()
                }
                Result.failure()
            }
        } catch (t: Throwable) {
            LogBuffer.logException(t)
            LogBuffer.logError(TAG, "Error", t)
            Result.retry()
        }
    }


}

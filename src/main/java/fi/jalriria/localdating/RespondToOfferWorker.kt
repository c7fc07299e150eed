/*
 * Posts the user's stored response to an offer to the dating service from a WorkManager job gated
 * on a connected network. enqueue passes only the offer id, and doWork loads the offer from the
 * DAO, maps its response ordinal to a SwipeChoice and sends its lowercase name. A success counts a
 * daily swipe when the choice is LIKE, logs a "swiped" event and saves any returned match. A 500
 * or a thrown error retries, and other failures end the work, resetting the offer's response to
 * NONE except on 402 or 404.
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
import java.net.HttpURLConnection

class RespondToOfferWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object {
        private const val TAG = "respond-to-offer"

        fun enqueue(offerId: String) {
            LogBuffer.log(TAG, "enqueuing a register work")

            val workRequest =
                OneTimeWorkRequestBuilder<RespondToOfferWorker>()
                    .addTag(TAG)
                    .addTag(LOADING_WORK_TAG)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setInputData(Data.Builder().putString("offer-id", offerId).build())
                    .build()

            WorkManager.getInstance().enqueue(workRequest)
        }

    }

    override fun doWork(): Result {
        return try {

            val offerId = inputData.getString("offer-id")!!
            LogBuffer.log(TAG, "responding to offer $offerId")

            val app = applicationContext as MainApplication
            val dataStore = app.guideDao

            // A missing offer throws at the !! and, being caught below, leads to a retry.
            val offer = dataStore.getOffer(offerId)!!
            val choice = SwipeChoice.values()[offer.response]

            val datingService = app.datingService

            val choiceName = choice.name.lowercase()
            val response = datingService.respondToOffer(offerId, choiceName).execute()

            if (response.isSuccessful) {
                // Only LIKE increments the daily swipes; other choices still succeed without
                // counting.
                if (choice == SwipeChoice.LIKE) {
                    app.incrementDailySwipes()
                }
                if (applicationContext != null) {
                    applicationContext.logEvent("swiped")
                }

                val match = response.body()
                if (match != null) {
                    // The single match is wrapped in a one-element list to reuse the shared save
                    // path in LoadMatchesWorker.
                    LoadMatchesWorker.saveMatches(app, listOf(match), ExecutionOrder.IN_ORDER, false)
                }
                Result.success()
            } else {
                if (applicationContext != null) {
                    applicationContext.logEvent("swipe_failed")
                }
                if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    Result.retry()
                } else {
                    // On 402 and 404 the stored response stays as it is; every other non-500
                    // failure clears it to NONE.
                    if (response.code() != 402 &&
                        response.code() != 404
                    ) {
                        offer.response = SwipeChoice.NONE.ordinal
                        dataStore.updateOffer(offer)
                    }
                    Result.failure()
                }
            }
        } catch (t: Throwable) {
            LogBuffer.logError(TAG, "Error", t)
            Result.retry()
        }
    }


}

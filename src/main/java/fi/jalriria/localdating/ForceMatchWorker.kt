/*
 * Forces a match with one offer in the background and brings local state in line with the server's
 * answer. enqueue builds a one-time request that needs a network connection, carries the offer id
 * as input data, and returns the request id for observers. doWork loads the stored offer, posts
 * forceOffer and then branches. On success it marks the offer liked and saves the returned match
 * and items. On 402 it resets the swipe, saves any items from the error body and reloads sync. The
 * HTTP code goes into the output data, and any thrown error leads to a retry.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.ui.LogBuffer
import app.ui.Offer
import java.net.HttpURLConnection
import java.util.UUID

class ForceMatchWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {

        private const val WORK_TAG = "super-like-offer"

        /**
         * The returned UUID is the request id, which callers can use to watch this work's state
         * and read its output.
         */
        fun enqueue(offerId: String): UUID {
            LogBuffer.writer.log(WORK_TAG, "enqueuing a super like work")
            val workManager = WorkManager.getInstance()
            val workRequest = buildWorkRequest(offerId)
            workManager.enqueue(workRequest)
            return workRequest.id
        }

        private fun buildWorkRequest(offerId: String): OneTimeWorkRequest {
            val constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            val sourceData = Data.Builder().putString("offer-id", offerId).build()

            // The loading_work_tag tag is shared with LoadItemsWorker and LoadLikersWorker, so
            // anything observing that tag sees all three kinds of work.
            return OneTimeWorkRequest.Builder(ForceMatchWorker::class.java)
                .addTag(WORK_TAG)
                .addTag("loading_work_tag")
                .addTag("purchase_required")
                .setConstraints(constraints)
                .setInputData(sourceData)
                .build()
        }
    }

    override fun doWork(): Result {
        return try {

            // The key must match the one used in buildWorkRequest. A missing id throws here, and
            // the catch below turns that into a retry.
            val offerId = inputData.getString("offer-id")!!

            LogBuffer.writer.log(WORK_TAG, "forcing match with offer $offerId")

            val application = applicationContext as MainApplication
            val guideDao = application.guideDao

            // The offer is loaded before the request goes out, so an offer missing from guideDao
            // throws and forceOffer is never sent.
            var offer: Offer? = guideDao.getOffer(offerId)!!
            val response = application.datingService.forceOffer(offerId).execute()

            if (response.isSuccessful) {
                // string() reads and consumes the raw body once, and Gson then maps that text to
                // an ActionMatchResponse.
                response.body()?.let {
                    MainApplication.gson.fromJson(it.string(), ActionMatchResponse::class.java)
                }?.let { actionMatchResponse ->
                    offer!!.response = SwipeChoice.LIKE.ordinal
                    guideDao.updateOffer(offer)
                    // A match is saved only when the response carries one; the offer stays marked
                    // as liked either way.
                    actionMatchResponse.match?.let {
                        LoadMatchesWorker.saveMatches(
                            application,
                            listOf(it),
                            ExecutionOrder.IN_ORDER,
                            false
                        )
                    }
                    application.guideDao.saveItems(actionMatchResponse.items.map { it.toItem() })
                }
            } else if (response.code() == HttpURLConnection.HTTP_PAYMENT_REQUIRED) {
                // The forced match needs a purchase: undo the swipe and ask the user to buy
                offer!!.response = SwipeChoice.NONE.ordinal
                guideDao.updateOffer(offer)
                // The 402 error body may include the user's current items; a null items list
                // leaves stored items unchanged.
                response.errorBody()?.let {
                    MainApplication.gson.fromJson(it.string(), ItemErrorResponse::class.java)
                }?.let { actionMatchResponse ->
                    actionMatchResponse.items?.let { items ->
                        application.guideDao.saveItems(items.map { it.toItem() })
                    }
                }
                application.reloadAndSubscribeSync()
            }

            // The raw code goes into the output under request_response_code so observers can tell
            // a 402 apart from other failures.
            val outputData =
                Data.Builder()
                    .putInt(
                        "request_response_code",
                        response.code()
                    )
                    .build()

            // For example, 200 gives success and 402 gives failure, each with the code in the
            // output, while 500 retries.
            DatingService.resultForStatusWithData(response.code(), outputData)
        } catch (error: Throwable) {
            LogBuffer.writer.logException(error)
            LogBuffer.writer.logError(WORK_TAG, "Error", error)
            // Any thrown error, including a JSON parse failure, leads to a retry rather than a
            // failure.
            Result.retry()
        }
    }
}

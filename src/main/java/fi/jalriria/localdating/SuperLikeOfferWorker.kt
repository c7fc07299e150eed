/*
 * Sends a super like for a stored offer in the background and applies the server's reply to local
 * storage. doWork looks the offer up in guideDao and calls the dating service synchronously. On
 * success it counts a daily swipe and saves any returned match and items. On a 402 reply it resets
 * the offer's response, saves items from the error body and reloads purchases for the message SKU.
 * The companion builds the request with a network constraint and enqueues it on WorkManager.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.ui.LogBuffer
import androidx.work.WorkManager
import java.util.UUID

class SuperLikeOfferWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): ListenableWorker.Result {

        return try {
            // A missing input throws here, and the catch below turns that into a retry.
            val offerId = inputData.getString("offer-id")!!

            LogBuffer.log("super-like-offer", "super liking offer $offerId")

            val app = applicationContext as MainApplication

            val itemDao = app.guideDao
            val item = itemDao.getOffer(offerId)

            // An offer that is no longer stored fails the work, with no retry.
            if (item == null) {
                return ListenableWorker.Result.failure()
            }

            val response = app.datingService.superLikeOffer(offerId).execute()

            if (response.isSuccessful) {

                app.incrementDailySwipes()

                // The body stream can be read only once, so string() is called a single time and
                // the text is parsed as ActionMatchResponse.
                response.body()?.let { responseBody ->
                    val responseObject = MainApplication.gson.fromJson(responseBody.string(), ActionMatchResponse::class.java)
                    responseObject?.let {
                        val newMatch = it.match
                        if (newMatch != null) {
                            LoadMatchesWorker.saveMatches(app, listOf(newMatch), ExecutionOrder.IN_ORDER, false)
                        }
                        app.guideDao.saveItems(it.items.map { it.toItem() })
                    }
                }
            } else {
                // On 402 (Payment Required), the offer's stored response is put back to NONE
                // before the error body is read.
                if (response.code() == 402) {
                    item.response = SwipeChoice.NONE.ordinal
                    itemDao.updateOffer(item)

                    response.errorBody()?.let {
                        val responseObject = MainApplication.gson.fromJson(it.string(), ItemErrorResponse::class.java)
                        responseObject?.let {
                            if (it.items != null) {
                                app.guideDao.saveItems(it.items.map { it.toItem() })
                            }
                        }
                    }
                    app.reloadAndSubscribeSync(app.messageSku)
                }
            }

            // The status code is returned as output data so observers of the work can read it, and
            // resultForStatusWithData maps the same code to the work result.
            val output = Data.Builder()
                .putInt("request_response_code", response.code())
                .build()

            DatingService.resultForStatusWithData(response.code(), output)
        } catch (t: Throwable) {
            // Any throwable, including network and parse errors, leads to a retry.
            LogBuffer.logException(t)
            LogBuffer.logError("super-like-offer", "Error", t)
            ListenableWorker.Result.retry()
        }
    }

    companion object SuperLikeEnqueuer {

        /**
         * Each call enqueues a new, independent request, and the returned id lets the caller
         * observe that run.
         */
        fun enqueueSuperLike(offerId: String): UUID {
            LogBuffer.log("super-like-offer", "enqueuing a super like work")
            val workManager = WorkManager.getInstance()
            val workRequest = buildWorkRequest(offerId)
            workManager.enqueue(workRequest)
            return workRequest.id
        }

        private fun buildWorkRequest(offerId: String): OneTimeWorkRequest {
            return OneTimeWorkRequest.Builder(SuperLikeOfferWorker::class.java)
                .addTag("super-like-offer")
                .addTag("loading_work_tag")
                .addTag("purchase_required")
                // requires a network connection
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(
                    Data.Builder()
                        .putString("offer-id", offerId)
                        .build()
                )
                .build()
        }
    }
}

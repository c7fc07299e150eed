/*
 * Fetches the subscription state and stores the user's items and subscription expiry locally.
 * buildWorkRequest only builds a request that needs network and carries the shared loading tag;
 * the caller must enqueue it. doWork calls subscription synchronously, saves the mapped items
 * through guideDao and passes the expiry to userDetails. The status code then sets the result, and
 * a thrown error retries.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.ui.LogBuffer

class LoadItemsWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {

        private const val WORK_TAG = "items"

        fun buildWorkRequest(): OneTimeWorkRequest {
            val constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            return OneTimeWorkRequest.Builder(LoadItemsWorker::class.java)
                .addTag(WORK_TAG)
                .addTag("loading_work_tag")
                .setConstraints(constraints)
                .build()
        }
    }

    override fun doWork(): Result {
        return try {
            LogBuffer.writer.log(WORK_TAG, "loading likers")
            val application = applicationContext as MainApplication
            val guideDao = application.guideDao


            val response = application.datingService.subscription().execute()
            if (response.isSuccessful) {
                // An empty successful body makes !! throw, which the catch turns into a retry.
                response.body()!!.let { subscriptionResponse ->
                    LogBuffer.writer.log(
                        WORK_TAG, "items " + subscriptionResponse.items
                    )
                    guideDao.saveItems(subscriptionResponse.items.map { it.toItem() })
                    // A response without a subscription passes null as the expiry.
                    application.userDetails.setSubscriptionExpiry(subscriptionResponse.subscription?.expiresAt)
                }
            }

            // Non-200 responses skip storage above but still reach this mapping, so a 500 retries
            // and other codes fail.
            DatingService.resultForStatus(response.code())
        } catch (error: Throwable) {
            LogBuffer.writer.logException(error)
            LogBuffer.writer.logError("login", "Error", error)
            Result.retry()
        }
    }
}

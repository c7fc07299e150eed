/*
 * Fetches the users who liked this profile and stores them locally. buildWorkRequest only builds a
 * request that needs network and carries the shared loading tag; the caller must enqueue it.
 * doWork calls likers synchronously, maps each OfferResponse with toLiker and hands the whole list
 * to guideDao.storeLikers. The status code then sets the result, and a thrown error retries.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.ui.LogBuffer

class LoadLikersWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {

        private const val WORK_TAG = "likers"

        fun buildWorkRequest(): OneTimeWorkRequest {
            val constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            return OneTimeWorkRequest.Builder(LoadLikersWorker::class.java)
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


            val response = application.datingService.likers().execute()
            if (response.isSuccessful) {
                // An empty successful body makes !! throw, which the catch turns into a retry.
                response.body()!!.let { offerResponses ->
                    LogBuffer.writer.log(
                        WORK_TAG, "likers " + offerResponses
                    )
                    guideDao.storeLikers(offerResponses.map { it.toLiker() })
                }
            }

            // Only a 200 succeeds; a 500 retries, and any other code fails without storing
            // anything.
            DatingService.resultForStatus(response.code())
        } catch (error: Throwable) {
            LogBuffer.writer.logException(error)
            LogBuffer.writer.logError("login", "Error", error)
            Result.retry()
        }
    }
}

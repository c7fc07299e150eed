/*
 * Sends a mail verification request from a WorkManager background job and stores whether it
 * returned HTTP 200 as the mail_verified flag. enqueueVerifyMail cancels work tagged verifyMail
 * and then enqueues a fresh request from buildWorkRequest, so a new call replaces earlier tagged
 * work. doWork's result comes from DatingService.resultForStatus, and any throwable asks
 * WorkManager to retry.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.ui.LogBuffer as AppLog
import java.net.HttpURLConnection

class VerifyMailWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        try {
            AppLog.log("verifyMail", "doing VerifyMailWorker work")
            val appContext = applicationContext as MainApplication
            val response = appContext.datingService.verifyMail().execute()
            if (response.code() == HttpURLConnection.HTTP_OK) {
                AppLog.log("verifyMail", "VerifyMailWorker request success")
                appContext.userDetails.putBoolean("mail_verified", true)
            } else {
                AppLog.log("verifyMail", "VerifyMailWorker request code ${response.code()}")
                appContext.userDetails.putBoolean("mail_verified", false)
            }

            return DatingService.resultForStatus(response.code())
        } catch (e: Throwable) {
            AppLog.logException(e)
            AppLog.logError("verifyMail", "Error", e)
            // If execute throws, mail_verified is left as it was and the work is retried.
            return Result.retry()
        }
    }

    companion object {
        fun enqueueVerifyMail() {
            AppLog.log("verifyMail", "enqueuing a verifyMail work")
            val workManager = WorkManager.getInstance()
            workManager.cancelAllWorkByTag("verifyMail")
            workManager.enqueue(VerifyMailWorker.buildWorkRequest())
        }

        /**
         * The CONNECTED constraint holds the work until a network is available. The
         * loading_work_tag tag groups it with other work carrying that tag.
         */
        fun buildWorkRequest(): OneTimeWorkRequest = OneTimeWorkRequest.Builder(VerifyMailWorker::class.java)
                .addTag("verifyMail")
                .addTag("loading_work_tag")
                .setConstraints(Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .build()
    }
}

/*
 * Sends the messaging token stored in userDetails to the server as background work that waits for
 * a network connection. Only an HTTP 200 reply sets server_knows_ab_test; the Result is chosen
 * from the status code, and any thrown error is logged and retried.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.ui.LogBuffer
import java.net.HttpURLConnection

class RegisterMessagingTokenWorker(context : Context, params: WorkerParameters): Worker(context,params) {

    override fun doWork(): Result {
        try {
            LogBuffer.writer.log("register-messaging", "registering messaging token")
            val app = applicationContext as MainApplication
            val response = app.datingService.updateMessagingToken(
                    app.userDetails.getString("messaging_token")!!, true).execute()
            if (response.code() == HttpURLConnection.HTTP_OK) {
                app.userDetails.putBoolean("server_knows_ab_test", true)
            }
            return DatingService.resultForStatus(response.code())
        } catch (t: Throwable) {
            LogBuffer.writer.logException(t)
            LogBuffer.writer.logError("login", "Error", t)
            return Result.retry()
        }
    }

    companion object {

        fun enqueue() {
            LogBuffer.writer.log("register-messaging", "enqueuing a register messaging token work")
            WorkManager.getInstance().enqueue(buildRequest())
        }

        /**
         * Carries no input data, since doWork reads everything from userDetails; the
         * loading_work_tag tag is shared with the other workers' requests.
         */
        fun buildRequest(): OneTimeWorkRequest =
                OneTimeWorkRequest.Builder(RegisterMessagingTokenWorker::class.java)
                        .addTag("register-messaging")
                        .addTag("loading_work_tag")
                        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .build()
    }
}

/*
 * Sends one outgoing chat message to the service from a WorkManager job that waits for a network
 * connection. queueMessage first stores the message as a SENDING row and enqueues work holding
 * just that row id. doWork reloads the row, attaches a photo part when a photoUri is set, and
 * posts the message. On HTTP 200 the local row is replaced by the server's copy. A 500 or a thrown
 * error retries with the row kept, while any other code deletes the pending row and fails.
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
import app.ui.Message
import app.ui.PhotoRequests
import java.net.HttpURLConnection
import java.util.Date

class SendMessageWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object {
        private const val TAG = "send_message"

        fun enqueue(messageId: Long) {
            LogBuffer.log(TAG, "enqueuing a send message work")

            val workRequest =
                OneTimeWorkRequestBuilder<SendMessageWorker>()
                    .addTag(TAG)
                    .addTag(LOADING_WORK_TAG)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setInputData(Data.Builder().putLong("message_id", messageId).build())
                    .build()

            WorkManager.getInstance().enqueue(workRequest)
        }

        /**
         * Stores the message as SENDING and queues the work for its row, which is all the work
         * receives. Blocks on the DAO, so it runs in the background.
         */
        fun queueMessage(dao: GuideDao, matchId: String, text: String, photoUri: String?) {
            val messageId = dao.insertMessage(
                Message(
                    id = null,
                    matchId = matchId,
                    message = text,
                    date = Date(),
                    sending = true,
                    photoUri = photoUri,
                    deliveryState = MessageDeliveryState.SENDING.ordinal
                )
            )
            enqueue(messageId)
        }

    }

    override fun doWork(): Result {
        return try {

            // The id defaults to -1 when the input lacks one; if no row is found for the id, the
            // else branch below fails the work.
            val messageId = inputData.getLong("message_id", -1)

            val app = applicationContext as MainApplication
            val dataStore = app.guideDao

            val message = dataStore.findMessage(messageId)

            if (message != null) {
                val datingService = app.datingService

                // execute blocks until the response arrives, which runs on the worker's background
                // thread.
                val messageResponse = datingService.messageMatch(
                    matchId = message.matchId,
                    message = message.message ?: "",
                    messagePart = message.photoUri?.let {
                        // A photo that can no longer be read can't be sent: like a refused message,
                        // the pending one is dropped with no retry.
                        PhotoRequests.createPhotoPart(applicationContext, it)
                            ?: return Result.failure().also { dataStore.deleteMessage(message) }
                    }
                ).execute()

                LogBuffer.log(TAG, "deleting message ${message.id}")

                // Only exactly 200 counts as sent; another 2xx such as 201 falls to the last
                // branch and deletes the row.
                if (messageResponse.code() == HttpURLConnection.HTTP_OK) {

                    applicationContext.logEvent("sent_message")

                    val fullMessage = messageResponse.body()!!

                    dataStore.deleteMessage(message)
                    // The pending row is deleted and the server's copy is inserted in its place,
                    // converted with ExecutionOrder.OUT_OF_ORDER.
                    dataStore.insertMessage(fullMessage.toMessage(ExecutionOrder.OUT_OF_ORDER))

                    Result.success()
                } else if (messageResponse.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    Result.retry()
                } else {
                    dataStore.deleteMessage(message)
                    Result.failure()
                }
            } else {
                // With no stored row there is nothing to send, so the work fails instead of
                // retrying.
                Result.failure()
            }
        } catch (t: Throwable) {
            LogBuffer.logException(t)
            LogBuffer.logError(TAG, "Error", t)
            Result.retry()
        }
    }


}

/*
 * Fetches new messages in a WorkManager job and stores them together with the matches they carry,
 * using its own first-load flag. doWork reads that flag and the last stored message, calls the
 * service and passes the list to saveMessages before clearing the flag. saveMessages first routes
 * each message's match through LoadMatchesWorker.saveMatches and then stores the messages.
 * Notifications are shown only after the first load.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.ui.LogBuffer

class LoadMessagesWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        fun saveMessages(
            mainApplication: MainApplication,
            messagesResponse: List<MessageResponse>,
            fetchType: ExecutionOrder = ExecutionOrder.IN_ORDER,
            firstLoad: Boolean = false
        ) {
            val dataStore = mainApplication.guideDao
            // The matches of the messages are saved before the messages themselves
            val matches = messagesResponse.map { it.match }
            // Passing this worker's firstLoad means matches that arrive with messages follow the
            // messages flag, not matches_first_load: on the first messages load they are stored as
            // opened and not announced.
            LoadMatchesWorker.saveMatches(mainApplication, matches, fetchType, firstLoad)

            dataStore.updateMessages(
                messagesResponse.map {
                    // Messages get no read state here; only fetchType is passed to the conversion.
                    it.toMessage(fetchType)
                }
            ) {
                // Stored messages are announced only after the first load
                if (!firstLoad) {
                    it.showNotification(mainApplication)
                }
            }
        }

        fun buildRequest(): OneTimeWorkRequest {
            return OneTimeWorkRequest.Builder(LoadMessagesWorker::class.java)
                .addTag("messages")
                .addTag("loading_work_tag")
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
        }
    }

    override fun doWork(): Result {
        return try {
            val mainApplication = applicationContext as LocalDatingApplication
            val prefs = mainApplication.preferences
            val firstLoad = prefs.getBoolean("messages_first_load", true)
            val lastMessage = mainApplication.guideDao.getMessage()
            // With no stored message the cursor is null; otherwise the message id is sent in its
            // string form.
            val call = mainApplication.datingService.messages(lastMessage?.id?.toString())
            val response = call.execute()
            if (response.isSuccessful) {
                val messages = response.body()!!
                LogBuffer.log("messages", "messages $messages")
                saveMessages(
                    mainApplication,
                    messages,
                    ExecutionOrder.IN_ORDER,
                    firstLoad
                )
                // Cleared once the first load is stored, so a retry after a failed one is still a
                // first load.
                prefs.edit().putBoolean("messages_first_load", false).apply()
            }

            DatingService.toResult(response.errorBody())
        } catch (throwable: Throwable) {
            LogBuffer.logException(throwable)
            LogBuffer.logError("login", "Error", throwable)
            // Any exception, including an empty body failing the !! above, ends in a retry with
            // messages_first_load still set.
            Result.retry()
        }
    }
}

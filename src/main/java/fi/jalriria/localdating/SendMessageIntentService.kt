/*
 * Handles an inline reply typed into a message notification. createIntent builds the service
 * intent carrying the match id and the notification id. onHandleIntent runs off the main thread,
 * as IntentService does, and reads the RemoteInput text stored under "reply_text". A non-empty
 * reply is stored and queued through SendMessageWorker.queueMessage, and then the notification is
 * cancelled. An empty reply or a missing remote input is only logged.
 */
package fi.jalriria.localdating

import android.app.IntentService
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import app.ui.LogBuffer

class SendMessageIntentService : IntentService("send_message_intent_service") {

    companion object {

        fun createIntent(context: Context, matchId: String, notificationId: Int): Intent {
            val intent = Intent(context, SendMessageIntentService::class.java)
            intent.putExtra("match_id", matchId)
            intent.putExtra("notification_id", notificationId);
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }


    }

    override fun onHandleIntent(intent: Intent?) {

        val dataStore = (applicationContext as MainApplication).guideDao

        val remoteInput = RemoteInput.getResultsFromIntent(intent)
        if (remoteInput != null) {
            val matchId = intent?.getStringExtra("match_id")!!
            val notificationId = intent.getIntExtra("notification_id", -1)

            // A null reply becomes the empty string, so it falls into the empty-message branch
            // below.
            val message = remoteInput.getCharSequence("reply_text")?.toString() ?: ""

            if (message.isNotEmpty()) {
                LogBuffer.log("LocalDating", "messaging $matchId with message $message")

                SendMessageWorker.queueMessage(dataStore, matchId, message, null)

                NotificationManagerCompat.from(this).cancel(notificationId)
            } else {
                LogBuffer.log("LocalDating", "empty message..")
            }
        } else {
            LogBuffer.log("LocalDating", "no remote input")
        }
    }
}

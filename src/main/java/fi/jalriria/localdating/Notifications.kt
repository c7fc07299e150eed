package fi.jalriria.localdating

import android.app.PendingIntent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import app.ui.Match
import app.ui.Message

/**
 * A match's notifications, its match and its messages, share one id, so the newest replaces the
 * one shown and a reply can dismiss it.
 */
private fun notificationId(matchId: String): Int = matchId.hashCode()

/**
 * Announces a new match: the remote-config title with the match's name, and the message for the
 * cause that made the match (e.g. boost_match_notification_message for BOOST). A tap opens the
 * conversation.
 */
fun Match.showNotification(app: MainApplication) {
    val title = app.getRemoteString("match_notification_title").format(name)
    val causeKey = OfferCause.values()[cause].name.lowercase()
    val text = app.getRemoteString("${causeKey}_match_notification_message").format(name)

    val notification = app.buildNotification(title, text, app.createNotificationPendingIntent(id)).build()
    NotificationManagerCompat.from(app).notify(notificationId(id), notification)
}

/**
 * Announces a received message (own messages are not announced): the remote-config title with
 * the match's name, the text, or the photo message for a photo. A tap opens the conversation, and
 * the reply action sends the typed text through SendMessageIntentService. Blocks on the DAO, so
 * it runs off the main thread, as the workers call it.
 */
fun Message.showNotification(app: MainApplication) {
    if (deliveryState != MessageDeliveryState.NOT_SEEN.ordinal) {
        return
    }
    val matchName = app.guideDao.findMatch(matchId)?.name ?: ""
    val title = app.getRemoteString("message_notification_title").format(matchName)
    val text = if (photoUri != null) {
        app.getRemoteString("photo_notification_message").format(matchName)
    } else {
        app.getRemoteString("message_notification_message").format(message ?: "")
    }

    val notificationId = notificationId(matchId)
    // The reply's PendingIntent must be mutable, so the system can add the typed text to it.
    val replyIntent = PendingIntent.getService(
        app, notificationId, SendMessageIntentService.createIntent(app, matchId, notificationId),
        PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
    )
    val remoteInput = RemoteInput.Builder("reply_text")
        .setLabel(app.getString(R.string.social_reply_hint))
        .build()
    val replyAction = NotificationCompat.Action.Builder(
        R.mipmap.ic_launcher, app.getString(R.string.social_reply), replyIntent
    )
        .addRemoteInput(remoteInput)
        .build()

    val notification = app.buildNotification(title, text, app.createNotificationPendingIntent(matchId))
        .addAction(replyAction)
        .build()
    NotificationManagerCompat.from(app).notify(notificationId, notification)
}

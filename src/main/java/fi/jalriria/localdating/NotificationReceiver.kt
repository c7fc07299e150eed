package fi.jalriria.localdating

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

/**
 * Receives the alarm that MainApplication schedules at start and shows its titleExtra and
 * textExtra as a notification that opens the app.
 */
class NotificationReceiver : BroadcastReceiver() {

    companion object {
        /**
         * One id for every scheduled notification, so a later alarm replaces the shown one.
         */
        private const val NOTIFICATION_ID = 1
    }

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as MainApplication
        val title = intent.getStringExtra("titleExtra") ?: ""
        val text = intent.getStringExtra("textExtra") ?: ""

        val notification = app.buildNotification(title, text, app.createMainPendingIntent()).build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }
}

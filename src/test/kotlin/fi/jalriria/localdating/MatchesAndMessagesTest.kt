/*
 * Exercises matches, conversations and their notifications end to end against the stub server.
 * matched() makes two server users like each other and returns their match id. Tests then run
 * LoadMatchesWorker or LoadMessagesWorker and watch the Room rows through db(), the shadow
 * NotificationManager and the fragments MainActivity resumes. A first load must store what it
 * finds without announcing it, so several tests wait for that load before adding the item they
 * expect to be notified.
 */
package fi.jalriria.localdating

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import nl.dionsegijn.konfetti.KonfettiView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.FutureTask
import kotlin.concurrent.thread
import javax.imageio.ImageIO

/** Matches, conversations and notifications. */
@RunWith(RobolectricTestRunner::class)
class MatchesAndMessagesTest : AppTestSupport() {

    /**
     * Reads every notification posted so far through the shadow manager, not only the active ones.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Returns null when the extra is missing, so comparisons fail instead of throwing.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

    /**
     * Looks the fragment up by tag and counts it only once it has reached the resumed state.
     */
    private fun MainActivity.resumed(tag: String) = supportFragmentManager.findFragmentByTag(tag)?.isResumed == true

    /** [uid] (a man looking for women) and [her] like each other on the server; returns their match's id. */
    private fun matched(uid: String, her: String, name: String): String {
        val me = serverUser(uid, "Me", 0, 1)
        val other = serverUser(her, name, 1, 0)
        // The first like only records interest. The second like creates the match, and respond()
        // returns it as its second value.
        server.state.respond(other, me.id, "like")
        return server.state.respond(me, other.id, "like").second!!.id
    }

    /** Room refuses the main thread: [query] runs on another one. */
    private fun <T> db(query: (GuideDao) -> T): T = FutureTask { query(app.guideDao) }.also { thread { it.run() } }.get()

    /** The server's messages of [matchId]. */
    private fun serverMessages(matchId: String) = synchronized(server.state) { server.state.messages.filter { it.matchId == matchId } }

    @Test
    fun aFirstLoadIsSilentThenANewMatchShowsItsScreenNotificationAndBadgeAndTheListOpensIt() {
        val olga = matched("m1", "olga", "Olga")
        val activity = startOnMainScreen("m1")
        // The first load stores the match as opened: no match screen, no notification.
        waitUntil("the first load") { db { it.findMatch(olga)?.status } == MessageReadState.OPENED.ordinal }

        val anna = matched("m1", "anna", "Anna")
        // Enqueued directly, so the second match arrives through an ordinary load after the first.
        WorkManager.getInstance(app).enqueue(LoadMatchesWorker.buildRequest())
        waitUntil("the match screen") { activity.resumed("match_fragment_$anna") }
        assertTrue(activity.findViewById<KonfettiView>(R.id.konfetti).isActive())
        waitUntil("the notification") { notifications.isNotEmpty() }
        val notification = notifications.single()
        assertEquals("You matched with Anna", notification.text(Notification.EXTRA_TITLE))
        assertEquals("Anna Likes You Back!", notification.text(Notification.EXTRA_TEXT))
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId))
        // No match screen was opened for the match from the first load.
        assertNull(activity.supportFragmentManager.findFragmentByTag("match_fragment_$olga"))
        // Once shown, the match moves to SEEN, which still counts toward the badge until the
        // conversation is opened.
        waitUntil("the match seen") { db { it.findMatch(anna)?.status } == MessageReadState.SEEN.ordinal }

        // The badge counts the match not opened yet; the toolbar button opens the list, newest first.
        val badge = { activity.findViewById<TextView>(R.id.badge) }
        waitUntil("the badge") { badge().visibility == View.VISIBLE && badge().text == "1" }
        (badge().parent as View).performClick()
        waitUntil("the matches list") { activity.resumed("matches_fragment") }
        val list = activity.findViewById<RecyclerView>(R.id.matches_list)
        waitUntil("both matches listed") { list.childCount == 2 }
        assertEquals("Anna", list.getChildAt(0).findViewById<TextView>(R.id.match_name).text)
        list.getChildAt(0).performClick()
        waitUntil("the conversation") { activity.resumed("CONVERSATION_$anna") }
        assertEquals("Anna", activity.findViewById<TextView>(R.id.conversation_name).text)
        // Opening the conversation moves the match past SEEN, and the badge hides at a count of
        // zero.
        waitUntil("the badge cleared") { badge().visibility == View.GONE }
    }

    @Test
    fun aFirstLoadThatFailsIsStillSilentWhenItRunsAgain() {
        val olga = matched("m5", "olga5", "Olga")
        // The message exists before login, so the first messages load will find it.
        synchronized(server.state) { server.state.sendMessage(server.state.profileByUid("olga5")!!, server.state.matchById(olga)!!, "Hi", null) }
        // The test starts on the location screen, and only pulls load the matches and messages
        // here.
        val activity = startOnLocationScreen("m5")
        val workManager = WorkManager.getInstance(app)
        fun loads(tag: String) = workManager.getWorkInfosByTag(tag).get()
        waitUntil("the login's work done") { loads("loading_work_tag").all { it.state.isFinished } }

        // The connection drops as the user pulls: the first loads fail.
        val port = server.port
        // The port is kept so a new server can take its place at the same address.
        server.stop()
        pull(activity)
        waitUntil("the failed loads") {
            // An ENQUEUED work with at least one attempt has failed once and is waiting for its
            // retry.
            listOf("matches", "messages").all { tag -> loads(tag).any { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0 } }
        }

        // Back online, the next pull stores the old match and message without announcing them.
        server = StubServer.start(port, server.state)
        pull(activity)
        waitUntil("the loads done") { listOf("matches", "messages").all { tag -> loads(tag).any { it.state == WorkInfo.State.SUCCEEDED } } }
        assertEquals(MessageReadState.OPENED.ordinal, db { it.findMatch(olga)?.status })
        assertEquals("Hi", db { it.getMessage()?.message })
        // The failed attempt did not end the first load, so its items are still stored silently.
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun aTypedMessageAndAPhotoReachTheServerAndAreStoredAsItsCopies() {
        val bea = matched("m2", "bea", "Bea")
        val activity = startOnMainScreen("m2")
        waitUntil("the match") { db { it.findMatch(bea) } != null }
        activity.openConversation(bea)
        waitUntil("the conversation") { activity.resumed("CONVERSATION_$bea") }
        activity.findViewById<EditText>(R.id.message_input).setText("Hello Bea")
        activity.findViewById<Button>(R.id.send_button).performClick()
        // The text goes first and is checked alone, so the two server messages below come in a
        // known order.
        waitUntil("the text on the server") { serverMessages(bea).size == 1 }

        // A picked photo goes through the image composer as the message's photo part.
        activity.findViewById<EditText>(R.id.message_input).setText("Look")
        activity.findViewById<Button>(R.id.attach_button).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        val picture = File(app.cacheDir, "sent.png").also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }
        // Answering the picker opens the image composer, which keeps the text already typed.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        waitUntil("the composer") { activity.resumed("image_composer_tag") }
        assertEquals("Look", activity.findViewById<EditText>(R.id.composer_text).text.toString())
        activity.findViewById<Button>(R.id.composer_send_button).performClick()
        waitUntil("the photo on the server") { serverMessages(bea).size == 2 }

        // Destructuring takes the two messages in server order: the text, then the photo.
        val (text, photo) = serverMessages(bea)
        assertEquals("Hello Bea", text.text)
        assertNull(text.photoId)
        assertEquals("Look", photo.text)
        assertNotNull(server.state.photo(photo.photoId!!))
        // Each SENDING row was replaced by the server's copy, shown once in the conversation.
        waitUntil("the server's copies") {
            // The SENT state is read under the server's message ids, which the stored copies must
            // carry.
            listOf(text.id, photo.id).all { id -> db { it.findMessage(id)?.deliveryState } == MessageDeliveryState.SENT.ordinal }
        }
        waitUntil("the conversation") { activity.resumed("CONVERSATION_$bea") }
        val messages = activity.findViewById<RecyclerView>(R.id.messages_list)
        // Exactly two items show that the server copies replaced the SENDING rows and were not
        // added beside them.
        waitUntil("two messages shown") { messages.adapter!!.itemCount == 2 }
        // The stored photo URI holds the server's photo id.
        assertEquals(photo.photoId, db { it.findMessage(photo.id)!!.photoUri })
    }

    @Test
    fun aReceivedMessageIsNotifiedAndItsNotificationOpensTheChatAndSendsAReply() {
        val cara = matched("m3", "cara", "Cara")
        val activity = startOnMainScreen("m3")
        // Until this flag is false, a new message would be stored silently as part of the first
        // load.
        waitUntil("the first messages load") { !app.preferences.getBoolean("messages_first_load", true) }
        synchronized(server.state) { server.state.sendMessage(server.state.profileByUid("cara")!!, server.state.matchById(cara)!!, "Hi there", null) }
        WorkManager.getInstance(app).enqueue(LoadMessagesWorker.buildRequest())
        waitUntil("the notification") { notifications.isNotEmpty() }
        val notification = notifications.single()
        assertEquals("Cara", notification.text(Notification.EXTRA_TITLE))
        assertEquals("Hi there", notification.text(Notification.EXTRA_TEXT))

        // A reply typed into the notification reaches SendMessageIntentService, which stores and sends it.
        val action = notification.actions.single()
        val reply = Intent()
        // Fills the reply intent the way the system does when text is typed under the
        // notification's single action.
        RemoteInput.addResultsToIntent(action.remoteInputs, reply, Bundle().apply { putCharSequence("reply_text", "Hello Cara") })
        action.actionIntent.send(app, 0, reply)
        // Robolectric only records the started service, so the test builds it from that intent and
        // runs one command.
        Robolectric.buildService(SendMessageIntentService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitUntil("the reply on the server") { serverMessages(cara).any { it.text == "Hello Cara" } }
        // The reply is the newest message on the server, so its id is the one whose stored copy
        // must turn SENT.
        val sent = serverMessages(cara).last()
        waitUntil("the reply's server copy") { db { it.findMessage(sent.id)?.deliveryState } == MessageDeliveryState.SENT.ordinal }
        waitUntil("the notification dismissed") { notifications.isEmpty() }

        // A tap on the notification opens the conversation through MainActivity's match action.
        mainController.newIntent(shadowOf(notification.contentIntent).savedIntent)
        waitUntil("the conversation") { activity.resumed("CONVERSATION_$cara") }
        val messages = activity.findViewById<RecyclerView>(R.id.messages_list)
        waitUntil("both messages shown") { messages.childCount == 2 }
        // The received message comes first, above the reply.
        assertEquals("Hi there", messages.getChildAt(0).findViewById<TextView>(R.id.message_text).text.toString())
    }

    @Test
    fun theInstallsMessagingTokenIsRegisteredAndTheScheduledAlarmNotifies() {
        startOnMainScreen("m4")
        // The token that the app stored when it started reaches the server at login.
        val token = app.userDetails.getString("messaging_token")!!
        // The server only knows the token after login, and the stored value must match it.
        waitUntil("the token on the server") { server.state.profileByUid("m4")!!.messagingToken == token }
        waitUntil("the flag") { app.userDetails.getBoolean("server_knows_ab_test") }

        // Fires the PendingIntent of the next scheduled alarm directly, without advancing the
        // clock.
        shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!.operation!!.send()
        waitUntil("the alarm's notification") { notifications.any { it.text(Notification.EXTRA_TITLE) == "Dynamic Title" } }
    }
}

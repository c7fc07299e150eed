/*
 * Drives MainActivity against the class's stub server under Robolectric: each test edits server
 * state under its lock, then runs or awaits the app's WorkManager workers and checks the
 * fragments, Room rows and server records they lead to. waitUntil keeps the main looper turning
 * while workers run on their own threads, and Room is read through offMain because it refuses the
 * main thread. Order matters: counts are compared only after startLoadsDone, so a late load cannot
 * overwrite what a tap has just stored.
 */
package fi.jalriria.localdating

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.billing.ResultEvent
import app.ui.LikersFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.ItemIds
import java.io.ByteArrayOutputStream
import java.util.Date
import kotlin.concurrent.thread

/** Likers, boost, viewers, items and the main screen's item actions. */
@RunWith(RobolectricTestRunner::class)
class LikersBoostTest : AppTestSupport() {

    /**
     * Looked up on each access rather than stored, so it is the instance of the current test's
     * app, which each test initializes anew once teardown has cleared WorkManager's statics.
     */
    private val workManager get() = WorkManager.getInstance(app)

    /**
     * Enqueues all requests together and waits until each one reaches a finished state (succeeded,
     * failed or cancelled), so a failing worker also ends the wait; callers check the outcome
     * themselves.
     */
    private fun runWork(vararg requests: OneTimeWorkRequest) {
        workManager.enqueue(requests.toList())
        waitUntil("the work") { requests.all { workManager.getWorkInfoById(it.id).get().state.isFinished } }
    }

    /** The last finished work of [worker] (enqueued by its own companion). */
    private fun finishedWork(worker: Class<*>): WorkInfo {
        var info: WorkInfo? = null
        // Waits until some work tagged with the worker's class name has finished and takes the
        // last such entry in the returned list.
        waitUntil("${worker.simpleName} to finish") {
            info = workManager.getWorkInfosByTag(worker.name).get().lastOrNull { it.state.isFinished }
            info != null
        }
        return info!!
    }

    /** Whether a work of [worker] has succeeded. */
    private fun succeeded(worker: Class<*>) = workManager.getWorkInfosByTag(worker.name).get().any { it.state == WorkInfo.State.SUCCEEDED }

    /**
     * Waits for the loads that the start queued (twice: at login and after the location update),
     * so that none stores item counts fetched before a tap spends an item.
     */
    private fun startLoadsDone() = waitUntil("the start's loads") {
        // all on an empty list is true, so when no loading work has been enqueued the wait ends at
        // once.
        workManager.getWorkInfosByTag("loading_work_tag").get().all { it.state.isFinished }
    }

    /** Room refuses the main thread: [block] runs on another one. */
    private fun <T> offMain(block: () -> T): T {
        var result: T? = null
        // join makes the call synchronous, so result is set before it is returned; the cast is
        // unchecked because T is erased.
        thread { result = block() }.join()
        @Suppress("UNCHECKED_CAST") return result as T
    }

    /**
     * Hands the likers intent to the running activity through onNewIntent, as when the activity is
     * reused rather than recreated.
     */
    private fun showLikers(activity: MainActivity) =
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, MainActivity.createLikersIntent(app))

    @Test
    fun likerShowsInTheGridForPremiumAndLikingMakesAMatch() {
        // Gender 1 looking for 0 matches the defaults of startOnMainScreen's user (gender 0
        // looking for 1).
        val anna = serverUser("anna", "Anna", gender = 1, matchGender = 0)
        val activity = startOnMainScreen()
        val me = server.state.profileByUid("me")!!
        // An 8x8 PNG gives the liker a photo, so the cell's image can later be seen to load as a
        // BitmapDrawable.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Server threads read profiles concurrently, so changes to them are made under the state's
        // lock.
        synchronized(server.state) { anna.photos = listOf(server.state.storePhoto("image/png", png.toByteArray()).id) }
        // The like from the other user to me makes her one of my likers on the server.
        server.state.respond(anna, me.id, "like")
        val results = mutableListOf<ResultEvent>()
        app.resultEvents.observe(activity) { results.add(it) }

        // Without premium the likers action starts the premium purchase (the stand-in cancels it).
        showLikers(activity)
        // Without premium the likers screen must not open; the purchase's result event is awaited
        // instead.
        waitUntil("the premium purchase flow") { results.any { it.requestCode == 27390 } }
        assertNull(activity.supportFragmentManager.findFragmentByTag("likers_fragment"))

        // The server's subscription reaches the app through LoadItemsWorker; the likers load.
        synchronized(server.state) { me.subscriptionExpiry = Date(System.currentTimeMillis() + 86_400_000) }
        runWork(LoadLikersWorker.buildWorkRequest(), LoadItemsWorker.buildWorkRequest())
        assertTrue(app.isPremium)
        showLikers(activity)
        waitUntil("the likers grid") {
            activity.supportFragmentManager.findFragmentByTag("likers_fragment")?.view
                ?.findViewById<RecyclerView>(R.id.likers_recycler_view)?.childCount == 1
        }
        val fragment = activity.supportFragmentManager.findFragmentByTag("likers_fragment") as LikersFragment
        val cell = fragment.requireView().findViewById<RecyclerView>(R.id.likers_recycler_view).getChildAt(0)
        assertEquals("Anna", cell.findViewById<TextView>(R.id.liker_name).text.toString())
        assertEquals("1", cell.findViewById<TextView>(R.id.likesCount).text.toString())
        assertTrue(cell.findViewById<TextView>(R.id.timeDescription).text.isNotEmpty())
        waitUntil("the liker's photo") { cell.findViewById<ImageView>(R.id.more_image).drawable is BitmapDrawable }

        // A tap opens the liker's profile; back returns to the grid.
        cell.performClick()
        waitUntil("the liker's profile") {
            (activity.supportFragmentManager.findFragmentByTag("profile-tag")?.view
                ?.findViewById<TextView>(R.id.profile_name)?.text ?: "").startsWith("Anna")
        }
        activity.onBackPressed()
        waitUntil("the grid again") { fragment.isResumed }

        // Liking a liker back records a match on the server; in Room the liker row goes and the
        // match is stored, both read off the main thread.
        cell.findViewById<View>(R.id.like_button).performClick()
        waitUntil("the match and the liker gone") {
            offMain { app.guideDao.findLiker(anna.id) == null && app.guideDao.getMatch()?.name == "Anna" }
        }
        assertTrue(synchronized(server.state) { server.state.matches.any { anna.id in it.profileIds && me.id in it.profileIds } })
        // The match screen shows over the grid; back returns to the grid without the liker.
        waitUntil("the match screen") { activity.supportFragmentManager.fragments.any { it.tag?.startsWith("match_fragment_") == true } }
        activity.onBackPressed()
        // no_likers_title shows only once the grid has no rows left.
        waitUntil("the empty grid") { fragment.view?.findViewById<View>(R.id.no_likers_title)?.visibility == View.VISIBLE }
    }

    @Test
    fun aSecondTapOnARowThatIsLeavingAnswersNoOne() {
        // Two likers, so that after one row leaves, the other row takes adapter position 0.
        val likers = listOf(serverUser("ada", "Ada", 1, 0), serverUser("bo", "Bo", 1, 0))
        val activity = startOnMainScreen("taps")
        val me = server.state.profileByUid("taps")!!
        likers.forEach { server.state.respond(it, me.id, "like") }
        synchronized(server.state) { me.subscriptionExpiry = Date(System.currentTimeMillis() + 86_400_000) }
        runWork(LoadLikersWorker.buildWorkRequest(), LoadItemsWorker.buildWorkRequest())
        showLikers(activity)
        waitUntil("the likers grid") {
            activity.supportFragmentManager.findFragmentByTag("likers_fragment")?.view
                ?.findViewById<RecyclerView>(R.id.likers_recycler_view)?.childCount == 2
        }
        val grid = activity.supportFragmentManager.findFragmentByTag("likers_fragment")!!.requireView().findViewById<RecyclerView>(R.id.likers_recycler_view)
        val row = grid.getChildAt(0)
        // Row order is not fixed, so the liker shown in the first row is found by the name it
        // displays.
        val noped = likers.first { it.name == row.findViewById<TextView>(R.id.liker_name).text.toString() }
        val other = likers.first { it != noped }

        // A background task that throws takes the app down.
        val crashes = mutableListOf<Throwable>()
        val crashHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions on background threads are collected instead of ending the test run; the
        // previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes.add(e) } }
        try {
            row.findViewById<View>(R.id.nope_button).performClick()
            // The row leaves the list, and the user taps like on it as it goes.
            waitUntil("the row leaving") { grid.adapter!!.itemCount == 1 }
            row.findViewById<View>(R.id.like_button).performClick()
            waitUntil("the nope on the server") { synchronized(server.state) { server.state.answers.any { it.from == me.id && it.choice == "nope" } } }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(crashHandler)
        }
        assertEquals(emptyList<Throwable>(), synchronized(crashes) { crashes.toList() })
        // Only the nope reached the server: the like on the leaving row sent nothing.
        assertEquals(listOf(noped.id), synchronized(server.state) { server.state.answers.filter { it.from == me.id }.map { it.to } })
        // Had the late tap been resolved by adapter position, it would have answered the other
        // liker, who now sits at position 0; that liker's answer stays NONE.
        assertEquals(SwipeChoice.NONE.ordinal, offMain { app.guideDao.findLiker(other.id)!!.answer })
    }

    /** The item action [id] (match, views, extra or gift) on the main screen. */
    private fun action(main: MainActivity, id: Int): View = mainView(main).findViewById(id)

    @Test
    fun boostTapWithAStaleCountIsRefusedWith402AndStartsWithOneLeft() {
        val me = serverUser("me", "Me", 0, 1)
        // The user starts with one boost, which the login load stores in Room.
        synchronized(server.state) { me.items[ItemIds.BOOST] = 1 }
        val activity = startOnMainScreen()
        val results = mutableListOf<ResultEvent>()
        app.resultEvents.observe(activity) { results.add(it) }
        waitUntil("the boost stored at login") { offMain { app.hasItem(ItemIds.BOOST) } }
        startLoadsDone()

        // The boost was spent elsewhere: the server refuses, and the boost purchase is started.
        synchronized(server.state) { me.items[ItemIds.BOOST] = 0 }
        action(activity, R.id.extra).performClick()
        val refused = finishedWork(StartBoostWorker::class.java)
        assertEquals(WorkInfo.State.FAILED, refused.state)
        // The refusal's HTTP status is in the worker's output under request_response_code; 0 is
        // what the read gives when the key is absent.
        assertEquals(402, refused.outputData.getInt("request_response_code", 0))
        // fallbackSku set to the boost sku shows that the failed boost started the boost purchase.
        assertEquals(app.boostSku, app.fallbackSku)
        assertEquals(-1, app.userDetails.getBoostProgress())

        synchronized(server.state) {
            me.items[ItemIds.BOOST] = 1
            me.viewers = 7
            me.subscriptionExpiry = Date(System.currentTimeMillis() + 86_400_000)
        }
        action(activity, R.id.extra).performClick()
        // The worker stores the boost, then the items: its end is awaited.
        waitUntil("the boost") { succeeded(StartBoostWorker::class.java) }
        // A running boost reports its progress within 0..100, where the refused attempt left -1.
        assertTrue(app.userDetails.getBoostProgress() in 0..100)
        // uses holds the remaining count: the one boost on the server is spent, so 0 remains.
        assertEquals(0, offMain { app.guideDao.findItem(ItemIds.BOOST)!!.uses })

        // UpdateBoostWorker keeps the running boost; the viewers count and the items are stored.
        runWork(UpdateBoostWorker.buildWorkRequest(), UpdateViewersWorker.buildRequest(), LoadItemsWorker.buildWorkRequest())
        assertTrue(app.userDetails.isBoostActive())
        assertEquals(7, app.userDetails.getViewers())
        // With the boost spent, hasItem reports no boost left.
        assertFalse(offMain { app.hasItem(ItemIds.BOOST) })

        // The likers screen glows while boosted; its boost button starts the boost purchase.
        showLikers(activity)
        waitUntil("the glow") {
            activity.supportFragmentManager.findFragmentByTag("likers_fragment")?.view
                ?.findViewById<View>(R.id.boost_btn_glow)?.visibility == View.VISIBLE
        }
        // The boost button on the likers screen starts the boost purchase, whose result event is
        // then awaited.
        activity.supportFragmentManager.findFragmentByTag("likers_fragment")!!.requireView().findViewById<View>(R.id.boost_btn).performClick()
        waitUntil("the boost purchase flow") { results.any { it.requestCode == 17391 } }
    }

    @Test
    fun itemActionsShowTheStoredCountsAndUseTheItems() {
        serverUser("cora", "Cora", gender = 1, matchGender = 0)
        serverUser("dina", "Dina", gender = 1, matchGender = 0)
        val me = serverUser("spender", "Spender", 0, 1)
        // Two super likes, one boost and one message, so each action starts with a different
        // count.
        synchronized(server.state) {
            me.items[ItemIds.SUPER_LIKE] = 2
            me.items[ItemIds.BOOST] = 1
            me.items[ItemIds.MESSAGE] = 1
        }
        val main = startOnMainScreen("spender", "Spender")
        fun badge(id: Int) = action(main, id).findViewById<TextView>(R.id.actions_left)
        fun star(id: Int) = action(main, id).findViewById<ImageView>(R.id.premium_aciton_indicator)
        // match, views, extra and gift correspond to the message, super like, boost and gift
        // items, in this order for the lists below.
        val actions = listOf(R.id.match, R.id.views, R.id.extra, R.id.gift)

        // The stored counts, one more for each action whose guide is unseen (all but boost).
        waitUntil("the counts") { badge(R.id.views).text.toString() == "3" }
        startLoadsDone()
        // Each unseen guide adds one: message 1+1=2, super like 2+1=3, boost 1 with no extra, gift
        // 0+1=1.
        assertEquals(listOf("2", "3", "1", "1"), actions.map { badge(it).text.toString() })
        // While every action shows a count, none shows its star.
        assertEquals(listOf(View.GONE), actions.map { star(it).visibility }.distinct())
        // Hiding the guide takes the extra ones away: no gift is left, so its star shows.
        main.findViewById<CheckBox>(R.id.hide_pending_matches).performClick()
        waitUntil("the gift's star") { star(R.id.gift).visibility == View.VISIBLE }
        assertEquals(View.GONE, badge(R.id.gift).visibility)
        // Without the extras the counts are 1, 2 and 1; the gift's 0 hides its badge.
        assertEquals(listOf("1", "2", "1"), actions.take(3).map { badge(it).text.toString() })

        val card = mainView(main).findViewById<TextView>(R.id.main_card_name)
        // serverUser's birth date, 30 years and a day back, makes every offer read as "name, 30"
        // on the card.
        fun topOffer() = synchronized(server.state) { server.state.profiles.values.first { card.text.toString() == "${it.name}, 30" } }
        waitUntil("an offer") { card.text.endsWith(", 30") }
        val superLiked = topOffer()
        action(main, R.id.views).performClick()
        // The super like tap answers the offer shown on the card at that moment.
        waitUntil("the super like") { synchronized(server.state) { server.state.answers.any { it.to == superLiked.id && it.choice == "super_like" } } }

        action(main, R.id.extra).performClick()
        // With its last boost used, the extra action shows its star instead of a count.
        waitUntil("the boost") { app.userDetails.isBoostActive() && star(R.id.extra).visibility == View.VISIBLE }
        assertEquals(0, synchronized(server.state) { me.items[ItemIds.BOOST] })

        val forced = topOffer()
        // The super-liked offer has left the card, so the forced match goes to the other offer.
        assertTrue(forced != superLiked)
        action(main, R.id.match).performClick()
        // The worker stores the match, then the items: its end is awaited.
        waitUntil("the forced match stored") { succeeded(ForceMatchWorker::class.java) && offMain { app.guideDao.getMatch()?.name == forced.name } }
        assertTrue(synchronized(server.state) { server.state.matches.any { forced.id in it.profileIds && me.id in it.profileIds } })
        // Remaining counts: the message and the boost are spent, and one of the two super likes is
        // left.
        assertEquals(listOf(0, 0, 1), listOf(ItemIds.MESSAGE, ItemIds.BOOST, ItemIds.SUPER_LIKE).map { offMain { app.guideDao.findItem(it)!!.uses } })
        assertEquals(0, synchronized(server.state) { me.items[ItemIds.MESSAGE] })
    }
}

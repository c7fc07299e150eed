package fi.jalriria.localdating

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.billing.ResultEvent
import app.ui.Item
import app.ui.LikersFragment
import app.ui.updateActionBadges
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

/** Issue 9: likers, boost, viewers and items. */
@RunWith(RobolectricTestRunner::class)
class LikersBoostTest : AppTestSupport() {

    private val workManager get() = WorkManager.getInstance(app)

    private fun runWork(vararg requests: OneTimeWorkRequest) {
        workManager.enqueue(requests.toList())
        waitUntil("the work") { requests.all { workManager.getWorkInfoById(it.id).get().state.isFinished } }
    }

    /** The last finished work of [worker] (enqueued by its own companion). */
    private fun finishedWork(worker: Class<*>): WorkInfo {
        var info: WorkInfo? = null
        waitUntil("${worker.simpleName} to finish") {
            info = workManager.getWorkInfosByTag(worker.name).get().lastOrNull { it.state.isFinished }
            info != null
        }
        return info!!
    }

    /** Room refuses the main thread: [block] runs on another one. */
    private fun <T> offMain(block: () -> T): T {
        var result: T? = null
        thread { result = block() }.join()
        @Suppress("UNCHECKED_CAST") return result as T
    }

    private fun showLikers(activity: MainActivity) =
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, MainActivity.createLikersIntent(app))

    @Test
    fun likerShowsInTheGridForPremiumAndLikingMakesAMatch() {
        val anna = serverUser("anna", "Anna", gender = 1, matchGender = 0)
        val activity = startOnMainScreen()
        val me = server.state.profileByUid("me")!!
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        synchronized(server.state) { anna.photos = listOf(server.state.storePhoto("image/png", png.toByteArray()).id) }
        server.state.respond(anna, me.id, "like")
        val results = mutableListOf<ResultEvent>()
        app.resultEvents.observe(activity) { results.add(it) }

        // Without premium the likers action starts the premium purchase (the stand-in cancels it).
        showLikers(activity)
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

        cell.findViewById<View>(R.id.like_button).performClick()
        waitUntil("the match and the liker gone") {
            offMain { app.guideDao.findLiker(anna.id) == null && app.guideDao.getMatch()?.name == "Anna" }
        }
        assertTrue(synchronized(server.state) { server.state.matches.any { anna.id in it.profileIds && me.id in it.profileIds } })
        // The match screen shows over the grid; back returns to the grid without the liker.
        waitUntil("the match screen") { activity.supportFragmentManager.fragments.any { it.tag?.startsWith("match_fragment_") == true } }
        activity.onBackPressed()
        waitUntil("the empty grid") { fragment.view?.findViewById<View>(R.id.no_likers_title)?.visibility == View.VISIBLE }
    }

    @Test
    fun boostAnswers402WithoutItemsAndStartsWithOne() {
        val activity = startOnMainScreen()
        val me = server.state.profileByUid("me")!!
        val results = mutableListOf<ResultEvent>()
        app.resultEvents.observe(activity) { results.add(it) }

        StartBoostWorker.enqueue()
        val refused = finishedWork(StartBoostWorker::class.java)
        assertEquals(WorkInfo.State.FAILED, refused.state)
        assertEquals(402, refused.outputData.getInt("request_response_code", 0))
        assertEquals(app.boostSku, app.fallbackSku)
        assertEquals(-1, app.userDetails.getBoostProgress())

        synchronized(server.state) {
            me.items[ItemIds.BOOST] = 1
            me.viewers = 7
            me.subscriptionExpiry = Date(System.currentTimeMillis() + 86_400_000)
        }
        StartBoostWorker.enqueue()
        waitUntil("the boost") { app.userDetails.getBoostProgress() != -1 }
        assertTrue(app.userDetails.getBoostProgress() in 0..100)
        assertEquals(0, offMain { app.guideDao.findItem(ItemIds.BOOST)!!.uses })

        // UpdateBoostWorker keeps the running boost; the viewers count and the items are stored.
        runWork(UpdateBoostWorker.buildWorkRequest(), UpdateViewersWorker.buildRequest(), LoadItemsWorker.buildWorkRequest())
        assertTrue(app.userDetails.isBoostActive())
        assertEquals(7, app.userDetails.getViewers())
        assertFalse(offMain { app.hasItem(ItemIds.BOOST) })

        // The likers screen glows while boosted; its boost button starts the boost purchase.
        showLikers(activity)
        waitUntil("the glow") {
            activity.supportFragmentManager.findFragmentByTag("likers_fragment")?.view
                ?.findViewById<View>(R.id.boost_btn_glow)?.visibility == View.VISIBLE
        }
        activity.supportFragmentManager.findFragmentByTag("likers_fragment")!!.requireView().findViewById<View>(R.id.boost_btn).performClick()
        waitUntil("the boost purchase flow") { results.any { it.requestCode == 17391 } }
    }

    @Test
    fun actionBadgesCountItemsAndUnseenGuides() {
        val root = FrameLayout(app)
        val containers = listOf(R.id.match, R.id.views, R.id.extra, R.id.gift).associateWith { id ->
            FrameLayout(app).apply {
                this.id = id
                addView(TextView(app).apply { this.id = R.id.actions_left })
                addView(ImageView(app).apply { this.id = R.id.premium_aciton_indicator })
                root.addView(this)
            }
        }
        app.markGuideSeen(MainActivity.GuideStep.GIFT_GUIDE)
        updateActionBadges(root, listOf(Item(ItemIds.SUPER_LIKE, 2, null), Item(ItemIds.GIFT, 0, null)))
        waitUntil("the badges") { containers.getValue(R.id.match).findViewById<TextView>(R.id.actions_left).text.isNotEmpty() }

        fun badge(id: Int) = containers.getValue(id).findViewById<TextView>(R.id.actions_left)
        fun indicator(id: Int) = containers.getValue(id).findViewById<ImageView>(R.id.premium_aciton_indicator)
        // Message (3): no item, unseen guide -> 1. Super like (1): 2 uses + unseen guide -> 3.
        assertEquals("1", badge(R.id.match).text.toString())
        assertEquals(View.GONE, indicator(R.id.match).visibility)
        assertEquals("3", badge(R.id.views).text.toString())
        // Boost (2) has no guide, gift (5) has a seen guide: no count, the premium indicator shows.
        for (id in listOf(R.id.extra, R.id.gift)) {
            assertEquals(View.GONE, badge(id).visibility)
            assertEquals(View.VISIBLE, indicator(id).visibility)
        }
    }
}

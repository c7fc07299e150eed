package fi.jalriria.localdating

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import fi.jalriria.localdating.MainActivity.GuideStep.*
import fi.jalriria.localdating.OfferCause.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import stubserver.ItemIds
import java.util.concurrent.FutureTask

/** The offers on the main screen, answering them, and the guide over them. */
@RunWith(RobolectricTestRunner::class)
class OffersGuideTest : AppTestSupport() {

    /** The server holds no one from an earlier test, whose profiles would be offered too. */
    @Before
    fun emptyServer() = synchronized(server.state) { server.state.profiles.clear(); server.state.answers.clear(); server.state.matches.clear() }

    /** Room refuses the main thread: [query] runs on another one. */
    private fun <T> db(query: () -> T): T = FutureTask(query).also { Thread(it).start() }.get()

    /** Drags [card] by [dx], [dy] with the finger and lets go. */
    private fun swipe(card: View, dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        for ((action, f) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_UP to 1f)) {
            card.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f + dx * f, 100f + dy * f, 0))
        }
    }

    private fun cardText(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** The main screen with the guide hidden through its checkbox, once [name]'s card shows. */
    private fun mainWithoutGuide(name: String): MainActivity {
        val main = startOnMainScreen()
        main.findViewById<CheckBox>(R.id.hide_pending_matches).performClick()
        waitUntil("$name's card") { cardText(mainView(main), R.id.main_card_name) == "$name, 30" }
        return main
    }

    @Test
    fun swipingAnOfferRightLikesItAndAMutualLikeMakesAMatch() {
        val olga = serverUser("olga", "Olga", 1, 0)
        val main = mainWithoutGuide("Olga")
        val me = server.state.profileByUid("me")!!
        server.state.respond(olga, me.id, "like")
        assertEquals(main.getString(R.string.top_pick), cardText(mainView(main), R.id.main_card_cause))

        swipe(mainView(main).findViewById(R.id.main_card), 200f, 0f)
        assertEquals(View.VISIBLE, mainView(main).findViewById<View>(R.id.main_no_offers).visibility)
        waitUntil("the match stored") {
            val match = synchronized(server.state) { server.state.matches.firstOrNull() }
            match != null && db { app.guideDao.findMatch(match.id) } != null
        }
        assertTrue(synchronized(server.state) { server.state.answers.any { it.from == me.id && it.to == olga.id && it.choice == "like" } })
        assertEquals(SwipeChoice.LIKE.ordinal, db { app.guideDao.getOffer(olga.id) }!!.response)
        assertEquals(1, app.dailySwipeCount)
        waitUntil("the match screen") { main.supportFragmentManager.fragments.any { it.tag == "match_fragment_${server.state.matches[0].id}" } }
    }

    @Test
    fun superLikeRefusedWith402RestoresTheOfferAndStoresTheItemsOfTheErrorBody() {
        val pia = serverUser("pia", "Pia", 1, 0)
        val main = mainWithoutGuide("Pia")
        waitUntil("the items loaded at login") { db { app.guideDao.findItem(ItemIds.BOOST) } != null }
        // No super like is left, but boosts were bought elsewhere: the 402's body tells of them.
        synchronized(server.state) { server.state.profileByUid("me")!!.items[ItemIds.BOOST] = 3 }

        // A swipe up super likes at once, without the super-like action's check of the stored items.
        swipe(mainView(main).findViewById(R.id.main_card), 0f, -300f)
        waitUntil("the items of the 402") { db { app.guideDao.findItem(ItemIds.BOOST) }?.uses == 3 }
        waitUntil("the offer unanswered again") { db { app.guideDao.getOffer(pia.id) }!!.response == SwipeChoice.NONE.ordinal }
        assertEquals(0, db { app.guideDao.findItem(ItemIds.SUPER_LIKE) }!!.uses)
        assertTrue(synchronized(server.state) { server.state.answers.none { it.to == pia.id } })
        assertEquals(0, app.dailySwipeCount)
    }

    @Test
    fun guideShowsTheFirstUnseenStepAndItsCheckboxMarksAllSeen() {
        val main = startOnMainScreen()
        waitUntil("the nope guide") { main.currentGuide == MainActivity.GuideStep.NOPE_GUIDE }
        assertEquals(main.getString(R.string.guide_nope_title), cardText(main.window.decorView, R.id.guide_title))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.hide_pending_matches).visibility)
        val card = mainView(main).findViewById<View>(R.id.main_card)
        assertEquals("Nope or Swipe left, 18", cardText(mainView(main), R.id.main_card_name))

        // The nope step takes only a swipe left: right puts the card back.
        swipe(card, 200f, 0f)
        assertEquals("Nope or Swipe left, 18", cardText(mainView(main), R.id.main_card_name))
        // Back closes the guide without marking it seen.
        main.onBackPressed()
        assertEquals(null, main.currentGuide)
        assertTrue(!app.hasSeenGuide(MainActivity.GuideStep.NOPE_GUIDE))
        swipe(card, -200f, 0f)
        waitUntil("the like guide") { main.currentGuide == MainActivity.GuideStep.LIKE_GUIDE }
        assertTrue(app.hasSeenGuide(MainActivity.GuideStep.NOPE_GUIDE))
        assertEquals("Like or Swipe right, 18", cardText(mainView(main), R.id.main_card_name))

        main.findViewById<CheckBox>(R.id.hide_pending_matches).performClick()
        waitUntil("no offers left") { mainView(main).findViewById<View>(R.id.main_no_offers).visibility == View.VISIBLE }
        assertTrue(MainActivity.GuideStep.values().all { app.hasSeenGuide(it) })
        val guideOffers = db { app.guideDao.getOffers() }.filter { it.offerCause == OfferCause.GUIDE.ordinal }
        assertEquals(7, guideOffers.size)
        assertEquals(listOf(SwipeChoice.NOPE.ordinal), guideOffers.map { it.response }.distinct())
        assertEquals(null, main.currentGuide)
        assertTrue(synchronized(server.state) { server.state.answers.isEmpty() })
    }

    @Test
    fun aNewUserWalksTheMainScreensGuideToTheEnd() {
        val main = startOnMainScreen()
        val looper = shadowOf(Looper.getMainLooper())
        val card = mainView(main).findViewById<View>(R.id.main_card)
        /** Runs the tasks due now; a highlight that lays itself out again and again never ends them. */
        fun settle() {
            var tasks = 0
            while (!looper.isIdle) {
                looper.runOneTask()
                assertTrue("the main looper settles", ++tasks < 1_000)
            }
        }
        // Each step over the main screen, the guide card on top, and the swipe that answers it.
        val walk = listOf(
            Triple(NOPE_GUIDE, "Nope or Swipe left", -1 to 0), Triple(LIKE_GUIDE, "Like or Swipe right", 1 to 0),
            Triple(GO_BACK_TO_OFFERS_GUIDE, "Reverse choice", -1 to 0), Triple(EXTRA_GUIDE, "Super Like or Swipe up", 0 to -1),
            Triple(KEEP_SWIPING_GUIDE, "Send gift", 0 to -1), Triple(BOOST_GUIDE, "Connect instantly", 1 to 0),
            Triple(CHECK_DETAILS_GUIDE, "Boost your visibility", -1 to 0)
        )
        for ((step, offer, direction) in walk) {
            waitUntil("the $step step") { main.currentGuide == step }
            settle()
            assertEquals("$offer, 18", cardText(mainView(main), R.id.main_card_name))
            if (step == EXTRA_GUIDE) {
                // The super-like card takes only a swipe up: a swipe right puts it back.
                swipe(card, 200f, 0f)
                settle()
                assertEquals(EXTRA_GUIDE, main.currentGuide)
                assertEquals("$offer, 18", cardText(mainView(main), R.id.main_card_name))
            }
            swipe(card, direction.first * 200f, direction.second * 300f)
            settle()
        }
        // The last step has no card left; back closes it.
        waitUntil("the last step") { main.currentGuide == OPEN_PROFILE_GUIDE }
        assertEquals(View.VISIBLE, mainView(main).findViewById<View>(R.id.main_no_offers).visibility)
        main.onBackPressed()
        settle()
        assertEquals(null, main.currentGuide)
    }

    @Test
    fun resolveOfferPriority() {
        with(OfferCause) {
            assertEquals(PREMIUM, resolveOffer(PREMIUM, BOOST))
            assertEquals(BOOST, resolveOffer(SUPER_LIKED, BOOST))
            assertEquals(SUPER_LIKED_BY, resolveOffer(SUPER_LIKED, SUPER_LIKED))
            assertEquals(SUPER_LIKED, resolveOffer(SUPER_LIKED, REGULAR))
            assertEquals(REGULAR, resolveOffer(BOOST, PREMIUM))
        }
    }
}

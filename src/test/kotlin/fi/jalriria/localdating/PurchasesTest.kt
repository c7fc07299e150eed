/*
 * Drives the app's paid paths under Robolectric: paywalls whose purchase ends unpaid, the
 * subscription strategies that send a non-premium buyer through SubscribeActivity and its child
 * screens, purchase tokens redeemed into server items and premium, and the banner, reward screen
 * and interstitial that premium turns off. Each test starts the main screen with the inherited
 * helpers and watches app.resultEvents, logged analytics events or the test server's state.
 * Purchases and redemptions finish on other threads, so every outcome is polled with waitUntil.
 * Room is read through a single-thread executor because it refuses the main thread.
 */
package fi.jalriria.localdating

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import app.billing.ResultEvent
import com.android.billingclient.api.StandInBilling
import com.google.android.gms.ads.AdView
import com.google.android.instantapps.InstantApps
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import fi.jalriria.localdating.MainApplication.Companion.SubscriptionStrategy
import fi.jalriria.localdating.MainApplication.Companion.SubscriptionStrategy.*
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.ItemIds

@RunWith(RobolectricTestRunner::class)
class PurchasesTest : AppTestSupport() {

    /**
     * Kotlin's map plus replaces any existing subscription_strategy entry and keeps every other
     * remote-config value as a string default; the returned task is not awaited here.
     */
    private fun useStrategy(strategy: SubscriptionStrategy) = FirebaseRemoteConfig.getInstance().run {
        setDefaultsAsync(all.mapValues { it.value.asString() } + ("subscription_strategy" to strategy.name))
    }

    /** The stored super like item (Room refuses the main thread). */
    private fun superLikes() = Executors.newSingleThreadExecutor().submit(Callable { app.guideDao.findItem(ItemIds.SUPER_LIKE) }).get()

    /** The screen [activity] started next, once it has started one. */
    private fun nextScreen(activity: Activity): Intent {
        // Peeking leaves the intent in place while waiting; nextStartedActivity then pops it, so
        // the next call waits for the screen after it.
        waitUntil("a screen from ${activity.javaClass.simpleName}") { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun paywallPurchaseEndsUnpaidAndSubscribeRoutesPerStrategy() {
        val main = startOnMainScreen()
        // Gathers every result event while main lives; each paywall round expects exactly one
        // event and then clears the list.
        val results = mutableListOf<ResultEvent>()
        app.resultEvents.observe(main) { results.add(it) }
        val events = FirebaseAnalytics.getInstance(app).loggedEvents
        // Without items, each item action opens its paywall, whose buy button launches its sku.
        val paywalls = listOf(
            Triple(R.id.match, app.messageSku, 17393), Triple(R.id.views, app.superLikesSku, 17390),
            Triple(R.id.extra, app.boostSku, 17391), Triple(R.id.gift, app.giftSku, 17398)
        )
        // The paywall tag must be gone before the next round, or the wait would find the previous
        // dialog still attached. ResultEvent(requestCode, false) is the unpaid answer, paired with
        // a logged purchase_<sku> event.
        for ((action, sku, requestCode) in paywalls) {
            mainView(main).findViewById<View>(action).performClick()
            waitUntil("the $sku paywall") { (main.supportFragmentManager.findFragmentByTag("paywall") as DialogFragment?)?.view != null }
            val paywall = main.supportFragmentManager.findFragmentByTag("paywall") as DialogFragment
            paywall.requireView().findViewById<Button>(R.id.base_buy).performClick()
            waitUntil("the unpaid answer") { results.isNotEmpty() }
            assertEquals(listOf(ResultEvent(requestCode, false)), results)
            assertTrue(sku, events.any { it.name == "purchase_$sku" })
            waitUntil("the paywall closed") { main.supportFragmentManager.findFragmentByTag("paywall") == null }
            results.clear()
        }
        // After all four unpaid purchases the buyer's server items still sum to zero.
        assertEquals(0, server.state.items(server.state.profileByUid("me")!!).sumOf { it.second })

        // A non-premium user's item purchase goes through SubscribeActivity (screens after the
        // unpaid purchase, or at once for the strategies that start without one).
        val table = mapOf(
            SUBSCRIBE_HELP to listOf("DatingOnboarding"), SUBSCRIBE_BUYWALL to listOf("BuyWall"),
            SUBSCRIBE_BUYWALL_HELP to listOf("BuyWall", "DatingOnboarding"),
            SUBSCRIBE_HELP_BUYWALL to listOf("DatingOnboarding", "BuyWall"),
            BUYWALL_HELP to listOf("BuyWall", "DatingOnboarding"), HELP_BUYWALL to listOf("DatingOnboarding", "BuyWall")
        )
        table.forEach { (strategy, screens) ->
            useStrategy(strategy)
            // Each strategy starts with no events, so only those produced by this boost purchase
            // are counted.
            results.clear()
            app.purchaseSubscriptionOrItem(app.boostSku, 17391)
            // The SubscribeActivity intent that main started is built into a real activity, so its
            // own next screens can be taken from it.
            val subscribe = Robolectric.buildActivity(SubscribeActivity::class.java, nextScreen(main)).setup()
            screens.forEach { screen ->
                val intent = nextScreen(subscribe.get())
                assertEquals("$strategy", "fi.jalriria.localdating.${screen}Activity", intent.component?.className)
                // The user leaves the screen without buying.
                val child = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
                // BuyWall is left through its close button; DatingOnboarding must arrive with
                // next_page 5 and is left with back.
                if (screen == "BuyWall") child.get().findViewById<Button>(R.id.alternative_buy_wall_close).performClick()
                else { assertEquals(5, intent.getIntExtra("next_page", 0)); child.get().onBackPressed() }
                assertTrue(child.get().isFinishing)
                // The child's result code is handed to SubscribeActivity by hand, and
                // SubscribeActivity then opens its next screen or finishes.
                shadowOf(subscribe.get()).receiveResult(intent, shadowOf(child.get()).resultCode, null)
                child.pause().stop().destroy()
            }
            assertTrue("$strategy", subscribe.get().isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(subscribe.get()).resultCode)
            // Only strategies named SUBSCRIBE... yield events, with the two request codes given
            // here: SUBSCRIBE_BUYWALL expects [23432, 23435] and BUYWALL_HELP expects an empty
            // list.
            val purchased = strategy.name.startsWith("SUBSCRIBE")
            assertEquals("$strategy", if (purchased) listOf(23432, 23435) else emptyList(), results.map { it.requestCode })
            subscribe.pause().stop().destroy()
            // Main goes through a pause and resume before the next strategy starts.
            mainController.pause().resume()
        }
        // Declining every screen of every strategy leaves the user non-premium.
        assertFalse(app.isPremium)
    }

    @Test
    fun recordedPurchasesAreRedeemedAndMakeTheUserPremium() {
        val main = startOnMainScreen("buyer")
        val results = mutableListOf<ResultEvent>()
        app.resultEvents.observe(main) { results.add(it) }
        val me = server.state.profileByUid("buyer")!!
        // A token the store never issued unlocks nothing.
        RedeemPurchaseTokenWorker.enqueue("super_like_5", "forged-token")
        waitUntil("the refusal") { results.isNotEmpty() }
        // The refused token yields one event with request code -1, marked unpaid, and no items on
        // the server.
        assertEquals(listOf(ResultEvent(-1, false)), results)
        assertEquals(0, server.state.items(me).sumOf { it.second })
        assertFalse(app.isPremium)

        // A recorded inapp purchase is found and redeemed; Room must come to hold five super
        // likes, and the server's count must match.
        StandInBilling.recordPurchase("super_like_5", "inapp")
        waitUntil("five super likes") { superLikes()?.uses == 5 }
        assertEquals(5, server.state.items(me).first { it.first == ItemIds.SUPER_LIKE }.second)

        StandInBilling.recordPurchase(app.premiumSku, "subs")
        // Premium counts only once the app reports it and the server also stores an expiry.
        waitUntil("premium") { app.isPremium && server.state.subscriptionExpiry(me) != null }
    }

    @Test
    fun bannerShowsForNonPremiumOnly() {
        val main = startOnMainScreen("viewer")
        waitUntil("the banner") { main.findViewById<FrameLayout>(R.id.ads_wrapper).getChildAt(0) is AdView }
        // Main is destroyed so that the next start reads the premium state again.
        mainController.pause().stop().destroy()

        // With a subscription, the next start shows no banner.
        StandInBilling.recordPurchase(app.premiumSku, "subs")
        waitUntil("premium") { app.isPremium }
        val again = startMain()
        waitUntil("the offers") { again.supportFragmentManager.findFragmentByTag("main_fragment")?.isResumed == true }
        // Idling a further second lets delayed banner work run, so an empty wrapper shows that no
        // banner was added, not that it is still on its way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The banner setup ran, yet it added no ad view.
        assertTrue(again.isBannerInitialized)
        assertEquals(0, again.findViewById<FrameLayout>(R.id.ads_wrapper).childCount)
        assertFalse(rewardEntry(again).isVisible)
    }

    /**
     * Looks up the toolbar's reward menu item, whose visibility the tests check.
     */
    private fun rewardEntry(main: MainActivity) = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_reward)

    @Test
    fun theMenuEntryOpensTheRewardScreenAndWatchingHidesTheBannerAndTheEntryForADay() {
        val main = startOnMainScreen("watcher")
        val banner = main.findViewById<FrameLayout>(R.id.ads_wrapper)
        waitUntil("the banner") { banner.childCount == 1 }
        assertTrue(rewardEntry(main).isVisible)
        shadowOf(main).clickMenuItem(R.id.action_reward)
        waitUntil("the reward screen") { main.findViewById<Button>(R.id.reward_watch) != null }
        main.findViewById<Button>(R.id.reward_watch).performClick()
        // The reward is done once reward_fragment is gone; the banner is removed and shouldShowAds
        // is false at that point, but the menu entry hides later, so it is polled.
        waitUntil("the reward") { main.supportFragmentManager.findFragmentByTag("reward_fragment") == null }
        assertEquals(0, banner.childCount)
        assertFalse(app.shouldShowAds)
        waitUntil("the entry hidden") { !rewardEntry(main).isVisible }
    }

    @Test
    fun answeringOffersShowsAnInterstitialOnceTheIntervalHasPassedAndNeverToPremium() {
        (1..4).forEach { serverUser("offered$it", "Offered$it", 1, 0) }
        val main = startOnMainScreen("answerer")
        main.findViewById<CheckBox>(R.id.hide_pending_matches).performClick()
        val events = FirebaseAnalytics.getInstance(app).loggedEvents
        // Counts the show_interstitial events logged so far.
        fun shown() = events.count { it.name == "show_interstitial" }
        val card = mainView(main).findViewById<TextView>(R.id.main_card_name)
        /** Answers the top offer once an interstitial is ready to show. */
        fun nope() {
            // Waits until an offer named Offered… is on top and an interstitial is loaded, so each
            // nope answers a real offer with an ad ready.
            waitUntil("an offer and a loaded interstitial") { card.text.startsWith("Offered") && app.interstitialAd != null }
            mainView(main).findViewById<Button>(R.id.main_nope_button).performClick()
        }

        // The interval (15 minutes) counts from the install, then from the last interstitial.
        nope()
        assertEquals(0, shown())
        // Moving installed_at_ms back 16 minutes puts the install past the 15-minute interval, so
        // the next answer shows one; the answer after that falls inside the interval counted from
        // this interstitial.
        app.preferences.edit().putLong("installed_at_ms", System.currentTimeMillis() - 16 * 60_000L).apply()
        nope()
        assertEquals(1, shown())
        nope()
        assertEquals(1, shown())

        StandInBilling.recordPurchase(app.premiumSku, "subs")
        waitUntil("premium") { app.isPremium }
        // An interstitial_shown_at_ms of 0 puts the last interstitial far back, so only premium
        // can keep the count at 1.
        app.preferences.edit().putLong("interstitial_shown_at_ms", 0L).apply()
        nope()
        assertEquals(1, shown())
    }

    @Test
    fun instantAppPromptsToInstall() {
        // The system property makes InstantApps report an instant app; finally clears it so that
        // later tests run as an installed app.
        System.setProperty(InstantApps.INSTANT_APP_PROPERTY, "true")
        try {
            val main = startOnMainScreen("instant")
            val installed = mutableListOf<Boolean>()
            app.installListeners.observe(main) { installed.add(it) }
            // The guide goes first; the user hides it.
            main.findViewById<CheckBox>(R.id.hide_pending_matches).performClick()
            waitUntil("the install prompt") { main.findViewById<TextView>(R.id.prompt_title).text == main.getString(R.string.ready_to_install) }
            main.findViewById<Button>(R.id.prompt_button1).performClick()
            // The prompt's first button asks to install with request code 2390; a canceled result
            // then reports false to installListeners exactly once.
            assertEquals(2390, InstantApps.installPromptRequests.last().requestCode)
            shadowOf(main).callOnActivityResult(2390, Activity.RESULT_CANCELED, null)
            assertEquals(listOf(false), installed)
            // The instant app refreshes its purchases each minute (the handler's one task) while the screen lives.
            assertTrue(main.handler.hasMessages(0))
            // Destroying the screen removes the pending refresh message.
            mainController.destroy()
            assertFalse(main.handler.hasMessages(0))
        } finally {
            System.clearProperty(InstantApps.INSTANT_APP_PROPERTY)
        }
    }

    @Test
    fun subscriptionStrategyFromNameFallsBackToSubscribeHelp() {
        assertEquals(HELP_BUYWALL, SubscriptionStrategy.fromName("HELP_BUYWALL"))
        // fromName matches enum names exactly and case-sensitively: an empty, lowercase or unknown
        // name gives SUBSCRIBE_HELP.
        listOf("", "help_buywall", "UNKNOWN").forEach { assertEquals(SUBSCRIBE_HELP, SubscriptionStrategy.fromName(it)) }
    }
}

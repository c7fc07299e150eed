/*
 * Hosts the app's one screen and picks its top-level fragment from login progress, background work
 * and location permission, then adds matches, conversations, guides, prompts and ads on top.
 * Firebase auth changes, WorkManager work tagged "loading_work_tag", the application's loading
 * state, resumes, new intents and back-stack changes all lead to updateState. updateState advances
 * loginState, picks the first ScreenState whose condition holds, swaps fragments to match, acts on
 * an intent "action" extra, and schedules banner setup and detail updates. Guide steps are chosen
 * by updateGuide each time a fragment resumes and drawn by showGuide, whose
 * HighlightOnGlobalLayoutListener objects keep an arrow beside a target view. Fragments are added
 * through commitFragment, which holds a transaction back until the activity is resumed.
 */
package fi.jalriria.localdating

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.text.format.DateUtils
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.auth.FirebaseAuth
import com.yuyakaido.android.cardstackview.Direction
import app.ui.ViewState
import common.AnotherChanceFragment
import app.ui.LogBuffer as AppLog
import com.bumptech.glide.Glide
import common.GuideAwareFragment
import common.ImageComposerFragment
import app.ui.LikersFragment
import common.MatchFragment
import common.MatchesFragment
import common.ProfileOverviewFragment
import app.ui.PromptAction
import common.RewardFragment
import common.ToolbarDataProvider
import common.blinkAnimation
import common.blinkDuration
import app.ui.showWithAnimation
import app.ui.hideWithAnimation
import app.ui.logEvent
import app.ui.getPulseAnimation
import listeners.BackPressListener
import listeners.HidesRefreshing
import listeners.NavigateUpListener
import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size
import util.runInBackground
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : InstallAwareActivity() {
    /**
     * Declaration order is a priority order. computeScreenState takes the first entry whose
     * condition holds, and isAtLeast compares ordinals, so moving an entry changes both which
     * screen wins and every isAtLeast check in this class. READY's condition is always true, so a
     * state is always found. Each tag is the fragment tag that updateState uses to find, add or
     * remove that screen's fragment.
     */
    enum class ScreenState(
        val tag: String,
        val condition: (MainActivity) -> Boolean,
        val fragmentFactory: (MainActivity) -> Fragment
    ) {
        /**
         * isAtMost compares ordinals, so this screen covers NOT_AUTHENTICATED, AUTHENTICATING and
         * LOGGING_IN.
         */
        LOGGING_IN(
                "logging_in_fragment",
                { it.loginState.isAtMost(LoginState.LOGGING_IN) },
                { LoggingInFragment() }),
        NOT_REGISTERED(
                "register_fragment",
                { it.loginState == LoginState.LOGIN_NO_PROFILE },
                { RegisterFragment() }),
        /**
         * Reached only when loginState is LOGIN_SUCCEEDED, because every lower state is taken by
         * the two entries above. It stays while any unfinished work tagged "register" is in
         * workInfos.
         */
        REGISTERING(
                "registering_fragment",
                { it.hasWorkWithTag("register") },
                { RegisteringFragment() }),
        /**
         * Only coarse location is checked, through hasLocationPermission.
         */
        NO_LOCATION(
                "enable_location_fragment",
                { !it.hasLocationPermission },
                { EnableLocationFragment() }),
        READY("main_fragment", { true }, { MainFragment() });

        /**
         * Example: NO_LOCATION.isAtLeast(REGISTERING) is true, since ordinal 3 >= 2.
         */
        fun isAtLeast(other: ScreenState) = ordinal >= other.ordinal
    }

    /**
     * The ordinal is what saveState stores and what onCreate reads back through values()[...].
     * Reordering or inserting entries therefore changes which state a saved activity restores to,
     * as well as every isAtMost result.
     */
    enum class LoginState {
        NOT_AUTHENTICATED, AUTHENTICATING, LOGGING_IN, LOGIN_NO_PROFILE, LOGIN_SUCCEEDED;

        /**
         * Example: AUTHENTICATING.isAtMost(LOGGING_IN) is true (1 <= 2).
         * LOGIN_NO_PROFILE.isAtMost(LOGGING_IN) is false (3 > 2).
         */
        fun isAtMost(other: LoginState): Boolean {
            return ordinal <= other.ordinal
        }
    }

    /**
     * Assigned in onCreate before the consent callbacks that read it can run.
     */
    private lateinit var consentInformation: ConsentInformation
    private var menu: Menu? = null

    /**
     * The screen picked by the last updateState call. It is null before the first call, and
     * initBanner and updatePrompt treat null as not ready.
     */
    var screenState: ScreenState? = null
        private set
    /**
     * Guards initBannerFor so banner setup runs once per entry into READY. updateState clears it
     * when the state changes to READY.
     */
    var isBannerInitialized: Boolean = false
    /**
     * Time of the last UpdateDetailsWorker enqueue made by updateState. It holds back another
     * enqueue for 5 seconds.
     */
    private var lastDetailsUpdate: Long? = null
    /**
     * Saved and restored with the instance state, so the buy wall is shown at most once per
     * activity, also across recreation.
     */
    private var shownBuyWall = false
    /**
     * Set by the WorkManager observer in onCreate. It is the first unfinished work tagged
     * "update", or else any unfinished loading work. When it is non-null, updateRefreshing shows
     * the spinner and updateState holds back a new details update if the tag is "update".
     */
    var pendingWork: WorkInfo? = null
    private var matchesMenuItem: MenuItem? = null
    /**
     * Latest list for "loading_work_tag". It stays null until the first emission, and
     * hasWorkWithTag reports false while it is null.
     */
    var workInfos: List<WorkInfo>? = null
    /**
     * Id of the LoginWorker request. updateState matches it against workInfos to notice that login
     * finished without an access token. It is saved and restored with the instance state.
     */
    var loginUuid: UUID? = null
    var loginState: LoginState = LoginState.NOT_AUTHENTICATED
    /**
     * Time the spinner last changed state in updateRefreshing. It is used only for logging.
     */
    private var lastRefreshChange: Long? = null

    /**
     * Non-null while a guide overlay is showing. It makes back presses hide the guide, and makes
     * updatePrompt hide the prompt.
     */
    var currentGuide: GuideStep? = null
        private set

    /**
     * Called every time currentGuide is set or cleared, so an interested fragment can react.
     */
    var guideListener: (() -> Unit)? = null

    /**
     * Highlight listeners of the guide now shown. Each one removes itself in detach, so
     * clearHighlightListeners iterates over a copy.
     */
    val highlightListeners: MutableList<HighlightOnGlobalLayoutListener> = ArrayList()

    private val isUpdateDetailsVisible: Boolean
        get() = supportFragmentManager.findFragmentByTag("update_details_fragment")?.isVisible == true

    /**
     * Works as a toggle. If the details fragment exists, its back-stack entry and everything above
     * it are popped. Otherwise the fragment is pushed under "update-details-backstack". sync is
     * passed through to the fragment unchanged.
     */
    fun showUpdateDetails(sync: Int = 0) {
        if (supportFragmentManager.findFragmentByTag("update_details_fragment") != null) {
            supportFragmentManager.popBackStack("update-details-backstack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } else {
            commitFragment(
                CommitMethod.REPLACE,
                UpdateDetailsFragment.newInstance(sync),
                "update_details_fragment",
                "update-details-backstack"
            )
        }
        // Passing false forces the prompt hidden in both branches. The back-stack listener later
        // calls updateState, which recomputes the prompt normally.
        updatePrompt(false)
    }

    /**
     * filterMissing returns the permissions not yet granted, so an empty result means coarse
     * location is granted.
     */
    val hasLocationPermission: Boolean
        get() {
            return filterMissing(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)).isEmpty()
        }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, the
     * main thread here.
     */
    val handler = Handler()

    /**
     * Runs once a minute after scheduleRefresh is first called: it refreshes purchases and posts
     * itself again. Removing its own callbacks first keeps at most one copy queued, even if it was
     * posted twice. onDestroy cancels it.
     */
    private val refreshTask = object : Runnable {
        override fun run() {
            handler.removeCallbacks(this)

            val application = application as MainApplication?
            application?.refreshPurchases()

            scheduleRefresh()
        }
    }

    /**
     * initAds is reached both from onCreate and from the consent-form callback. getAndSet lets
     * only the first caller start the SDK.
     */
    private val adsInitStarted = AtomicBoolean(false)

    private val hasMatchesFragment: Boolean
        get() = (supportFragmentManager.findFragmentByTag("matches_fragment") as MatchesFragment?) != null

    private val hasLikersFragment: Boolean
        get() = (supportFragmentManager.findFragmentByTag("likers_fragment") as LikersFragment?) != null

    /**
     * Example: loginState LOGIN_SUCCEEDED, no unfinished "register" work and coarse location not
     * granted. LOGGING_IN, NOT_REGISTERED and REGISTERING fail, so NO_LOCATION is returned.
     */
    fun computeScreenState(): ScreenState {
        return ScreenState.values().first { it.condition(this) }
    }

    /**
     * The central re-evaluation, safe to call repeatedly. It derives loginState and screenState,
     * removes fragments of other screens, adds the current one, consumes an intent action once
     * READY and resumed, throttles location and details requests, and queues a banner check for
     * the next layout.
     */
    private fun updateState() {
        AppLog.log("LocalDating", "updating state")

        val application = application as MainApplication

        application.userDetails.dumpPreferences()

        // Login completion is inferred, not reported. A stored access token means success. A
        // finished login worker with no token means the user has no profile yet. Otherwise the
        // state stays LOGGING_IN until a later call.
        if (loginState == LoginState.LOGGING_IN) {
            if (application.userDetails.contains("access_token")) {
                loginState = LoginState.LOGIN_SUCCEEDED
            } else if (loginState == LoginState.LOGGING_IN && workInfos?.firstOrNull { d: WorkInfo ->
                    d.id == loginUuid
                }?.state?.isFinished == true) {
                loginState = LoginState.LOGIN_NO_PROFILE
                AppLog.log("login", "loginState set to LOGIN_NO_PROFILE, as loginWorker has finished but without accesstoken..")
            }
        }

        val currentState = computeScreenState()
        // Reaching the main screen tries the banner again: an earlier layout only cleared it.
        if (currentState == ScreenState.READY && screenState != currentState) isBannerInitialized = false
        // Assigned before updatePrompt, which reads screenState.
        this@MainActivity.screenState = currentState

        updatePrompt()

        AppLog.log("LocalDating", "currentState is $currentState ${FirebaseAuth.getInstance().currentUser == null} ${hasWorkWithTag("login")} ${application.userDetails.contains("access_token").not()}")

        // Keeps exactly one ScreenState fragment alive: any tagged fragment of another state is
        // removed. The current state's fragment is added only when its tag is missing, so repeated
        // calls do not recreate it.
        for (state in ScreenState.values()) {
            val fragment = supportFragmentManager.findFragmentByTag(state.tag)
            if (state != currentState) {
                AppLog.log("LocalDating", "is not in $state state")
                if (fragment != null) {
                    AppLog.log("LocalDating", "had fragment with tag ${fragment.tag}, removing it")
                    removeFragment(fragment)
                }
            } else {
                if (fragment == null) {
                    AppLog.log(
                            "LocalDating",
                            "$state doesn't exist with tag ${state.tag}, adding it"
                    )
                    // Added without a back-stack name, so back does not return to the previous
                    // screen state.
                    commitFragment(
                        CommitMethod.REPLACE,
                        state.fragmentFactory(this@MainActivity),
                        state.tag
                    )
                    applicationContext.logEvent("displaying_state_" + state.name)
                } else {
                    AppLog.log(
                        "LocalDating",
                        "$state exists with tag ${state.tag}, no need to add"
                    )
                }
            }
        }

        // The matches menu item, intent actions and the buy wall wait until the screen is READY
        // and the activity is resumed. An action that arrives earlier stays in the intent for a
        // later call.
        val isResumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        val isReadyAndResumed = currentState.isAtLeast(ScreenState.READY) && isResumed
        matchesMenuItem?.isVisible = isReadyAndResumed
        updateRewardEntry()

        // The action extra is removed after handling, so the same intent is not acted on again by
        // the next updateState.
        if (isReadyAndResumed && intent.hasExtra("action")) {
            val action = intent.getStringExtra("action")
            AppLog.log("LocalDating", "there's action $action")
            when (action) {
                "show_offers" -> {
                    AppLog.log("LocalDating", "should show offers, therefore hiding matches")
                    hideMatches()
                }
                "match" -> {
                    intent.getStringExtra("match_id")?.let {
                        AppLog.log("LocalDating", "requested opening of match id $it, opening it.")
                        openConversation(it)
                        // match_id is cleared only when it was present. The surrounding action is
                        // removed either way.
                        intent.removeExtra("match_id")
                    }
                }
                "show_likers" -> {
                    AppLog.log(
                        "LocalDating",
                        "should show likers, showing matches w/ sub or likers if subbed"
                    )
                    if (!hasMatchesFragment) {
                        AppLog.log("LocalDating", "no matches, showing them")
                        showMatches()
                    } else {
                        AppLog.log("LocalDating", "has matches, no need to show!")
                    }
                    // Users without premium are sent to the subscription flow with request code
                    // 27390 instead of the likers list. Premium users get the likers list on top
                    // of matches, unless it is already open.
                    if (!application.isPremium) {
                        application.subscribe(application.premiumSku, 27390)
                    } else if (!hasLikersFragment) {
                        showLikers()
                    }
                }
            }
            intent.removeExtra("action")
        } else if (intent.hasExtra("action")) {
            AppLog.log("LocalDating", "has action, but is not ready")
        }

        // Location updates are throttled to one per 30 seconds, measured against the time stored
        // under "last_location_update_request".
        if (currentState.isAtLeast(ScreenState.NO_LOCATION) && hasLocationPermission && System.currentTimeMillis() - application.userDetails.getLong("last_location_update_request") > 30_000) {
            AppLog.log("LocalDating", "has location permissions, requesting an update")
            application.startLocationQuery()
        }

        // shownBuyWall is set before the fragment is committed, so a second updateState in the
        // same instance does not show it again.
        if (currentState.isAtLeast(ScreenState.READY) && !shownBuyWall && isResumed) {
            if ((applicationContext as MainApplication?)?.isPremium != true && (applicationContext as MainApplication?)?.shouldShowBuyWall() == true) {
                shownBuyWall = true
                showBuyWall()
            }
        }

        val mainActivity = this
        // A layout listener is added on each updateState and removes itself at the next layout.
        // Only the first initBannerFor call acts, because isBannerInitialized is set on entry.
        val adsWrapper = mainActivity.findViewById<FrameLayout>(R.id.ads_wrapper)
        adsWrapper.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                adsWrapper.viewTreeObserver.removeOnGlobalLayoutListener(this)
                initBannerFor(mainActivity)
            }
        })

        // All five conditions must hold. Example: settings changed, no details screen, no "update"
        // work, last enqueue 3 seconds ago: skipped. At 6 seconds it enqueues. A null
        // lastDetailsUpdate counts as 0, so the first check passes.
        val settingsChanged = application.userDetails.getBoolean("user_settings_changed")
        val hasNoDetailsFragment = !isUpdateDetailsVisible
        val notUpdatingDetails = pendingWork?.tags?.contains("update") != true
        val enqueuedMoreThan5SecondsAgo = System.currentTimeMillis() - (lastDetailsUpdate ?: 0) > 5_000
        AppLog.log("LocalDating", "update details: recentlyEnqueued: $enqueuedMoreThan5SecondsAgo, settingsChanged: $settingsChanged, noDetailsFragment: $hasNoDetailsFragment, notUpdatingDetails: $notUpdatingDetails")
        if (currentState.isAtLeast(ScreenState.READY) && enqueuedMoreThan5SecondsAgo && settingsChanged && hasNoDetailsFragment && notUpdatingDetails) {
            lastDetailsUpdate = System.currentTimeMillis()
            AppLog.log("LocalDating", "update details: something changed, not in details fragment.. Updating")
            UpdateDetailsWorker.enqueue()
        }
    }

    /**
     * Non-premium users on the READY screen get the banner in ads_wrapper. In every other case any
     * existing banner is removed, so this is also how a banner goes away.
     */
    private fun initBanner() {
        val app = applicationContext as MainApplication? ?: return
        val banner = findViewById<FrameLayout>(R.id.ads_wrapper)
        if (!app.isPremium && screenState?.isAtLeast(ScreenState.READY) == true) {
            AppLog.log("LocalDating", "initializingBanner show")
            app.initBanner(banner)
            return
        }
        AppLog.log("LocalDating", "initializingBanner destroy")
        app.removeBanner(banner)
    }

    /**
     * isBannerInitialized is set before the ads check, so even a banner that is still waiting for
     * the SDK is not requested twice.
     */
    private fun initBannerFor(activity: MainActivity) {
        if (!activity.isBannerInitialized) {
            activity.isBannerInitialized = true
            val application = activity.applicationContext as MainApplication? ?: return

            if (application.isAdsInitialized) {
                AppLog.log("LocalDating", "mobile ads already initialized - initing banner")
                activity.initBanner()
            } else {
                AppLog.log("LocalDating", "mobile ads nto yet init, waiting for change")
                // initAds posts true to adsInitializedListeners once MobileAds has initialised. Waiting for
                // that value starts the banner when ads become ready.
                application.adsInitializedListeners.observe(activity) { initialized: Boolean ->
                    AppLog.log("LocalDating", "mobile ads initialized $initialized")
                    if (initialized) {
                        activity.initBanner()
                    }
                }
            }
        }
    }

    /**
     * Starts the Mobile Ads SDK once per activity instance. Only after its callback are the ad
     * settings applied, the application flagged, waiting banners released, and the interstitial
     * and rewarded ads preloaded.
     */
    private fun initAds() {
        if (adsInitStarted.getAndSet(true)) {
            return
        }

        val mainActivity = this
        MobileAds.initialize(this) { initializationStatus ->
            MobileAds.setRequestConfiguration(
                RequestConfiguration.Builder()
                    .setMaxAdContentRating("MA")
                    .setTestDeviceIds(
                        listOf(
                            "B61B73103C5389E767B9D089DEB1C6C6",
                            "50DD08E80BE7B7AD1AC8A2B55F065890",
                            "B3EEABB8EE11C2BE770B684D95219ECB"
                        )
                    )
                    .build()
            )

            AppLog.log("LocalDating", "mobile ads initialized $initializationStatus")
            (mainActivity.application as MainApplication).isAdsInitialized = true
            (mainActivity.application as MainApplication).adsInitializedListeners.publish(true)
            (mainActivity.application as MainApplication).loadInterstitial()
            (mainActivity.application as MainApplication).loadRewarded()
        }
    }

    /**
     * The Firebase listener is attached only between ON_START and ON_STOP of the given lifecycle.
     * Firebase calls it right after registration with the current user, so every start re-checks
     * auth.
     */
    fun listenForAuth(listener: (FirebaseAuth) -> Unit, lifecycle: Lifecycle = this.lifecycle) {
        lifecycle.addObserver(object : LifecycleObserver {
            // One listener instance per call, so the same object is added and removed.
            private val authStateListener = FirebaseAuth.AuthStateListener { listener(it) }

            @Suppress("unused")
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            fun start() {
                FirebaseAuth.getInstance().addAuthStateListener(authStateListener)
            }

            @Suppress("unused")
            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            fun stop() {
                FirebaseAuth.getInstance().removeAuthStateListener(authStateListener)
            }
        })
    }

    /**
     * updatePrompt hides the prompt for an hour after the time stored here.
     */
    private fun saveLastPromptTime() {
        (application as MainApplication).preferences
            .edit()
            .putLong("last_prompt_at", System.currentTimeMillis()).apply()
    }

    /**
     * Order matters: consent and ads start first, then the saved login state is restored, then the
     * layout is set, and only then are observers that touch views registered. The auth listener
     * comes last, so its first call sees the restored loginState.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ConsentDebugSettings.Builder(this).addTestDeviceHashedId("6DBE24A70B1CD4D2E323BE976AE91609").build()
        val params = ConsentRequestParameters.Builder().build()
        Log.d("LocalDating", "consentForm request")

        // Runs after the consent info refresh succeeds. It shows the consent form if one is
        // required, then starts ads once consent allows requests.
        fun onConsentFormUpdated() {
            Log.d("LocalDating", "consentForm updated")
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(this) { formError: FormError? ->
                Log.d("LocalDating", String.format("consentForm %s: %s", formError?.errorCode, formError?.message))

                if (consentInformation.canRequestAds()) {
                    initAds()
                }
            }
        }

        fun logConsentError(it: FormError) {
            Log.d("LocalDating", String.format("consentForm  %s: %s", it.errorCode, it.message))
        }

        // canRequestAds is also checked at once, using consent from an earlier session, so ads
        // need not wait for the refresh. adsInitStarted stops a second start.
        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        consentInformation.requestConsentInfoUpdate(this, params, { onConsentFormUpdated() }) { formError ->
            logConsentError(formError)
        }
        if (consentInformation.canRequestAds()) {
            initAds()
        }

        val app = (applicationContext as MainApplication)

        val defaultPreferences = app.preferences

        AppLog.log("LocalDating", "onCreate")

        // In an instant app the purchase refresh loop starts here and repeats every minute.
        if (com.google.android.instantapps.InstantApps.isInstantApp(this)) {
            scheduleRefresh()
        }

        // Every resume re-runs updateState, so changes made while away (such as a granted
        // permission) take effect.
        this.lifecycle.addObserver(object : LifecycleObserver {
            @Suppress("unused")
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun resume() {
                updateState()
            }

            @Suppress("unused")
            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            fun pause() {
            }
        })
        AppLog.log("LocalDating", "onCreate ${intent.getStringExtra("action")}")

        // With no saved state the login index is 0, which is NOT_AUTHENTICATED.
        shownBuyWall = savedInstanceState?.getBoolean("shown_buy_wall", false) ?: false
        this@MainActivity.loginUuid = savedInstanceState?.getSerializable("login_uuid") as UUID?
        loginState = LoginState.values()[savedInstanceState?.getInt("login_state") ?: 0]
        AppLog.log("LocalDating", "restored login state $loginState")

        val application = this.application as MainApplication

        // The fragment callbacks are registered only while resumed. Each direct child fragment
        // that resumes refreshes the toolbar and re-picks the guide step. The false flag leaves
        // nested fragments out.
        this.lifecycle.addObserver(object : LifecycleObserver {
            private val callbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
                    updateToolbarForFragment(f)
                    updateGuide()
                }
            }

            @Suppress("unused")
            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            fun pause() {
                this@MainActivity.supportFragmentManager.unregisterFragmentLifecycleCallbacks(callbacks)
            }

            @Suppress("unused")
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun resume() {
                this@MainActivity.supportFragmentManager.registerFragmentLifecycleCallbacks(callbacks, false)
            }
        })

        // Views are looked up only after this call.
        setContentView(R.layout.main_activity)

        val refresh = findViewById<SwipeRefreshLayout>(R.id.refresh)
        // Pull to refresh is disabled once the main screen is ready
        refresh.setOnChildScrollUpCallback { _: SwipeRefreshLayout, _: View? ->
            (screenState ?: ScreenState.NOT_REGISTERED).isAtLeast(ScreenState.READY)
        }

        // Any change of the checkbox, checked or unchecked, marks every guide step seen. Then, in
        // the background, each guide offer still unanswered is answered NOPE. updateGuide runs
        // afterwards on the UI thread.
        findViewById<CheckBox>(R.id.hide_pending_matches).setOnCheckedChangeListener { _, _ ->
            AppLog.log("LocalDating", "hide guide button pressed")
            GuideStep.values().forEach { step ->
                AppLog.log("LocalDating", "marking guide seen $step")
                application.markGuideSeen(step)
            }

            runInBackground {
                val offers = application.guideDao.getOffers().filter {
                    it.offerCause == OfferCause.GUIDE.ordinal
                }
                for (offer in offers) {
                    if (offer.response == SwipeChoice.NONE.ordinal) {
                        offer.response = SwipeChoice.NOPE.ordinal
                        application.guideDao.updateOffer(offer)
                    }
                }
                this@MainActivity.runOnUiThread { updateGuide() }
            }
        }

        WorkManager.getInstance()
                .getWorkInfosByTagLiveData("loading_work_tag")
                .observe(this) { data: List<WorkInfo> ->
                    workInfos = data
                    // Update work is preferred over other unfinished work, so the details-update
                    // check in updateState sees it.
                    pendingWork = (data.firstOrNull { d -> d.tags.contains("update") && !d.state.isFinished }
                            ?: data.firstOrNull { !it.state.isFinished })
                    AppLog.log("LocalDating", "work data changed $pendingWork")
                    updateRefreshing()
                    updateState()
                }

        application.loadingState.observe(this) { state ->
            AppLog.log("LocalDating", "querying location state changed to $state")
            updateRefreshing()
            updateState()
        }

        // Starts the system dialog for a resolvable location error. A RESULT_OK under request code
        // 7_190 restarts the location query in onActivityResult.
        application.resolvableErrors.observe(this) { resolutionRequired: ResolvableApiException? ->
            resolutionRequired?.startResolutionForResult(this@MainActivity, 7_190)
        }

        val dao = application.guideDao
        // Each new match is marked seen in the background and shown as its own MatchFragment with
        // confetti. Several matches in one emission are all pushed under "main-backstack", so back
        // walks through them one by one.
        dao.getNewMatches().observe(
                this@MainActivity
        ) {
            AppLog.log("LocalDating", "matches updated")
            for (match in it) {
                val tag = String.format("match_fragment_%s", match.id)
                AppLog.log("LocalDating", "showing match ${match.id}")

                runInBackground {
                    match.status = MessageReadState.SEEN.ordinal
                    dao.updateMatch(match)
                }

                commitFragment(
                    CommitMethod.REPLACE,
                    MatchFragment.newInstance(match.id),
                    tag,
                    "main-backstack"
                )
                showConfetti()
            }
        }

        // The spinner is cleared at once. updateRefreshing turns it back on while work or a
        // location query is pending.
        refresh.setOnRefreshListener {
            refresh.isRefreshing = false
            application.refreshPurchases()
            application.requestData()
        }
        // A screen closing (the update wizard among them) checks the state again, so changed
        // settings are sent while the user stays in the app.
        supportFragmentManager.addOnBackStackChangedListener { updateState() }

        val mainActivity = this
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Text and image children of the toolbar, but not image buttons, act as one button. The
        // top fragment handles the click if it provides toolbar data. Otherwise the click toggles
        // the profile overview: back if it is on top, pushed if not.
        for (i in 0 until toolbar.childCount) {
            val child = toolbar.getChildAt(i)
            if ((child is ImageView && child !is ImageButton) || child is TextView) {
                child.setOnClickListener {
                    val lastOrNull = supportFragmentManager.fragments.lastOrNull()
                    if (lastOrNull is ToolbarDataProvider) {
                        lastOrNull.onToolbarClicked()
                    } else {
                        Log.d("LocalDating", "current: ${lastOrNull?.javaClass}")
                        if (lastOrNull is ProfileOverviewFragment) {
                            mainActivity.onBackPressed()
                        } else {
                            mainActivity.commitFragment(
                                CommitMethod.REPLACE,
                                ProfileOverviewFragment.newInstance(),
                                "profile-overview",
                                "profile-overview-backstack"
                            )
                        }
                    }
                }
            } else {
                AppLog.log("LocalDating", child.javaClass.toString())
            }
        }

        setSupportActionBar(toolbar)

        // Signed out and not yet authenticating: the app session is logged out and the onboarding
        // activity is opened for result 17_390. Signed in while still at or below AUTHENTICATING:
        // the login worker is enqueued and its id kept in loginUuid.
        fun onAuthStateChanged(firebaseAuth: FirebaseAuth) {
            val currentUser = firebaseAuth.currentUser

            if (this@MainActivity.loginState != LoginState.AUTHENTICATING && currentUser == null) {
                application.logout()
                this@MainActivity.loginState = LoginState.AUTHENTICATING
                AppLog.log("LocalDating", "not logged in, opening authui")
                // Onboarding is launched only on API 17 and above. On older devices loginState
                // still moves to AUTHENTICATING.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    this@MainActivity.logEvent("onboard_show")
                    this@MainActivity.startActivityForResult(
                            DatingOnboardingActivity.createIntent(
                                    this@MainActivity,
                                    1,
                                    0,
                                    true
                            ), 17_390
                    )
                }
                updateState()
            } else if (this@MainActivity.loginState.isAtMost(LoginState.AUTHENTICATING) && currentUser != null) {
                AppLog.log("LocalDating", "authenticated, submitted loginWorker")
                loginState = LoginState.LOGGING_IN
                loginUuid = LoginWorker.enqueueLogin()
            }
        }

        this.listenForAuth(::onAuthStateChanged)
        application.refreshPurchases()

        // Re-applies toolbar data when user details change, but only if the top fragment is
        // resumed.
        fun updateToolbar(details: UserDetails) {
            val lastOrNull = supportFragmentManager.fragments.lastOrNull()
            if (lastOrNull != null && lastOrNull.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                updateToolbarForFragment(lastOrNull)
            }
        }

        application.userDetails.listen(
            this@MainActivity,
            ::updateToolbar
        )
    }

    /**
     * A fragment that provides toolbar data sets the back arrow, title (default toolbarTitle),
     * toolbar and banner visibility, and avatar. Any other fragment gets no back arrow, the
     * default title, a visible toolbar and banner, and the default avatar.
     */
    fun updateToolbarForFragment(f: Fragment) {
        val toolbarDetails = (f as? ToolbarDataProvider)?.toolbarDetails
        val showBackButton = toolbarDetails?.showBackButton == true
        val bannerWrapper = findViewById<FrameLayout?>(R.id.ads_wrapper)
        supportActionBar?.setDisplayHomeAsUpEnabled(showBackButton)
        supportActionBar?.setDisplayShowHomeEnabled(showBackButton)
        if (toolbarDetails != null) {
            AppLog.log(
                "LocalDating",
                "toolbar ${f.javaClass.name} is dataprovider"
            )
            AppLog.log("LocalDating", "toolbar current details $toolbarDetails")
            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            toolbar.title = toolbarDetails.title ?: getString(R.string.toolbarTitle)
            toolbar.visibility = if (toolbarDetails.toolbarVisible) View.VISIBLE else View.GONE
            AppLog.log("LocalDating", "toolbar updated to ${toolbarDetails.toolbarVisible}")
            loadToolbarAvatar(toolbarDetails.avatarUri)

            bannerWrapper?.visibility = if (toolbarDetails.showBanner) View.VISIBLE else View.GONE
        } else {
            AppLog.log(
                "LocalDating",
                "toolbar $f is not dataprovider"
            )
            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            toolbar.title = getString(R.string.toolbarTitle)
            toolbar.visibility = View.VISIBLE
            loadToolbarAvatar(null)

            bannerWrapper?.visibility = View.VISIBLE
        }
    }

    /**
     * The badge shows unseen matches plus unseen chats. Example: 2 matches and 3 chats show "5". A
     * total of 0 hides the badge.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menu = menu
        menuInflater.inflate(R.menu.main_toolbar, menu)
        matchesMenuItem = menu?.findItem(R.id.action_matches)
        val matchesButton = matchesMenuItem?.actionView

        matchesButton?.setOnClickListener {
            AppLog.log("LocalDating", "matches")
            if (hasMatchesFragment) {
                hideMatches()
            } else {
                showMatches()
            }
        }
        (application as MainApplication).guideDao.getUnseenCounts().observe(this) { count ->
            matchesButton?.findViewById<TextView?>(R.id.badge)?.let {
                val c = count.matchCount + count.chatCount
                it.text = c.toString()
                it.visibility = if (c > 0) View.VISIBLE else View.GONE
            }
        }
        updateRewardEntry()
        return true
    }

    /** Watching the reward video hides the ads, so it is offered only while ads show. */
    private fun updateRewardEntry() {
        val application = application as MainApplication
        menu?.findItem(R.id.action_reward)?.isVisible = !application.isPremium && application.shouldShowAds
    }

    /**
     * Signing out fires the auth listener, which opens onboarding again.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_sign_out -> {
                FirebaseAuth.getInstance().signOut()
                return true
            }
            R.id.action_reward -> {
                showRewardScreen()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Posts refreshTask 60 seconds from now. The task then keeps rescheduling itself.
     */
    private fun scheduleRefresh() {
        handler.postDelayed(refreshTask, 60_000)
    }

    override fun onDestroy() {
        handler.removeCallbacks(refreshTask)
        super.onDestroy()
    }

    /**
     * when takes the first matching branch. Request code 23_452 is handled before the application
     * is consulted. Any other code goes to the application first, and only codes it declines reach
     * the login and location branches below or the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val mainApplication = applicationContext as MainApplication

        AppLog.log("LocalDating", "onActivityResult $requestCode $resultCode")
        AppLog.log("LocalDating", "onActivityResult requestCode $requestCode resultCode $resultCode")
        when {
            requestCode == 23_452 -> {
                VerifyMailWorker.enqueueVerifyMail()
            }
            mainApplication.handleActivityResult(requestCode, resultCode, data) -> {
                return
            }
            // The onboarding result counts only while authenticating. A late result in another
            // state falls through to the superclass.
            requestCode == 17_390 && loginState == LoginState.AUTHENTICATING -> {
                if (resultCode == Activity.RESULT_OK) {
                    AppLog.log(
                            "LocalDating",
                            "Woop woop ${FirebaseAuth.getInstance().currentUser}"
                    )
                    loginUuid = LoginWorker.enqueueLogin()
                    loginState = LoginState.LOGGING_IN

                    logEvent("firebase_login_success")
                } else {
                    logEvent("firebase_login_failed")
                    AppLog.log("LocalDating", "login failed..?")
                    // Sign in failed
                    loginState = LoginState.NOT_AUTHENTICATED
                    // Sign-in failure closes the activity instead of staying on the login screen.
                    finish()
                }
            }
            requestCode == 7_190 -> {
                if (resultCode == Activity.RESULT_OK) {
                    mainApplication.startLocationQuery()
                }
            }
            else -> {
                AppLog.log("LocalDating", "not handled by mainActivity, passing it on")
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * The notification id is logged once, then removed, so later resumes of the same intent do not
     * log it again.
     */
    override fun onResume() {
        super.onResume()

        val notificationId = intent.getStringExtra("ab_notification_id")
        if (!notificationId.isNullOrEmpty()) {
            logEvent("opened_notification_$notificationId")
        }
        intent.removeExtra("ab_notification_id")

        Log.d("LocalDating", "intent $intent")
    }

    /**
     * commitAllowingStateLoss lets updateState remove fragments even after the instance state has
     * been saved.
     */
    fun removeFragment(fragment: Fragment) {
        AppLog.log(
                "LocalDating",
                "removing fragment ${fragment.tag} ${fragment.javaClass}"
        )
        supportFragmentManager.beginTransaction()
                .remove(fragment)
                .commitAllowingStateLoss()
    }

    /**
     * Example: one work tagged "register" that is still RUNNING returns true for "register". Once
     * it is SUCCEEDED or FAILED it returns false.
     */
    fun hasWorkWithTag(tag: String): Boolean {
        val workData = workInfos
        return workData != null && workData.isNotEmpty()
                && workData.any { d -> d.tags.contains(tag) && !d.state.isFinished }
    }

    /**
     * Returns true only when storage write permission is already granted. Otherwise it starts a
     * request with its rationale and returns false, so the caller must wait for the grant.
     */
    fun checkStoragePermission(): Boolean {
        val permissions =
            mapOf(Manifest.permission.WRITE_EXTERNAL_STORAGE to getString(R.string.permissionReadStorageRationale))

        val notGrantedPermissions = filterMissing(permissions.keys.toTypedArray())

        if (notGrantedPermissions.isNotEmpty()) {
            requestPermissions(notGrantedPermissions.map { id ->
                id to permissions[id]!!
            }.toMap())
            return false
        }

        return true
    }

    /**
     * createIntent uses SINGLE_TOP, so a notification reaching a running activity arrives here.
     * The new intent replaces the old one so that updateState sees its action.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val oldIntent = getIntent()
        AppLog.log("LocalDating", "onNewIntent old: ${oldIntent?.getStringExtra("action")}")
        setIntent(intent)
        AppLog.log("LocalDating", "onNewIntent new: ${intent?.getStringExtra("action")}")

        updateState()
    }

    /**
     * Skipped unless resumed. It loads the given URI, or the user's own profile image when null,
     * with a default placeholder. The image is circle-cropped to the toolbar height and set as the
     * toolbar logo. profileImages is read only for the log.
     */
    fun loadToolbarAvatar(avatarUri: String?) {
        Log.d("LocalDating", "toolbar loadAvatar $avatarUri")
        val profileImages = (applicationContext as MainApplication).userDetails.getCandidates(
                "profile_images_candidates"
        )
        AppLog.log(
                "LocalDating",
                "loadAvatar $avatarUri profileImages $profileImages"
        )

        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            AppLog.log("LocalDating", "loadAvatar not resumed")
            return
        }

        val size = resources.getDimensionPixelSize(R.dimen.toolbar_height)
        val request = Glide.with(this).let {
            if (avatarUri != null) {
                it.load(avatarUri)
            } else {
                it.load((application as MainApplication).profileImageUrl)
            }
        }

        request
            .placeholder(R.drawable.ic_avatar_default)
            .circleCrop()
            .into(object : SimpleTarget<Drawable>(size, size) {
                override fun onResourceReady(
                        resource: Drawable,
                        transition: Transition<in Drawable>?
                ) {
                    AppLog.log("LocalDating", "loadAvatar resourceReady")

                    runOnUiThread {
                        findViewById<Toolbar>(R.id.toolbar).logo = resource
                    }
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    AppLog.log("LocalDating", "loadAvatar loadFailed")
                }
            })
    }

    /**
     * Saves login state by ordinal, the buy-wall flag and the login work id. onCreate restores
     * these three keys.
     */
    private fun saveState(outState: Bundle?) {
        AppLog.log("LocalDating", "saving login state $loginState")
        outState?.putInt("login_state", loginState.ordinal)
        outState?.putBoolean("shown_buy_wall", shownBuyWall)
        outState?.putSerializable("login_uuid", this@MainActivity.loginUuid)
    }

    /**
     * Both overrides save, so the state is kept whichever one the system calls.
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)

        saveState(outState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        saveState(outState)
    }

    /**
     * findView gets the content root and returns the view to highlight. Most steps return the root
     * itself, and EXTRA_GUIDE returns the toolbar.
     */
    data class Action(val title: Int, val findView: MainActivity.(View) -> View)

    /**
     * One slot of the guide overlay: its title text, arrow and highlight container.
     */
    data class ActionIds(val titleId: Int, val arrowId: Int, val highlightId: Int) {
        val allIds
            get() = listOf(titleId, arrowId, highlightId)
    }

    /**
     * updateGuide walks these steps in declaration order, so the order sets which unseen step is
     * shown first. showCondition and hideCondition are tested against the top fragment.
     */
    enum class GuideStep(
        @StringRes val titleRes: Int,
        @StringRes val descriptionRes: Int,
        val actions: List<Action>,
        val swipeDirections: List<Direction>,
        val showCondition: (Fragment) -> Boolean,
        val hideCondition: (Fragment) -> Boolean,
        val dismissible: Boolean = false
    ) {
        NOPE_GUIDE(
                R.string.guide_nope_title,
                R.string.guide_nope_description,
                listOf(Action(R.string.guide_nope_button) { it }),
                listOf(Direction.Left),
                { f: Fragment -> f.tag == "main_fragment" },
                { f -> f.tag == "main_fragment" }),
        LIKE_GUIDE(
                R.string.guide_like_title,
                R.string.guide_like_description,
                listOf(Action(R.string.guide_like_button) { it }),
                listOf(Direction.Right),
                { f: Fragment -> f.tag == "main_fragment" },
                { f -> f.tag == "main_fragment" }),
        MATCHES_GUIDE(
                R.string.guide_matches_title,
                R.string.guide_matches_description,
                listOf(Action(R.string.guide_matches_button) { it }),
                listOf(),
                { f: Fragment -> f is MatchesFragment },
                { f -> f is MatchesFragment }
        ),
        OPEN_MATCH_GUIDE(
                R.string.guide_open_match_title,
                R.string.guide_open_match_description,
                listOf(Action(R.string.guide_retract_match_button) { it }),
                listOf(),
                { f: Fragment -> f is ConversationFragment },
                { f -> f is ConversationFragment }
        ),
        TYPE_MESSAGE_GUIDE(
                R.string.guide_type_message_title,
                R.string.guide_type_message_description,
                listOf(Action(R.string.guide_type_message_button) { it }),
                listOf(),
                { f: Fragment -> f is ConversationFragment },
                { f -> f is ConversationFragment }
        ),
        SEND_MESSAGE_GUIDE(
                R.string.guide_send_message_button,
                R.string.guide_send_message_description,
                listOf(Action(R.string.guide_send_message_button) { it }),
                listOf(),
                { f: Fragment -> f is ConversationFragment },
                { f -> f is ConversationFragment }
        ),
        /**
         * One of the two steps for which back is not swallowed: onBackPressed marks it seen and
         * lets back go on.
         */
        GO_BACK_TO_MATCHES_GUIDE(
                R.string.guide_back_to_matches_title,
                R.string.guide_back_to_matches_description,
                listOf(Action(R.string.guide_okay) { it }),
                listOf(),
                { f: Fragment -> f is MatchFragment },
                { f -> f is MatchFragment },
                true
        ),
        GO_BACK_TO_OFFERS_GUIDE(
                R.string.guide_back_to_offers_title,
                R.string.guide_back_to_offers_description,
                listOf(Action(R.string.guide_okay) { it }),
                listOf(),
                { f: Fragment -> f.tag == "main_fragment" },
                { f -> f.tag == "main_fragment" },
                true
        ),
        REVERSE_GUIDE(
                R.string.guide_reverse_title,
                R.string.guide_reverse_description,
                listOf(Action(R.string.guide_reverse_swipe_button) { it }),
                listOf(),
                { f: Fragment -> f.tag == "main_fragment" },
                { f -> f.tag == "main_fragment" }
        ),
        EXTRA_GUIDE(
                R.string.guide_extra_title,
                R.string.guide_extra_description,
                listOf(Action(R.string.guide_extra_button) { findViewById(R.id.toolbar) }),
                listOf(Direction.Top),
                { f: Fragment -> f.tag == "main_fragment" },
                { f -> f.tag == "main_fragment" }
        ),
        GIFT_GUIDE(
                R.string.guide_gift_title,
                R.string.guide_gift_description,
                listOf(Action(R.string.guide_gift_button) { it }),
                listOf(Direction.Top),
                { f: Fragment -> f is ConversationFragment },
                { f -> f is ConversationFragment }
        ),
        MESSAGE_GUIDE(
                R.string.guide_message_title,
                R.string.guide_message_description,
                listOf(Action(R.string.guide_message_button) { it }),
                listOf(),
                { f: Fragment -> f is ConversationFragment },
                { f -> f is ConversationFragment }
        ),
        KEEP_SWIPING_GUIDE(
                R.string.guide_keep_swiping_title,
                R.string.guide_keep_swiping_description,
                listOf(Action(R.string.guide_keep_swiping_title) { it }),
                listOf(),
                { f: Fragment -> f.tag == "main_fragment" },
                { f -> f.tag == "main_fragment" }
        ),
        BOOST_GUIDE(
                R.string.guide_boost_title,
                R.string.guide_boost_description,
                listOf(Action(R.string.guide_view_details) { it }),
                listOf(),
                { f: Fragment -> f.tag == "main_fragment" },
                { f -> f.tag == "main_fragment" }
        ),
        CHECK_DETAILS_GUIDE(
                R.string.guide_check_details_title,
                R.string.guide_check_details_description,
                listOf(Action(R.string.guide_check_details_title) { it }),
                listOf(),
                { f: Fragment -> f.tag == "main_fragment" },
                { f -> f.tag == "main_fragment" },
                true
        ),
        OPEN_PROFILE_GUIDE(
                R.string.guide_check_details_title,
                R.string.guide_open_profile_description,
                listOf(Action(R.string.guide_check_details_title) { it }),
                listOf(),
                { f: Fragment -> f.tag == "main_fragment" },
                { f -> f.tag == "main_fragment" }
        );

        /**
         * Returns null when no entry has that exact name.
         */
        companion object {
            fun fromName(name: String): GuideStep? = values().find { it.name == name }
        }
    }

    /**
     * Slot i displays guide.actions[i]. With two slots, at most two actions are drawn, and a step
     * with one action hides the second slot.
     */
    val guideIds: List<ActionIds> = listOf(
            ActionIds(
                    R.id.offer_guide_title,
                    R.id.offer_guide_arrow,
                    R.id.offer_info_button
            ),
            ActionIds(
                    R.id.match_guide_title,
                    R.id.match_guide_arrow,
                    R.id.gift_info_button
            )
    )

    /**
     * Every view of the overlay, including all slot views, so hideGuide can hide them in one pass.
     */
    private val highlightViewIds: List<Int>
        get() = guideViewIds.toMutableList().apply {
            for (ids in guideIds) {
                addAll(ids.allIds)
            }
        }

    private val guideViewIds: List<Int>
        get() = listOf(
                R.id.guide_background,
                R.id.guide_title,
                R.id.guide_description,
                R.id.hide_pending_matches
        )

    /**
     * Keeps a guide highlight beside the view picked by findView. On each layout of that view it
     * flips the highlight above or below it and moves it by margins inside highlightWrapper.
     */
    class HighlightOnGlobalLayoutListener(
            val activity: MainActivity,
            private val findView: MainActivity.(View) -> View,
            val highlightWrapper: View,
            val highlight: ViewGroup
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        private var isDetached = false

        // The listener attaches only when the activity is resumed, because findObservedView
        // returns null otherwise. The destroy observer detaches it so it does not outlive the
        // activity.
        init {
            activity.lifecycle.addObserver(object : LifecycleObserver {
                @Suppress("unused")
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun destroy() {
                    detach()
                }
            })
            findObservedView()?.viewTreeObserver?.addOnGlobalLayoutListener(this)
        }

        // Removes itself from the activity list and, on API 16+, from the layout callbacks. The
        // flag makes any callback already queued do nothing.
        fun detach() {
            activity.highlightListeners.remove(this)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                findObservedView()?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            }
            isDetached = true
        }

        fun findObservedView(): View? = if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            null
        } else findView(activity, activity.findViewById(android.R.id.content))

        // Example: visible frame 2000 px tall, target top at y=600. 600 < 1000, so onTop is true:
        // the highlight goes below the target, rotated 180 degrees to point up. Its text is
        // rotated too, so the two turns cancel and it reads upright.
        override fun onGlobalLayout() {
            if (isDetached || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                return
            }

            try {
                val observed = findObservedView()
                if (observed != null) {
                    val wrapperLocation = IntArray(2)
                    highlightWrapper.getLocationOnScreen(wrapperLocation)
                    val observedLocation = IntArray(2)
                    observed.getLocationOnScreen(observedLocation)

                    val wm = (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                    val display = wm.defaultDisplay  // deprecated
                    val size = Point()
                    display.getSize(size)  // deprecated
                    val rect = Rect()
                    observed.rootView.getWindowVisibleDisplayFrame(rect)
                    size.x = rect.width()
                    size.y = rect.height()
                    val onTop = observedLocation[1] < size.y / 2

                    val layout =
                        activity.findViewById<LinearLayout>(R.id.guide_wrapper)
                    // START is given too: LinearLayout adds it when it is missing and then asks for
                    // another layout even when nothing changed, which would call this again.
                    layout.gravity = Gravity.START or if (onTop) Gravity.BOTTOM else Gravity.TOP

                    highlight.rotation = if (onTop) 180f else 0f

                    (0 until highlight.childCount)
                            .map { highlight.getChildAt(it) }
                            .first { it is TextView }
                            .rotation = if (onTop) 180f else 0f

                    // Centres the highlight under or over the target, relative to the wrapper, and
                    // clamps it at 0. Example: target x=300 wide 200, wrapper x=0, highlight 120
                    // wide gives x = 300 + 100 - 60 = 340. y is the target bottom when onTop, else
                    // the target top minus the highlight height.
                    val x = maxOf(observedLocation[0] - wrapperLocation[0] + observed.width / 2 - highlight.width / 2, 0)
                    val y = maxOf(observedLocation[1] - wrapperLocation[1] + if (onTop) observed.height else - highlight.height, 0)
                    val lp: FrameLayout.LayoutParams? = highlight.layoutParams as FrameLayout.LayoutParams?
                    if (lp == null || lp.leftMargin != x || lp.topMargin != y) {
                        highlight.layoutParams = (lp ?: FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT
                        )).apply {
                            leftMargin = maxOf(x, 0)
                            topMargin = maxOf(y, 0)
                        }
                    }
                }
            } catch (any: Throwable) {
                any.printStackTrace()
            }

        }
    }

    fun clearHighlightListeners() {
        // detach removes each listener from the list and from its view's layout callbacks.
        highlightListeners.toList().forEach { it.detach() }
    }

    /**
     * Drops the old highlights and records the step, then shows the overlay views and fills title
     * and description. Each slot is shown and wired up only if the step has an action for it.
     * updatePrompt then hides the prompt, since a guide is now set.
     */
    fun showGuide(guide: GuideStep) {
        Log.d("LocalDating", "showGuide")
        clearHighlightListeners()

        currentGuide = guide
        guideListener?.invoke()
        val overlay = findViewById<View>(R.id.guide_wrapper)
        overlay.startAnimation(getPulseAnimation())

        for (id in guideViewIds) {
            val guideView = findViewById<View?>(id) ?: continue
            guideView.showWithAnimation()
        }
        findViewById<CheckBox>(R.id.hide_pending_matches).isChecked = false
        findViewById<TextView>(R.id.guide_title).text = getString(guide.titleRes)
        findViewById<TextView>(R.id.guide_description).text = getString(guide.descriptionRes)

        // The arrow and title of each shown slot blink, and a new highlight listener is added for
        // it.
        guideIds.forEachIndexed { index, ids ->
            val action = guide.actions.getOrNull(index)
            for (id in ids.allIds) {
                val guideView = findViewById<View?>(id) ?: continue

                if (action != null) {
                    guideView.showWithAnimation()
                } else {
                    guideView.hideWithAnimation()
                }
            }

            if (action != null) {
                findViewById<TextView>(ids.titleId).text = getString(action.title)

                for (id in listOf(ids.arrowId, ids.titleId)) {
                    findViewById<View>(id).startAnimation(blinkAnimation(blinkDuration()))
                }

                val highlightWrapper = findViewById<View>(R.id.guide_highlight_wrapper)
                val highlight = findViewById<ViewGroup>(ids.highlightId)
                highlightListeners.add(HighlightOnGlobalLayoutListener(this, action.findView, highlightWrapper, highlight))
            }
        }

        updatePrompt()
    }

    /**
     * Unlike hideGuide, this stores the step as seen, so updateGuide will not offer it again.
     */
    fun markGuideSeen() {
        clearHighlightListeners()

        AppLog.log("LocalDating", "markGuideSeen")
        currentGuide?.let {
            (application as MainApplication?)?.markGuideSeen(it)
        }
        hideGuide()
    }

    /**
     * Only hides. The step stays unseen and can return on the next updateGuide. The overlay views
     * are touched only when a guide was showing, but the prompt is re-checked either way.
     */
    fun hideGuide() {
        Log.d("LocalDating", "hideGuide")

        if (currentGuide != null) {
            currentGuide = null

            guideListener?.invoke()

            findViewById<View>(R.id.guide_wrapper).clearAnimation()

            for (id in highlightViewIds) {
                val guideView = findViewById<View?>(id) ?: continue
                guideView.hideWithAnimation()
            }
        }
        updatePrompt()
    }

    /**
     * Fragments are asked from topmost down. The first that handles navigate-up stops the walk. If
     * none does, it is treated as a back press.
     */
    override fun onSupportNavigateUp(): Boolean {
        Log.d("LocalDating", "onSupportNavigateUp")
        val fragments = supportFragmentManager.fragments
        for (index in fragments.indices.reversed()) {
            val fragment = fragments[index]
            AppLog.log("LocalDating", "handling $index th fragment ${fragment.tag} ${fragment.javaClass}")
            if (fragment is NavigateUpListener && fragment.handleNavigateUp()) {
                AppLog.log("LocalDating", "is backPressListener and handled back press")
                return true
            }
        }
        onBackPressed()
        return true
    }

    /**
     * While an ordinary guide shows, back only hides it. A go-back guide is marked seen and back
     * then goes on. Fragments are asked topmost first before the default handling.
     */
    override fun onBackPressed() {
        val isGoBackGuide = listOf(GuideStep.GO_BACK_TO_OFFERS_GUIDE, GuideStep.GO_BACK_TO_MATCHES_GUIDE).contains(currentGuide)
        if (currentGuide != null && !isGoBackGuide) {
            hideGuide()
            return
        } else if (isGoBackGuide) {
            markGuideSeen()
        }
        AppLog.log("LocalDating", "backPressed")
        val fragments = supportFragmentManager.fragments
        for (index in fragments.indices.reversed()) {
            val fragment = fragments[index]
            AppLog.log("LocalDating", "handling $index th fragment ${fragment.tag} ${fragment.javaClass}")
            if (fragment is BackPressListener && fragment.handleBackPress()) {
                AppLog.log("LocalDating", "is backPressListener and handled back press")
                return
            }
        }
        AppLog.log("LocalDating", "default handling of back press")
        super.onBackPressed()
    }

    /**
     * Example: NOPE seen, LIKE unseen, top fragment MatchesFragment. LIKE's conditions fail, so
     * the walk goes on. MATCHES_GUIDE is unseen and matches, so it is shown and the loop breaks.
     * With no fragments, hideCondition yields null, so the loop stops at the first unseen step
     * without showing it.
     */
    fun updateGuide() {
        AppLog.log("LocalDating", "updateGuide")
        var hasGuide = false

        for (guide in GuideStep.values()) {
            val hasSeenGuide =
                    (application as MainApplication).hasSeenGuide(guide)
            AppLog.log("LocalDating", "updateGuide $guide hasSeenGuide: $hasSeenGuide")
            if (!hasSeenGuide) {
                Log.d("LocalDating", "havent seen guide")
                if (supportFragmentManager.fragments.lastOrNull()?.let {
                            guide.showCondition(it)
                        } == true) {
                    Log.d("LocalDating", "guide can be show on topmost fragment")
                    showGuide(guide)
                    AppLog.log(
                            "LocalDating",
                            "updateGuide is other type or offer type and can show guide"
                    )
                    hasGuide = true
                } else {
                    Log.d(
                            "LocalDating",
                            "guide cant be shown on topmost fragment ${supportFragmentManager.fragments.lastOrNull()?.tag}"
                    )
                }

                if (supportFragmentManager.fragments.lastOrNull()?.let {
                            guide.hideCondition(it)
                        } != false) {
                    break
                }
            } else {
                AppLog.log("LocalDating", "updateGuide is not other type")
            }
        }

        if (!hasGuide) {
            AppLog.log("LocalDating", "updateGuide doesn't have guide - hiding it")
            hideGuide()
        } else {
            AppLog.log("LocalDating", "updateGuide hasGuide")
        }

        // The top fragment is told about the new guide state, whether or not a guide is shown.
        val last = supportFragmentManager.fragments.lastOrNull()
        if (last is GuideAwareFragment) {
            last.onGuideUpdated()
        }
    }

    /**
     * The spinner shows when work is pending or location is being queried, unless a visible
     * fragment hides refreshing. With no earlier change, refreshDiff is negative because of
     * Long.MAX_VALUE, so it lands in the tick branch.
     */
    fun updateRefreshing() {
        val application = application as MainApplication
        val queryingLocation = application.loadingState.value == true
        val refreshing = pendingWork != null
                || queryingLocation
        val visible = !supportFragmentManager.fragments.any { it.isVisible && it is HidesRefreshing }
        val actuallyRefreshing = visible && refreshing
        val refresh = findViewById<SwipeRefreshLayout>(R.id.refresh)
        val lastRefreshChange = lastRefreshChange
        val refreshDiff = System.currentTimeMillis() - (lastRefreshChange ?: Long.MAX_VALUE)
        if (refresh.isRefreshing != actuallyRefreshing) {
            AppLog.log("LocalDating", "refreshing changed")
            this.lastRefreshChange = System.currentTimeMillis()
        } else if (refreshDiff > DateUtils.SECOND_IN_MILLIS && actuallyRefreshing) {
            AppLog.log("LocalDating", "stall")
        } else {
            // just a tick, do nothing
            AppLog.log("LocalDating", "$refreshDiff time passed")
        }
        refresh.isRefreshing = actuallyRefreshing
        AppLog.log("LocalDating", "updating isRefreshing pendingWork: $actuallyRefreshing ${pendingWork}, queryingLocation: $queryingLocation")
    }

    /**
     * forceState overrides the computed visibility, but an active guide always hides the prompt.
     * Example: forceState false hides it. null shows it only on a visible main fragment in READY,
     * with a prompt found and none dismissed within the last hour.
     */
    fun updatePrompt(forceState: Boolean? = null) {
        AppLog.log("LocalDating", "updatePrompt")
        val wrapper = findViewById<LinearLayout>(R.id.prompt)

        val prompt = SetupPrompt.findFirstApplicable(this)

        val hasMainFragment = this.isMainFragmentVisible()
        val ready = screenState?.isAtLeast(ScreenState.READY) ?: false

        val promptExists = prompt != null

        val notRecentlyDismissed = System.currentTimeMillis() - (application as MainApplication).preferences.getLong("last_prompt_at", 0) > DateUtils.HOUR_IN_MILLIS
        val promptVisible = currentGuide == null && (forceState
                ?: (hasMainFragment && ready && promptExists && notRecentlyDismissed))

        AppLog.log("LocalDating", "forceState: $forceState, hasMainFragment: $hasMainFragment, ready: $ready, promptExists: $promptExists, notRecentlyDismissed: $notRecentlyDismissed, promptVisible: $promptVisible")

        wrapper.visibility = if (promptVisible) View.VISIBLE else View.GONE

        if (prompt != null && promptVisible) {
            findViewById<ImageView?>(R.id.prompt_image)?.setImageResource(prompt.imageRes)
            findViewById<TextView?>(R.id.prompt_title)?.text = prompt.titleProvider(this)

            findViewById<TextView?>(R.id.prompt_detail)?.text = prompt.messageProvider(this)

            // Up to two prompt buttons. A missing action hides its button.
            val buttons = mapOf(
                    R.id.prompt_button1 to prompt.buttons.getOrNull(0),
                    R.id.prompt_button2 to prompt.buttons.getOrNull(1))
            for ((id, button) in buttons) {
                setupPromptButton(id, button)
            }

            findViewById<View?>(R.id.prompt_dismiss)
                    ?.setOnClickListener { _: View -> dismissPrompt() }
        }
    }

    /**
     * A hidden button keeps its old click listener, but it cannot be tapped while gone.
     */
    fun setupPromptButton(id: Int, button: PromptAction?) {
        val promptButton = findViewById<Button?>(id)
        promptButton?.visibility = if (button != null) View.VISIBLE else View.GONE

        if (button != null) {
            promptButton?.text = button.actionLabel(this)
            promptButton?.setOnClickListener { it: View -> onPromptButtonClick(button, it) }
        }
    }

    private fun onPromptButtonClick(button: PromptAction, it: View?) {
        button.action(this@MainActivity)
    }

    /**
     * Saving the time hides the prompt for an hour, and updatePrompt applies that at once.
     */
    private fun dismissPrompt() {
        saveLastPromptTime()
        updatePrompt()
    }

    fun showOnboarding(refresh: Int, nextPage: Int, firstTime: Boolean) {
        commitFragment(
            CommitMethod.REPLACE,
            OnboardingFragment.newInstance(refresh, nextPage, firstTime),
            "onboard-tag",
            "onboard-tag"
        )
    }

    /**
     * Pops the back stack through the "matches-backstack" entry, along with whatever was pushed
     * above it, such as conversations and likers.
     */
    fun hideMatches() {
        supportFragmentManager.popBackStack("matches-backstack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    private fun showMatches() {
        logEvent("show_matches")
        commitFragment(
            CommitMethod.REPLACE,
            MatchesFragment.newInstance(),
            "matches_fragment",
            "matches-backstack"
        )
    }

    /**
     * The matches list is opened first when missing, so back from the conversation returns to it.
     * Both share "matches-backstack", so hideMatches closes both.
     */
    fun openConversation(matchId: String) {
        logEvent("show_conversation")
        AppLog.log("LocalDating", "opening conversation for match $matchId")
        if (!hasMatchesFragment) {
            AppLog.log("LocalDating", "doesn't have matches open, opening..")
            showMatches()
        }
        AppLog.log("LocalDating", "displaying conversation fragment for match $matchId")
        commitFragment(
            CommitMethod.REPLACE,
            ConversationFragment.newInstance(matchId),
            String.format("CONVERSATION_%s", matchId),
            "matches-backstack"
        )
    }

    fun openImageComposer(matchId: String, text: String, imageUri: String) {
        commitFragment(
            CommitMethod.REPLACE,
            ImageComposerFragment.newInstance(matchId, text, imageUri),
            "image_composer_tag",
            "matches-backstack"
        )
    }

    /**
     * Shares "matches-backstack", so it is closed together with the matches list.
     */
    fun showLikers() {
        logEvent("show_likers")
        commitFragment(
            CommitMethod.REPLACE,
            LikersFragment.newInstance(),
            "likers_fragment",
            "matches-backstack"
        )
    }

    fun showRewardScreen() {
        logEvent("show_reward_screen")
        showConfetti()
        commitFragment(
            CommitMethod.REPLACE,
            RewardFragment.newInstance(),
            "reward_fragment",
            "reward_backstack"
        )
    }

    fun showAnotherChance() {
        logEvent("show_another_chance_screen")
        showConfetti()
        commitFragment(
            CommitMethod.REPLACE,
            AnotherChanceFragment.newInstance(),
            "ANOTHER_CHANCE",
            "ANOTHER_CHANCE"
        )
    }

    fun showProfile(id: String, profileType: ProfileFragment.ProfileData.Type) {
        commitFragment(
            CommitMethod.REPLACE,
            ProfileFragment.newInstance(id, profileType),
            "profile-tag",
            "profile-tag"
        )
    }

    /**
     * The fragment comes from the application, which decides the buy-wall variant.
     */
    fun showBuyWall() {
        logEvent("show_buywall")
        val mainApplication = application as MainApplication
        commitFragment(
            CommitMethod.REPLACE,
            mainApplication.createBuyWallFragment(),
            "buy-wall-fragment",
            "buy-wall-backstack"
        )
    }

    /**
     * Builds one launch intent per mail app that handles mailto or views message/rfc822. It then
     * asks the server in the background. An HTTP 200 stores the address as verified and hides the
     * prompt. Any other code stores it as unverified, shows a toast and opens a chooser of mail
     * apps. Returning from that chooser (23_452) enqueues VerifyMailWorker.
     */
    fun verifyMail() {
        try {
            val mailApps = packageManager.queryIntentActivities(
                Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@company.example", null)), 0
            )
            val mailViewers = packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW).apply {
                type = "message/rfc822"
            }, 0)
            val intents = (mailApps + mailViewers)
                .mapNotNull { it.activityInfo.packageName }
                .distinct()
                .mapNotNull { packageManager.getLaunchIntentForPackage(it) }

            runInBackground {
                try {
                    val application = applicationContext as MainApplication
                    val response = application.datingService.verifyMail().execute()
                    AppLog.log("LocalDating", "tryVerifyMail")
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        AppLog.log("LocalDating", "VerifyMailWorker request success")
                        application.userDetails.putBoolean("mail_verified", true)
                        runOnUiThread { updatePrompt(false) }
                    } else {
                        AppLog.log("LocalDating", "VerifyMailWorker request code ${response.code()}")
                        application.userDetails.putBoolean("mail_verified", false)
                        runOnUiThread {
                            Toast.makeText(
                                this,
                                "Verify your e-mail by clicking the link in your e-mail inbox. (Don't forget to check trash folder.)",
                                Toast.LENGTH_LONG
                            ).show()
                            // The first app is the chooser's target and the rest are added as
                            // initial intents, so each listed app appears once.
                            if (intents.isNotEmpty()) {
                                val chooser = Intent.createChooser(intents.first(), getString(R.string.choose_email_app))
                                if (intents.size > 1) {
                                    chooser.putExtra(
                                        Intent.EXTRA_INITIAL_INTENTS,
                                        intents.subList(1, intents.size).toTypedArray()
                                    )
                                }
                                startActivityForResult(chooser, 23_452)
                            }
                        }
                    }
                } catch (e: Throwable) {
                    runOnUiThread {
                        Toast.makeText(this, getString(R.string.error_generic), Toast.LENGTH_LONG).show()
                    }
                    e.printStackTrace()
                }
            }
        } catch (e: Throwable) {
            Toast.makeText(this, getString(R.string.error_generic), Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }
    }

    /**
     * Particles come from a strip 50 px above the view, 50 px wider on each side, and fly in all
     * directions. At 900 particles per second for 150 ms, about 135 are emitted, each living 1.5 s
     * with fade-out.
     */
    fun showConfetti() {
        val konfetti = findViewById<KonfettiView>(R.id.konfetti)
        konfetti.build()
            .addColors(
                Color.YELLOW,
                Color.GREEN,
                Color.MAGENTA
            )
            .setDirection(0.0, 359.0)
            .setSpeed(1f, 5f)
            .setFadeOutEnabled(true)
            .setTimeToLive(1500)
            .addShapes(
                    Shape.RECT,
                    Shape.CIRCLE
            )
            .addSizes(Size(12))
            .setPosition(
                    -50f,
                    konfetti.width + 50f,
                    -50f,
                    -50f
            )
            .streamFor(
                900,
                150L
            )
    }

    /**
     * Fragments implementing ViewState are asked in manager order, and the first that returns true
     * stops the walk.
     */
    override fun onPermissionsMissing(): Boolean {
        supportFragmentManager.fragments.forEach {
            if (it is ViewState) {
                if (it.onPermissionsMissing()) {
                    return true
                }
            }
        }

        return true
    }

    /**
     * Same walk as onPermissionsMissing, for granted permissions.
     */
    override fun onPermissionsGranted(): Boolean {
        supportFragmentManager.fragments.forEach {
            if (it is ViewState) {
                if (it.onPermissionsGranted()) {
                    return true
                }
            }
        }

        return true
    }

    private fun isMainFragmentVisible(): Boolean {
        return supportFragmentManager.findFragmentByTag("main_fragment")?.isVisible ?: false
    }

    /**
     * Applies fade animations, then adds or replaces in fragment_container under tag, naming the
     * back-stack entry when given. When resumed it commits at once, with commitNow if
     * removeBackStack. Otherwise a one-shot observer commits on the next resume, so fragments are
     * never committed after the state is saved.
     */
    fun commitFragment(
        method: CommitMethod,
        fragment: Fragment,
        tag: String,
        addToBackstack: String? = null,
        removeBackStack: Boolean = false
    ) {
        AppLog.log("LocalDating", "commmitFragment $tag $addToBackstack")
        fun commit() {
            val transaction = supportFragmentManager.beginTransaction()
                    .setCustomAnimations(
                        R.anim.fragment_fade_enter,
                        R.anim.fragment_fade_exit,
                        R.anim.fragment_close_enter,
                        R.anim.fragment_close_exit
                    )
            when (method) {
                CommitMethod.ADD -> transaction.add(
                    R.id.fragment_container,
                    fragment,
                    tag
                )
                CommitMethod.REPLACE -> transaction.replace(
                    R.id.fragment_container,
                    fragment,
                    tag
                )
            }
            if (addToBackstack != null) {
                transaction.addToBackStack(addToBackstack)
            }
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                if (removeBackStack) transaction.commitNow() else transaction.commit()
            } else {
                // The observer removes itself before committing, so each deferred transaction runs
                // once. If the activity is destroyed before resuming, the transaction is dropped.
                lifecycle.addObserver(object : LifecycleObserver {
                    @Suppress("unused")
                    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                    private fun onResume() {
                        lifecycle.removeObserver(this)
                        if (removeBackStack) transaction.commitNow() else transaction.commit()
                    }
                })
            }
        }

        commit()
    }

    enum class CommitMethod { ADD, REPLACE }

    companion object {
        /**
         * CLEAR_TOP with SINGLE_TOP delivers the intent to a running instance through onNewIntent,
         * where updateState handles the "action" extra once the screen is ready.
         */
        fun createIntent(context: Context, actionType: String): Intent {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("action", actionType)
            intent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // A unique action keeps every intent distinct
            intent.action = UUID.randomUUID().toString()

            return intent
        }

        /**
         * Adds match_id, which updateState reads for the "match" action to open that conversation.
         */
        fun createMatchIntent(context: Context, matchId: String): Intent {
            return createIntent(context, "match").also {
                it.putExtra("match_id", matchId)
            }
        }

        /**
         * updateState opens matches and then either likers or the subscription flow.
         */
        fun createLikersIntent(context: Context): Intent {
            return createIntent(context, "show_likers")
        }

        /**
         * updateState handles "show_offers" by closing the matches back stack.
         */
        fun createOffersIntent(context: Context): Intent {
            return createIntent(context, "show_offers")
        }
    }
}

/*
 * Application base class that lazily builds the shared services: preferences, the UserDetails
 * wrapper over them, the Retrofit DatingService on an OkHttp client with the token interceptor,
 * and the Room database. onCreate registers Remote Config defaults before the billing base class
 * starts, routes purchase events to redeem workers and keeps the store's subscription and item
 * tokens in fields that isPremium and buildPurchaseWork read. A location query uses loadingState
 * as its in-progress flag. Every success, failure and cancel path sets it back to false and
 * publishes to resolvableErrors. Subclasses supply the API base URL and extra Remote Config
 * defaults.
 */
package fi.jalriria.localdating

import app.ui.AnalyticsUtils
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.room.Room
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.billing.ActivityProvider
import app.billing.BillingApplication
import billing.EventListener
import app.billing.PurchaseEvent
import app.billing.ResultEvent
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import common.AlternativeBuyWallFragment
import app.ui.logEvent
import app.ui.LogBuffer as AppLog
import app.ui.BuyWallFragment
import app.ui.Offer
import common.PaywallOptions
import app.ui.PhotoRequests
import app.ui.SkuFragment
import common.dialogPresenter
import common.enqueueAll
import common.isRemoteUrl
import common.resize
import fi.jalriria.iap.ProductType
import fi.jalriria.iap.QueueEventListeners
import fi.jalriria.iap.TransactionEvent
import fi.jalriria.localdating.pages.PhotoPage
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import util.runInBackground
import util.runOnLifecycle
import util.AppInstallChecks

abstract class MainApplication : BillingApplication() {

    companion object {
        /**
         * Uses the same pattern as dateFormat below, so dates serialised by Gson and formatted by
         * hand have the same shape.
         */
        val gson: Gson = GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                .create()
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)

        /**
         * The channel is created or updated only on Android O and later, and only in
         * non-debuggable builds. The id "apps-channel" is returned in every case, so callers can
         * always pass it to a notification builder.
         */
        fun getNotificationChannelId(context: Context): String {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !AppInstallChecks.isAppDebuggable(context)) {
                val name = context.getString(R.string.channel_name)
                val description = context.getString(R.string.channel_description)
                val importance = NotificationManager.IMPORTANCE_HIGH
                val channel = NotificationChannel("apps-channel", name, importance)
                channel.description = description
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                val notificationManager =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
            return "apps-channel"
        }

        /**
         * Builds new request objects on each call; requestData and onLogin both enqueue this list.
         */
        fun getDefaultWorkers(): List<OneTimeWorkRequest> {
            return listOf(
                    LoadOffersWorker.buildRequest(),
                    LoadMatchesWorker.buildRequest(),
                    LoadMessagesWorker.buildRequest(),
                    LoadLikersWorker.buildWorkRequest(),
                    LoadItemsWorker.buildWorkRequest(),
                    UpdateBoostWorker.buildWorkRequest(),
                    UpdateViewersWorker.buildRequest()
            )
        }

        enum class SubscriptionStrategy {
            SUBSCRIBE_HELP,
            BUYWALL_HELP,
            HELP_BUYWALL,
            SUBSCRIBE_BUYWALL_HELP,
            SUBSCRIBE_HELP_BUYWALL,
            SUBSCRIBE_BUYWALL;

            companion object {
                /**
                 * The match is exact and case-sensitive. Any unknown or misspelt name falls back
                 * to SUBSCRIBE_HELP, for example "subscribe_buywall" → SUBSCRIBE_HELP.
                 */
                fun fromName(name: String): SubscriptionStrategy {
                    return values().firstOrNull { it.name == name } ?: SUBSCRIBE_HELP
                }
            }
        }
    }

    data class DialogEvent(val requestCode: Int?, val type: DialogEventType)

    enum class DialogEventType {
        POSITIVE,
        NEGATIVE,
        NEUTRAL
    }

    var isAdsInitialized = false
    val adsInitializedListeners = QueueEventListeners<Boolean>()
    /**
     * Registered for activity lifecycle callbacks in onCreate. Its currentActivity is where the
     * purchase methods start SubscribeActivity and BuyWallActivity from.
     */
    private val activityTracker = ActivityProvider()
    /**
     * Handed to the billing base class via resultListeners. onRedeemFailed publishes a failed
     * result here for the request code.
     */
    val resultEvents = QueueEventListeners<ResultEvent>()
    val installListeners = QueueEventListeners<Boolean>()
    val dialogEvents = QueueEventListeners<DialogEvent>()
    /**
     * The location flow publishes a ResolvableApiException so the UI can ask the user to change
     * settings. It publishes null when a query ends with nothing to resolve.
     */
    val resolvableErrors = QueueEventListeners<ResolvableApiException>()

    val preferences: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(this) }
    /**
     * True only while a location query is in progress. setValue on MutableLiveData must run on the
     * main thread, which holds for the Task listeners and the main-looper location callback below.
     */
    val loadingState = MutableLiveData<Boolean>()
    /**
     * Stores its values in the same default SharedPreferences as preferences, using the shared
     * Gson for structured values.
     */
    val userDetails by lazy { UserDetails(gson, preferences) }
    val locationProvider by lazy { LocationServices.getFusedLocationProviderClient(this) }
    /**
     * The scalars converter is added first because Retrofit uses the first factory that accepts a
     * type. Gson accepts almost any type, so in the other order it would also take plain String
     * bodies.
     */
    val datingService: DatingService by lazy {
        Retrofit.Builder()
                .baseUrl(getApiBaseUrl())
                .client(httpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(DatingService::class.java)
    }
    /**
     * Only the 1-to-3 migration is registered here.
     */
    val database: DatingDatabase by lazy {
        Room.databaseBuilder(this, DatingDatabase::class.java, "dating.db")
                .addMigrations(Migration1To3())
                .build()
    }
    val guideDao by lazy { database.getGuideDao() }
    /**
     * A proxy is used only when the build config gives a non-empty host. PROXY_PORT must then
     * parse as an Int, otherwise building the client throws NumberFormatException. Each call goes
     * through AccessTokenInterceptor.
     */
    val httpClient: OkHttpClient by lazy {
        val proxyHost = BuildConfig.PROXY_HOST
        val httpProxy: Proxy? = if (!proxyHost.isNullOrEmpty()) {
            Proxy(Proxy.Type.HTTP, InetSocketAddress(proxyHost, BuildConfig.PROXY_PORT.toInt()))
        } else {
            null
        }
        OkHttpClient.Builder().apply {
            connectTimeout(2, TimeUnit.MINUTES)
            writeTimeout(2, TimeUnit.MINUTES)
            readTimeout(2, TimeUnit.MINUTES)
            httpProxy?.let { proxy(it) }
        }.addInterceptor(AccessTokenInterceptor(this)).build()
    }

    /**
     * Filled by loadInterstitial's callback and set to null when a load fails; showInterstitial
     * reads it.
     */
    var interstitialAd: InterstitialAd? = null
    var rewardedAd: RewardedAd? = null
    /**
     * Time of the last banner load; initBanner uses it to reload no more often than every 30 s.
     */
    private var lastBannerAdTime = 0L
    /**
     * Set by the querySubscriptions observer in onCreate. Each entry is passed on as a (purchase,
     * signature) pair, and any entry makes isPremium true.
     */
    var subscriptionTokens: Map<String, String>? = null
    var itemTokens: Map<String, String>? = null
    var fallbackSku: String? = null

    /**
     * Takes only the first location in a result. Whether or not one arrived, the query ends:
     * updates are removed, loadingState goes back to false and null is published.
     */
    val locationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationAvailability(availability: LocationAvailability?) {
            super.onLocationAvailability(availability)
            AppLog.log("LocalDating", "location availablity changed to $availability")
            if (availability?.isLocationAvailable == true) {
                // A fix may already be cached when availability returns, so the last known
                // location is tried without waiting for a result.
                requestLastLocation()
            }
        }

        override fun onLocationResult(result: LocationResult?) {
            super.onLocationResult(result)
            AppLog.log("LocalDating", "got location result $result")
            val location = result?.locations?.firstOrNull()
            if (location != null) {
                AppLog.log("LocalDating", "successfully fetched location $location")
                updateLocation(location)
            } else {
                AppLog.log("LocalDating", "location fetch failed - resetting location")
            }
            AppLog.log("LocalDating", "removing location updates, resetting state and publishing update")
            removeLocationUpdates()
            loadingState.value = false
            resolvableErrors.publish(null)
        }
    }

    /**
     * The day is in local time, so the key changes at midnight and dailySwipeCount starts again at
     * 0. Keys for earlier days stay in preferences.
     */
    val dailySwipeKey get() = "daily-swipes-" + DateFormat.format("dd-MM-yyyy", Date())
    val dailySwipeCount get() = preferences.getInt(dailySwipeKey, 0)

    /**
     * These getters read Remote Config on each access, so values activated after a fetch apply at
     * once without a restart.
     */
    val giftSku: String get() = FirebaseRemoteConfig.getInstance().getString("gift_sku")
    val messageSku: String get() = FirebaseRemoteConfig.getInstance().getString("message_sku")
    val messageSkus get() = FirebaseRemoteConfig.getInstance().getString("message_skus").split(",")
    val superLikesSku: String get() = FirebaseRemoteConfig.getInstance().getString("super_likes_sku")
    val superLikesSkus get() = FirebaseRemoteConfig.getInstance().getString("super_likes_skus").split(",")
    val boostSku: String get() = FirebaseRemoteConfig.getInstance().getString("boost_sku")
    val boostSkus get() = FirebaseRemoteConfig.getInstance().getString("boost_skus").split(",")
    val premiumSkus get() = FirebaseRemoteConfig.getInstance().getString("premium_skus").split(",")
    val oneTimePremiumSkus get() = FirebaseRemoteConfig.getInstance().getString("one_time_premium_skus").split(",")
    val premiumSku get() = getRemoteString("premium_sku")
    val premiumYearlySku get() = getRemoteString("premium_yearly_sku")
    val premiumMonthlySku get() = getRemoteString("premium_monthly_sku")
    val quarterlySku get() = getRemoteString("quaterly_sku")
    val oneTimePremiumSku get() = getRemoteString("one_time_premium")
    /**
     * toLong throws NumberFormatException if the remote value is not a whole number. The default 1
     * selects the alternative buy wall in createBuyWallFragment.
     */
    val buyWallType get() = getRemoteString("buy_wall_type").toLong()
    val offerCountDefault get() = FirebaseRemoteConfig.getInstance().getLong("offer_count_default")

    /**
     * Falls back to the current time before onCreate has stored the first-launch time.
     */
    val installedAtMs
        get() = preferences.getLong("installed_at_ms", System.currentTimeMillis())
    /**
     * Long.MAX_VALUE for premium users means no elapsed time compared against it can ever exceed
     * it.
     */
    val interstitialInterval
        get() = when {
            isPremium -> Long.MAX_VALUE
            else -> FirebaseRemoteConfig.getInstance().getLong("insterstitial_interval")
        }

    val subscriptionStrategy: SubscriptionStrategy
        get() = SubscriptionStrategy.fromName(FirebaseRemoteConfig.getInstance().getString("subscription_strategy"))

    /**
     * Either a subscription token known to the store or an active subscription recorded in
     * userDetails makes the user premium.
     */
    val isPremium: Boolean
        get() = subscriptionTokens?.isNotEmpty() == true || userDetails.isSubscriptionActive()

    /**
     * With no stored time the default 0 is always in the past, so ads show until setHideAdsUntil
     * stores a future time.
     */
    val shouldShowAds get() = System.currentTimeMillis() > preferences.getLong("hide_ads_until", 0L)

    fun getRemoteString(key: String): String = FirebaseRemoteConfig.getInstance().getString(key)

    /**
     * getString would return a default value for a key it doesn't know. This returns null instead
     * when the key is not among the keys reported by the merged `all` map.
     */
    fun getRemoteStringOrNull(key: String): String? {
        return if (FirebaseRemoteConfig.getInstance().all.keys.contains(key)) {
            FirebaseRemoteConfig.getInstance().getString(key)
        } else {
            null
        }
    }

    fun shouldShowBuyWall() = FirebaseRemoteConfig.getInstance().getBoolean("show_buywall_on_startup")

    /**
     * In free mode the search distance is not chosen in the details wizard but fixed. The remote
     * value "free_mode" turns it on; it is off by default.
     */
    val isFreeMode: Boolean
        get() = FirebaseRemoteConfig.getInstance().getBoolean("free_mode")

    override fun activityProvider(): ActivityProvider = activityTracker

    override fun resultListeners(): QueueEventListeners<ResultEvent> = resultEvents

    override fun getInAppSkus(): List<String> = oneTimePremiumSkus

    override fun getSubscriptionSkus(): List<String> = premiumSkus

    /**
     * Boost, message and super-like skus are reported together as consumables.
     */
    override fun getConsumableSkus(): List<String> = listOf(boostSkus, messageSkus, superLikesSkus).flatten()

    /**
     * The store's public key is a setting, the system property "localdating.license_key"; there is
     * none by default, and then only the server checks the purchase tokens.
     */
    override fun getLicenseKey(): String = System.getProperty("localdating.license_key") ?: ""

    /**
     * 0 gives the standard buy wall; any other value gives the alternative.
     */
    fun createBuyWallFragment(): Fragment {
        return if (buyWallType == 0L) BuyWallFragment.newInstance() else AlternativeBuyWallFragment.newInstance()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        AppLog.log("LocalDating", "attachBaseContext")
    }

    /**
     * Fetched values take effect only after activate. On a failed fetch the getters keep the
     * previously active values or the defaults.
     */
    private fun onRemoteConfigFetched(remoteConfig: FirebaseRemoteConfig, task: Task<Void>) {
        if (task.isSuccessful) {
            remoteConfig.activate()
            AppLog.log("LocalDating", "fetch success! boostSku: $boostSku, superLikesSku: $superLikesSku, premiumSku: $premiumSku")
        } else {
            AppLog.log("LocalDating", "fetch failed")
        }
    }

    /**
     * Run from onCreate with a 5 s delay, not during startup.
     */
    private fun initCrashlyticsAndAds() {
        AppLog.log("LocalDating", "initializing crashlytics")
        if (FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution()) {
            AppLog.log("LocalDating", "crashlytics report last execution did crash")
        }
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        AppLog.log("LocalDating", "initializing mobile ads")
        AppLog.log("LocalDating", "initializing performance collection")
        FirebasePerformance.getInstance().isPerformanceCollectionEnabled = true
    }

    /**
     * When ads are hidden this returns early and leaves any banner already in the container. The
     * container must hold nothing but the banner, because an existing first child is cast to
     * AdView.
     */
    fun initBanner(viewGroup: ViewGroup) {
        if (!shouldShowAds) return
        if (viewGroup.childCount == 0) {
            AppLog.log("LocalDating", "initializingBanner no banner yet exists")
            logEvent("show_banner")
            val windowManager = viewGroup.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)

            val density = outMetrics.density

            // Width in pixels is converted to dp for the adaptive size. For example, 1080 px at
            // density 2.625 gives 411 dp.
            var adWidthPixels = viewGroup.width.toFloat()

            // If the ad hasn't been laid out, default to the full screen width.
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }

            val adWidth = (adWidthPixels / density).toInt()
            val adSize =
                    AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
            val adView = AdView(viewGroup.context)
            adView.adUnitId = getString(R.string.banner_ad_unit_id)
            adView.adSize = adSize
            viewGroup.addView(adView)
            adView.adListener = BannerAdListener()
            adView.loadAd(AdRequest.Builder().build())
            lastBannerAdTime = System.currentTimeMillis()
        } else {
            val adView = viewGroup.getChildAt(0) as AdView
            // For example, a call 20 s after the last load only logs. A call 35 s after it
            // requests a new ad and restarts the clock.
            if (System.currentTimeMillis() - lastBannerAdTime > 30000L) {
                AppLog.log("LocalDating", "over 30s passed, requseting new ad")
                adView.loadAd(AdRequest.Builder().build())
                lastBannerAdTime = System.currentTimeMillis()
            }
            AppLog.log("LocalDating", "initializingBanner banner already exists")
        }
    }

    /**
     * Removes every child, so the next initBanner call builds a new AdView.
     */
    fun removeBanner(viewGroup: ViewGroup) {
        viewGroup.removeAllViews()
    }

    fun setHideAdsUntil(timeMs: Long) {
        preferences.edit().putLong("hide_ads_until", timeMs).apply()
    }

    override fun onCreate() {
        // WorkManager is set up by hand before any worker is enqueued further down in this method.
        // initialize throws if WorkManager was already initialised.
        WorkManager.initialize(this, Configuration.Builder().build())
        FirebaseApp.initializeApp(this)
        // RegisterMessagingTokenWorker sends this token at login and with the loaders.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { userDetails.putString("messaging_token", it) }

        // Runs once, while there is no candidate list yet. A locally stored image is preferred
        // over the server's profile_image, and nothing is stored when neither exists.
        if (!userDetails.contains("profile_images_candidates")) {
            val storedImage =
                    userDetails.getString("local_profile_image") ?: userDetails.getString("profile_image")
            if (storedImage != null) {
                userDetails.putCandidates(
                        "profile_images_candidates",
                        listOf(PhotoPage.PhotoCandidate(image = storedImage))
                )
            }
        }

        // Written only on the first launch, so installedAtMs stays the install time across later
        // starts.
        if (!preferences.contains("installed_at_ms")) {
            preferences.edit().putLong("installed_at_ms", System.currentTimeMillis()).apply()
        }
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        registerActivityLifecycleCallbacks(activityProvider())
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // Values here apply until a fetch is activated. Keys in getExtraDefaults replace these
        // because putAll runs after.
        val defaultsMap = mutableMapOf<String, Any>(
                "quaterly_sku" to "premium_quaterly_no_trial_14_99",
                "premium_monthly_sku" to "premium_monthly_free_trial_6_99",
                "premium_yearly_no_trial_sku" to "premium_yearly_no_trial_34_99",
                "boost_sku" to "boost_5",
                "super_likes_sku" to "super_like_5",
                "message_sku" to "message_5",
                "gift_sku" to "gift_1",
                "premium_sku" to "premium_monthly_free_trial_11_99_2",
                "premium_yearly_sku" to "one_time_premium_29_99",
                "insterstitial_interval" to 15L,
                "show_banner" to true,
                "show_buywall_on_startup" to true,
                "match_notification_title" to "You matched with %s",
                "regular_match_notification_message" to "%s Likes You Back!",
                "boost_match_notification_message" to "Thanks to Boost %s said Yes",
                "super_liked_match_notification_message" to "%s Super Liked You!",
                "premium_match_notification_message" to "Thanks to Premium You Found %s!",
                "super_liked_by_match_notification_message" to "You super liked %s!",
                "message_notification_title" to "%s",
                "message_notification_message" to "%s",
                "photo_notification_message" to "%s sent you a Photo",
                "liker_notification_title" to "%s likes you",
                "liker_notification_message" to "Connect with %s now!",
                "preferred_default_login" to "EMAIL",
                "disabled_login" to "",
                "rewind_requires_subscription" to false,
                "one_time_premium" to "one_time_premium_29_99",
                "subscription_strategy" to SubscriptionStrategy.SUBSCRIBE_BUYWALL_HELP.name,
                "premium_skus" to "premium_monthly_free_trial_9_99_5,premium_monthly_free_trial_9_99_6,premium_monthly_free_trial_9_99_7,premium_yearly__free_trial_34_99_2,premium_yearly__free_trial_34_99_3,premium_yearly__free_trial_29_99_2,premium_yearly__free_trial_29_99_3,premium_monthly_free_trial_9_99_3,premium_monthly_free_trial_14_99_3,premium_monthly_free_trial_14_99_4,premium_yearly__free_trial_59_99_2,premium_yearly__free_trial_59_99_3,premium_1,premium_2,premium_3,premium_4,premium_5,premium_6,premium_7,premium_weekly_1,premium_weekly_2,premium_weekly_3,premium_weekly_4,premium_weekly_5,premium_weekly_6,premium_weekly_7,premium_yearly_1,premium_yearly_2,premium_yearly_3,premium_yearly_4,premium_yearly_5,premium_yearly_6,premium_yearly_7,premium_monthly_1,premium_monthly_2,premium_monthly_3,premium_monthly_4,premium_monthly_5,premium_monthly_6,premium_monthly_7,premium_monthly_free_trial_11_99_2,premium_monthly_free_trial_6_99_2,premium_monthly_free_trial_9_99_2,premium_monthly_free_trial_14_99_2,premium_yearly__free_trial_34_99,premium_yearly__free_trial_29_99,premium_yearly__free_trial_49_99,premium_yearly__free_trial_59_99,premium_monthly_free_trial_6_99,premium_monthly_free_trial_9_99,premium_monthly_free_trial_11_99,premium_monthly_free_trial_14_99,premium_quaterly_no_trial_14_99,premium_quaterly_no_trial_19_99,premium_quaterly_no_trial_23_99,premium_quaterly_no_trial_29_99,premium_yearly_no_trial_34_99,premium_yearly_no_trial_49_99,premium_yearly_no_trial_59_99,premium_yearly_no_trial_74_99",
                "one_time_premium_skus" to "one_time_premium_29_99_2,one_time_premium_29_99_3,one_time_premium_69_99_2,one_time_premium_39_99_2,one_time_premium_69_99_2,one_time_premium_69_99_3,one_time_premium_1,one_time_premium_2,one_time_premium_3,one_time_premium_4,one_time_premium_5,one_time_premium_6,one_time_premium_29_99,one_time_premium_39_99,one_time_premium_59_99,one_time_premium_69_99",
                "boost_skus" to "boost_1,boost_2,boost_3,boost_4,boost_5,boost_6",
                "super_likes_skus" to "super_like_1,super_like_2,super_like_3,super_like_4,super_like_5,super_like_6",
                "message_skus" to "message_1,message_2,message_3,message_4,message_5,message_6",
                "enable_logrocket" to true,
                "offer_count_default" to 0L,
                "buy_wall_type" to 1
        )
        defaultsMap.putAll(getExtraDefaults())
        remoteConfig.setDefaultsAsync(defaultsMap.toMap())
        // The billing base class reads its sku lists from these values in onCreate.
        super.onCreate()
        // 3600 s is a one-hour cache expiry. A fetch within an hour of the last successful one
        // is served from the cache.
        remoteConfig.fetch(3600L).addOnCompleteListener { onRemoteConfigFetched(remoteConfig, it) }
        // The development id is for debuggable builds only; others keep each user's own.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) AnalyticsUtils.setUserId(getString(R.string.development_user))
        AnalyticsUtils.initialize(this)
        // When the billing layer reports transactions, every known item and subscription token is
        // queued for redemption.
        getTransactionListeners().add { if (it == TransactionEvent.TRANSACTIONS) enqueuePurchaseRedeem() }
        // Events lacking a purchase or a signature are ignored. A missing request code becomes -1,
        // and any type other than subscription or item does nothing.
        getPurchaseEvents().addListener(object : EventListener<PurchaseEvent> {
            override fun onEvent(t: PurchaseEvent) {
                val purchase = t.purchase
                val signature = t.signature
                val requestCode = t.requestCode ?: -1
                if (purchase != null && signature != null) {
                    when (t.type) {
                        ProductType.SUBSCRIPTION -> {
                            this@MainApplication.logEvent("subscription_event")
                            AppLog.log("LocalDating", "redeeming subscription purchase")
                            RegisterSubscriptionTokenWorker.enqueue(this@MainApplication, purchase, signature, requestCode)
                        }
                        ProductType.ITEM -> {
                            this@MainApplication.logEvent("item_event")
                            AppLog.log("LocalDating", "redeeming item purchase")
                            RedeemPurchaseTokenWorker.enqueue(purchase, signature, requestCode)
                        }
                        else -> {
                        }
                    }
                }
            }
        })
        // These observers stay registered for the life of the process. Until they first emit, both
        // maps are null, so isPremium depends on userDetails alone and buildPurchaseWork adds
        // nothing.
        querySubscriptions(premiumSkus).observeForever { subscriptionTokens = it }
        queryInApps(boostSkus + boostSkus + messageSkus + superLikesSkus + oneTimePremiumSkus).observeForever {
            itemTokens = it
        }
        AppLog.log("LocalDating", "scheduling late initialize")
        Handler().postDelayed({ initCrashlyticsAndAds() }, 5000)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val SDK_INT = Build.VERSION.SDK_INT
        if (SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Log.d("LocalDating", "scheduled notification")
            val intent = Intent(applicationContext, NotificationReceiver::class.java).apply {
                putExtra("titleExtra", "Dynamic Title")
                putExtra("textExtra", "Dynamic Text Body")
            }

            // From Android 12 (S) a PendingIntent must state its mutability, so FLAG_MUTABLE is
            // added there. FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent.
            val flags =
                    PendingIntent.FLAG_UPDATE_CURRENT or (if (SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            val pendingIntent = PendingIntent.getBroadcast(
                    applicationContext, 1, intent,
                    flags
            )
            // Ten minutes after this start. Setting the same PendingIntent again replaces the
            // earlier alarm, so each process start pushes it back. RTC does not wake the device.
            val triggerTimes = System.currentTimeMillis() + 10 * DateUtils.MINUTE_IN_MILLIS
            alarmManager[AlarmManager.RTC, triggerTimes] = pendingIntent
        }
    }

    /**
     * The platform does not call onTerminate on production devices, so the callbacks are in
     * practice unregistered only in emulated runs.
     */
    override fun onTerminate() {
        unregisterActivityLifecycleCallbacks(activityProvider())
        super.onTerminate()
    }

    private fun enqueuePurchaseRedeem() {
        val workManager = WorkManager.getInstance()
        workManager.enqueueAll(buildPurchaseWork())
    }

    /**
     * Does nothing while logged out. The messaging-token worker is added only while
     * "server_knows_ab_test" is unset.
     */
    fun requestData() {
        if (userDetails.contains("access_token")) {
            AppLog.log("LocalDating", "logged in, requesting data")
            val workManager = WorkManager.getInstance()
            val requests = getDefaultWorkers().toMutableList()
            if (!userDetails.contains("server_knows_ab_test")) {
                requests.add(RegisterMessagingTokenWorker.buildRequest())
            }
            workManager.enqueueAll(requests)
        }
    }

    /**
     * When userChanged is true, clearAllTables runs on the calling thread, and Room rejects it on
     * the main thread, so such callers must be off it. The data workers are queued only with a
     * usable local location. Purchase redemption is always added, and nothing is enqueued if the
     * list ends up empty.
     */
    fun onLogin(userChanged: Boolean) {
        AppLog.log("LocalDating", "onLogin")
        if (userChanged) {
            AppLog.log("LocalDating", "user changed, claearing db")
            database.clearAllTables()
            clearGuideFlags()
            initializeGuide()
        }
        val requests = ArrayList<OneTimeWorkRequest>()
        if (hasLocation()) {
            AppLog.log("LocalDating", "has location, updating it and refreshing!")
            requests.add(UpdateLocationWorker.buildRequest())
            requests.addAll(getDefaultWorkers())
        }
        if (userDetails.contains("messaging_token")) {
            requests.add(RegisterMessagingTokenWorker.buildRequest())
        }
        if (!userDetails.getBoolean("mail_verified")) {
            requests.add(VerifyMailWorker.buildWorkRequest())
        }
        requests.addAll(buildPurchaseWork())
        if (requests.size > 0) {
            WorkManager.getInstance().enqueueAll(requests)
        }
    }

    /**
     * The token is removed synchronously first, so AccessTokenInterceptor stops sending it right
     * away. The table wipe runs later in the background.
     */
    fun logout() {
        userDetails.remove("access_token")
        runInBackground {
            database.clearAllTables()
        }
    }

    override fun launchPurchase(sku: String, requestCode: Int) {
        logEvent("purchase")
        logEvent("purchase_$sku")
        super.launchPurchase(sku, requestCode)
    }

    fun reloadAndSubscribeSync(fallback: String? = null) {
        fallbackSku = fallback
        refreshPurchases()
        launchSubscription(premiumSku, -1)
    }

    /**
     * The store is opened only when no subscription token is known. Otherwise only the first token
     * is registered with the server, and only when isOnResume is true. A call with isOnResume
     * false and a known token changes nothing except fallbackSku.
     */
    fun subscribe(sku: String, requestCode: Int = -1, fallback: String? = null, isOnResume: Boolean = true) {
        fallbackSku = fallback
        AppLog.log("LocalDating", "subscribing onResume with $fallback sku fallback")
        val token = subscriptionTokens?.entries?.firstOrNull()
        if (token == null) {
            launchSubscription(sku, requestCode)
        } else {
            if (isOnResume) {
                RegisterSubscriptionTokenWorker.enqueue(this, token.key, token.value, requestCode)
            }
        }
    }

    /**
     * The server refused the purchase token of [skuId], so the purchase launched with
     * [requestCode] ends as failed.
     */
    fun onRedeemFailed(skuId: String, requestCode: Int) {
        AppLog.log("LocalDating", "redeeming $skuId failed")
        resultEvents.publish(ResultEvent(requestCode, false))
    }

    /**
     * Premium users buy the item directly. Everyone else is sent to SubscribeActivity with the
     * premium sku and the item sku. Nothing happens if there is no current activity or it is not a
     * LifecycleOwner.
     */
    fun purchaseSubscriptionOrItem(sku: String, requestCode: Int) {
        logEvent("purchaseSubscriptionOrItem")
        logEvent("purchaseSubscriptionOrItem_$sku")
        if (isPremium) {
            launchPurchase(sku, requestCode)
        } else {
            val activity = activityProvider().currentActivity()
            if (activity is LifecycleOwner) {
                runOnLifecycle(activity) {
                    activity.startActivity(SubscribeActivity.newIntent(this, premiumSku, sku))
                }
            }
        }
    }

    /**
     * isOnResume true opens the store's subscription flow for the sku. Otherwise the user is sent
     * to BuyWallActivity, which needs a current activity that is a LifecycleOwner.
     */
    fun purchaseSubscription(sku: String, requestCode: Int, isOnResume: Boolean) {
        if (isOnResume) {
            logEvent("subscribe")
            logEvent("subscribe_$sku")
            super.launchSubscription(sku, requestCode)
        } else {
            val activity = activityProvider().currentActivity()
            if (activity is LifecycleOwner) {
                runOnLifecycle(activity) {
                    activity.startActivity(BuyWallActivity.newIntent(this))
                }
            }
        }
    }

    /**
     * Runs in the background. Only the like and gift guides are checked, and if either is missing,
     * or forceCreate is set, all seven guide offers are inserted again. The seen flags are cleared
     * first so the user goes through the guides again.
     */
    fun initializeGuide(forceCreate: Boolean = false) {
        runInBackground {
            val noLikeGuide =
                    guideDao.getOffer(MainActivity.GuideStep.LIKE_GUIDE.name) == null
            val noGiftGuide =
                    guideDao.getOffer(MainActivity.GuideStep.GIFT_GUIDE.name) == null
            if (forceCreate || noLikeGuide || noGiftGuide) {
                Log.d("LocalDating", "forceCreate $forceCreate noLikeGuide $noLikeGuide noGiftGuide $noGiftGuide")
                clearGuideFlags()
                // Date(0) to Date(6) give the seven guide offers distinct, increasing timestamps
                // in the order inserted.
                guideDao.insert(
                        Offer(
                                MainActivity.GuideStep.NOPE_GUIDE.name,
                                "Nope or Swipe left",
                                18,
                                "https://api.dating.example/thumbs-down.jpg",
                                emptyList(),
                                "",
                                0.0f,
                                OfferCause.GUIDE.ordinal,
                                SwipeChoice.NONE.ordinal,
                                Date(0),
                                ExecutionOrder.OUT_OF_ORDER.ordinal
                        )
                )
                guideDao.insert(
                        Offer(
                                MainActivity.GuideStep.LIKE_GUIDE.name,
                                "Like or Swipe right",
                                18,
                                "https://api.dating.example/thumbs-up.jpg",
                                emptyList(),
                                "",
                                0.0f,
                                OfferCause.GUIDE.ordinal,
                                SwipeChoice.NONE.ordinal,
                                Date(1),
                                ExecutionOrder.OUT_OF_ORDER.ordinal
                        )
                )
                guideDao.insert(
                        Offer(
                                MainActivity.GuideStep.REVERSE_GUIDE.name,
                                "Reverse choice",
                                18,
                                "https://api.dating.example/reverse.jpg",
                                emptyList(),
                                "",
                                0.0f,
                                OfferCause.GUIDE.ordinal,
                                SwipeChoice.NONE.ordinal,
                                Date(2),
                                ExecutionOrder.OUT_OF_ORDER.ordinal
                        )
                )
                guideDao.insert(
                        Offer(
                                MainActivity.GuideStep.EXTRA_GUIDE.name,
                                "Super Like or Swipe up",
                                18,
                                "https://api.dating.example/super-like.jpg",
                                emptyList(),
                                "",
                                0.0f,
                                OfferCause.GUIDE.ordinal,
                                SwipeChoice.NONE.ordinal,
                                Date(3),
                                ExecutionOrder.OUT_OF_ORDER.ordinal
                        )
                )
                guideDao.insert(
                        Offer(
                                MainActivity.GuideStep.GIFT_GUIDE.name,
                                "Send gift",
                                18,
                                "https://api.dating.example/thumbs-up.jpg",
                                emptyList(),
                                "",
                                0.0f,
                                OfferCause.GUIDE.ordinal,
                                SwipeChoice.NONE.ordinal,
                                Date(4),
                                ExecutionOrder.OUT_OF_ORDER.ordinal
                        )
                )
                guideDao.insert(
                        Offer(
                                MainActivity.GuideStep.MESSAGE_GUIDE.name,
                                "Connect instantly",
                                18,
                                "https://api.dating.example/instant-connect.jpg",
                                emptyList(),
                                "",
                                0.0f,
                                OfferCause.GUIDE.ordinal,
                                SwipeChoice.NONE.ordinal,
                                Date(5),
                                ExecutionOrder.OUT_OF_ORDER.ordinal
                        )
                )

                guideDao.insert(
                        Offer(
                                MainActivity.GuideStep.BOOST_GUIDE.name,
                                "Boost your visibility",
                                18,
                                "https://api.dating.example/boost.jpg",
                                emptyList(),
                                "",
                                0.0f,
                                OfferCause.GUIDE.ordinal,
                                SwipeChoice.NONE.ordinal,
                                Date(6),
                                ExecutionOrder.OUT_OF_ORDER.ordinal
                        )
                )
            }
        }
    }

    /**
     * Key format "seen__guide_<NAME>" is shared with hasSeenGuide and markGuideSeen; a change must
     * be made in all three. All removals are committed with one apply.
     */
    fun clearGuideFlags() {
        val editor = preferences.edit()
        MainActivity.GuideStep.values().forEach {
            val flag = "seen__guide_${it.name}"
            editor.remove(flag)
        }
        editor.apply()
    }

    fun hasSeenGuide(guide: MainActivity.GuideStep): Boolean {
        val flag = "seen__guide_${guide.name}"
        AppLog.log("LocalDating", "hasSeenGuide $flag")
        return preferences.getBoolean(flag, false)
    }

    fun markGuideSeen(guide: MainActivity.GuideStep) {
        val flag = "seen__guide_${guide.name}"
        AppLog.log("LocalDating", "markSeenGuide $flag")
        preferences.edit().putBoolean(flag, true).apply()
    }

    fun markGiftReceived() {
        preferences.edit().putBoolean("gift_received", true).apply()
    }

    fun hasReceivedGift(): Boolean {
        return preferences.getBoolean("gift_received", false)
    }

    /**
     * Available when uses remain or nextAvailableAt has passed. For example, 0 uses with
     * nextAvailableAt a minute ago → true; 2 uses → true; no row → false.
     */
    fun hasItem(itemType: Int): Boolean {
        val item = guideDao.findItem(itemType)
        val itemCount = item?.uses ?: 0
        val itemTime = item?.nextAvailableAt?.time
        val timePassed = itemTime != null && System.currentTimeMillis() > itemTime
        AppLog.log("LocalDating", "hasItem $itemType $item: itemCount: $itemCount")
        return timePassed || itemCount > 0
    }

    fun incrementDailySwipes() {
        preferences.edit().putInt(dailySwipeKey, dailySwipeCount + 1).apply()
    }

    /**
     * Stored coordinates are always overwritten; the server update is queued only on a first fix
     * or a move of more than 0.1° in either axis. For example, lat 60.17 → 60.30 differs by 0.13
     * and queues UpdateLocationWorker, while 60.17 → 60.20 only stores.
     */
    private fun updateLocation(location: Location) {
        val details = userDetails
        val latitude = location.latitude.toFloat()
        val longitude = location.longitude.toFloat()
        // only refresh when no location was known yet or it moved noticeably
        val shouldRefresh = !hasLocation() ||
                abs(details.getFloat("lat") - latitude) > 0.1 ||
                abs(details.getFloat("lng") - longitude) > 0.1
        details.putFloat("lat", latitude)
        details.putFloat("lng", longitude)
        if (shouldRefresh) {
            UpdateLocationWorker.enqueue()
        }
    }

    /**
     * A coordinate within 0.01° of zero counts as missing, so a stored 0,0 means no location. For
     * example, lat 0.005 → false.
     */
    fun hasLocation(): Boolean {
        return userDetails.contains("lat") && abs(userDetails.getFloat("lat")) > 0.01f &&
                userDetails.contains("lng") && abs(userDetails.getFloat("lng")) > 0.01f
    }

    /**
     * Same rule as hasLocation, applied to the coordinates stored under the server_ keys.
     */
    fun hasServerLocation(): Boolean {
        return userDetails.contains("server_lat") && abs(userDetails.getFloat("server_lat")) > 0.01f &&
                userDetails.contains("server_lng") && abs(userDetails.getFloat("server_lng")) > 0.01f
    }

    /**
     * Each access builds a new fragment. The premium offer line is passed as null for users who
     * are already premium.
     */
    val superLikesFragment: Fragment
        get() = dialogPresenter(
                SkuFragment.newInstance(superLikesSku, 17390),
                PaywallOptions.Builder(
                        getString(R.string.grab_attention),
                        getString(R.string.grab_attention_explanation),
                        if (isPremium) null else getString(R.string.premium_offer_title),
                        getString(R.string.get_help)
                ).build()
        )

    val messageFragment: Fragment
        get() = dialogPresenter(
                SkuFragment.newInstance(messageSku, 17393),
                PaywallOptions.Builder(
                        getString(R.string.message_directly),
                        getString(R.string.stop_swiping_and_message_directly),
                        if (isPremium) null else getString(R.string.premium_offer_title),
                        getString(R.string.get_help)
                ).build()
        )

    val boostFragment: Fragment
        get() = dialogPresenter(
                SkuFragment.newInstance(boostSku, 17391),
                PaywallOptions.Builder(
                        getString(R.string.boost_your_visibility),
                        getString(R.string.boost_your_visibility_explanation),
                        if (isPremium) null else getString(R.string.premium_offer_title),
                        getString(R.string.get_help)
                ).build()
        )

    /**
     * Unlike the other three dialogs, this one never passes a premium offer title.
     */
    val giftFragment: Fragment
        get() = dialogPresenter(
                SkuFragment.newInstance(giftSku, 17398),
                PaywallOptions.Builder(
                        getString(R.string.gift),
                        getString(R.string.grab_attention_by_giving_a_gift),
                        getString(R.string.get_help)
                ).build()
        )

    /**
     * Interval 0 asks for updates as fast as the provider delivers them. The same request is used
     * for the settings check and for the actual updates.
     */
    private fun buildLocationRequest(): LocationRequest {
        return LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(0)
                .setFastestInterval(0)
    }

    /**
     * Ignored while a query is running. The request time is stored in userDetails, and a settings
     * failure publishes the exception only if it is resolvable (null otherwise), after clearing
     * loadingState.
     */
    fun startLocationQuery() {
        if (loadingState.value != true) {
            loadingState.value = true
            userDetails.putLong("last_location_update_request", System.currentTimeMillis())
            AppLog.log("LocalDating", "no location queries in progress - querying settings")
            LocationServices.getSettingsClient(this)
                    .checkLocationSettings(
                            LocationSettingsRequest.Builder().addLocationRequest(buildLocationRequest()).build()
                    )
                    .addOnSuccessListener {
                        AppLog.log("LocalDating", "success on settings, requesting location")
                        requestLocation()
                    }
                    .addOnFailureListener {
                        AppLog.log("LocalDating", "settings bad.. trying to resolve it with user?")
                        loadingState.value = false
                        resolvableErrors.publish(it as? ResolvableApiException)
                        it.printStackTrace()
                    }
                    .addOnCanceledListener {
                        AppLog.log("LocalDating", "query cancelled - publishing update and resetting state")
                        loadingState.value = false
                        resolvableErrors.publish(null)
                    }
        } else {
            AppLog.log("LocalDating", "location query in progress - no need to re-request")
        }
    }

    /**
     * Live updates and the last known location race. onLastLocation accepts a fix only while
     * loadingState is true, and whichever path finishes first removes the updates, so the second
     * result is dropped or ends the query again. The caller must hold location permission, or the
     * platform throws SecurityException.
     */
    @SuppressLint("MissingPermission")
    private fun requestLocation() {
        locationProvider.requestLocationUpdates(buildLocationRequest(), locationCallback, Looper.getMainLooper())
                .addOnFailureListener { onLocationFailure(it) }
                .addOnCanceledListener { onLocationCanceled() }
                .addOnSuccessListener { onLocationUpdateSucceeded() }
        requestLastLocation()
    }

    private fun onLocationUpdateSucceeded() {
        AppLog.log("LocalDating", "location update request succeeded? idk what it means")
    }

    private fun onLocationCanceled() {
        AppLog.log("LocalDating", "location fetching canceled.. publishing update and resetting state")
        loadingState.value = false
        resolvableErrors.publish(null)
    }

    /**
     * Only a resolvable exception is passed on; any other failure publishes null.
     */
    private fun onLocationFailure(e: Exception) {
        AppLog.logError("LocalDating", "location fetching failed with exception.. publishing update and resetting state", e)
        loadingState.value = false
        resolvableErrors.publish(if (e is ResolvableApiException) e else null)
    }

    /**
     * Also called from onLocationAvailability, so it can run again during one query.
     */
    @SuppressLint("MissingPermission")
    private fun requestLastLocation() {
        locationProvider.lastLocation
                .addOnSuccessListener { onLastLocation(it) }
                .addOnFailureListener { onLastLocationFailure(it) }
                .addOnCanceledListener { onLastLocationNotFound() }
    }

    private fun onLastLocation(location: Location?) {
        if (location != null && loadingState.value == true) {
            AppLog.log("LocalDating", "got last location $location")
            handleNewLocation(location)
        } else {
            AppLog.log("LocalDating", "last location null $location, or other query already returned a valid result ${loadingState.value}")
        }
    }

    /**
     * loadingState is not reset here because the live update request may still deliver a result.
     */
    private fun onLastLocationFailure(e: Exception) {
        AppLog.log("LocalDating", "failure getting last location")
        if (e is ResolvableApiException) {
            resolvableErrors.publish(e)
        }
    }

    private fun onLastLocationNotFound() {
        AppLog.log("LocalDating", "last location fetch failed")
    }

    /**
     * Updates are stopped before storing, so a later live result cannot run updateLocation again
     * for this query.
     */
    private fun handleNewLocation(location: Location) {
        removeLocationUpdates()
        updateLocation(location)
        loadingState.value = false
    }

    fun removeLocationUpdates() {
        locationProvider.removeLocationUpdates(locationCallback)
    }

    /**
     * The first candidate marked valid is used, and null comes back when there is none.
     */
    val profileImageUrl: String?
        get() = userDetails.getCandidates("profile_images_candidates")
                ?.firstOrNull { it.valid == true }
                ?.image
                ?.let { resolvePhotoUrl(it) }

    /**
     * Each valid candidate with a remote URL is kept as is; local images are uploaded and replaced
     * by the returned id. A failed upload keeps the local image but sets valid to null. A photo
     * part that can't be built or a successful response without an id makes the method return
     * false.
     */
    @Throws(IOException::class, InterruptedException::class, ExecutionException::class)
    fun uploadProfileImages(): Boolean {
        val candidates = userDetails.getCandidates("profile_images_candidates") ?: emptyList()
        try {
            AppLog.log("update", "imageUpload starting ${candidates.size}")
            for (candidate in candidates) {
                AppLog.log("LocalDating", "imageUpload $candidate")
                if (candidate.valid != true || candidate.image == null) {
                    continue
                }
                val photoId = if (candidate.image?.isRemoteUrl() == true) {
                    AppLog.log("update", "imageUpload photoId $candidate already uploaded")
                    candidate.image
                } else {
                    AppLog.log("update", "imageUpload photo $candidate not uploaded")
                    val part = PhotoRequests.createPhotoPart(applicationContext, candidate.image!!)
                    if (part == null) {
                        null
                    } else {
                        val response = datingService.photo(part).execute()
                        if (response.isSuccessful) {
                            response.body()?.id.also {
                                AppLog.log("update", "imageUpload succesfully uploaded and got id $it")
                            }
                        } else {
                            AppLog.log("update", "imageUpload photo upload failed..")
                            candidate.valid = null
                            candidate.image
                        }
                    }
                } ?: return false
                candidate.image = photoId
            }
            return true
        } finally {
            // Runs on return, false or exception alike, so ids from uploads that already succeeded
            // are stored.
            userDetails.putCandidates("profile_images_candidates", candidates)
        }
    }

    /**
     * Empty while logged out, or while the store queries have not yet filled the token maps.
     */
    fun buildPurchaseWork(): List<OneTimeWorkRequest> = mutableListOf<OneTimeWorkRequest>().apply {
        AppLog.log("LocalDating", "redeeming purchases")
        if (userDetails.contains("access_token")) {
            itemTokens?.forEach {
                add(RedeemPurchaseTokenWorker.buildRequest(it.key, it.value))
            }
            // A null request from buildRequest skips that token instead of adding it.
            subscriptionTokens?.forEach {
                add(
                        RegisterSubscriptionTokenWorker.buildRequest(this@MainApplication, it.key, it.value)
                                ?: return@forEach
                )
            }
        }
    }

    fun resolvePhotoUrl(photoId: String) =
            when {
                photoId.isRemoteUrl() -> getApiBaseUrl() + "/photo/" + photoId
                else -> photoId
            }

    /**
     * Extras are not part of a PendingIntent's identity. With the same request code 0 and intent,
     * a later call with another id updates the extra of the existing PendingIntent.
     */
    fun createAbNotificationPendingIntent(id: String): PendingIntent {
        val intent = MainActivity.createIntent(this, "general").apply {
            putExtra("ab_notification_id", id)
        }
        return PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        )
    }

    fun createMainPendingIntent(): PendingIntent {
        return PendingIntent.getActivity(
                this, 0, MainActivity.createOffersIntent(this),
                PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        )
    }

    fun createNotificationPendingIntent(id: String): PendingIntent {
        return PendingIntent.getActivity(
                this, 0, MainActivity.createMatchIntent(this, id),
                PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        )
    }

    fun createStartPendingIntent(): PendingIntent {
        return PendingIntent.getActivity(
                this, 0, MainActivity.createOffersIntent(this),
                PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        )
    }

    /**
     * Shows the cached ad if one is ready and always starts loading the next one. Returns the ad
     * it showed, or null when none was ready.
     */
    fun showRewarded(activity: Activity, onUserEarnedRewardListener: OnUserEarnedRewardListener): RewardedAd? {
        val rewarded = rewardedAd
        if (rewarded != null) {
            logEvent("show_rewarded")
            rewarded.show(activity, onUserEarnedRewardListener)
        }
        loadRewarded()
        return rewarded
    }

    /**
     * Returns the ad it showed, or null when none was cached. A new load starts either way.
     */
    fun showInterstitial(activity: Activity): InterstitialAd? {
        val interstitial = interstitialAd
        if (interstitial != null) {
            logEvent("show_interstitial")
            interstitial.show(activity)
        }
        loadInterstitial()
        return interstitial
    }

    /**
     * The result arrives asynchronously: success stores the ad in interstitialAd, failure clears
     * it.
     */
    fun loadInterstitial() {
        logEvent("load_interstitial")
        InterstitialAd.load(
                this,
                getString(R.string.interstitial_debug_ad_unit_id),
                AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        AppLog.logError("LocalDating", adError.message, null)
                        interstitialAd = null
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        AppLog.log("LocalDating", "Ad was loaded.")
                        this@MainApplication.interstitialAd = interstitialAd
                    }
                })
    }

    fun loadRewarded() {
        logEvent("load_rewarded")
        RewardedAd.load(
                this,
                getString(R.string.reward_debug_ad_unit_id),
                AdRequest.Builder().build(),
                object : RewardedAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        AppLog.logError("LocalDating", adError.message, null)
                        rewardedAd = null
                    }

                    override fun onAdLoaded(rewardedAd: RewardedAd) {
                        AppLog.log("LocalDating", "Ad was loaded.")
                        this@MainApplication.rewardedAd = rewardedAd
                    }
                })
    }

    /**
     * Calls getNotificationChannelId each time, so the channel is registered on first use. The
     * launcher icon is scaled to the small icon dimension for the large icon.
     */
    fun buildNotification(title: String, text: String, contentIntent: PendingIntent): NotificationCompat.Builder {
        val largeIconSize = resources.getDimensionPixelSize(R.dimen.notification_small_icon_size)
        val icon = R.mipmap.ic_launcher
        return NotificationCompat.Builder(this, getNotificationChannelId(this))
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setLargeIcon(ContextCompat.getDrawable(this, icon)?.resize(largeIconSize, largeIconSize))
    }

    /**
     * Merged after the built-in defaults in onCreate, so a key here replaces the built-in value.
     */
    abstract fun getExtraDefaults(): Map<String, Any>

    /**
     * Retrofit requires a base URL that ends with "/".
     */
    abstract fun getApiBaseUrl(): String

    open fun isDebugMode(): Boolean = false
}

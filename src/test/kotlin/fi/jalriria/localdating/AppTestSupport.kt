package fi.jalriria.localdating

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import core.PromptDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.work.impl.WorkManagerImpl
import android.Manifest
import android.view.View
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.After
import org.junit.Before
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.BeforeClass
import com.google.android.gms.location.StandInLocation
import com.google.firebase.auth.FirebaseAuth
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubserver.Profile
import stubserver.ProfileFields
import stubserver.StubServer
import java.time.Duration
import java.util.Calendar

/**
 * Base of the app's Robolectric tests: one stub server per test class, the app's API setting
 * pointed at it, and a wait that keeps the main looper running while workers run on their threads.
 */
abstract class AppTestSupport {
    val app: MainApplication get() = org.robolectric.RuntimeEnvironment.getApplication() as MainApplication

    /**
     * Runs the main looper, its clock moving on with real time, until [condition] holds, or fails
     * after [timeoutMs]. The clock moves so that animations end and frames don't repeat at one instant.
     */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /**
     * Registers [uid] on the stub server as another client would: [age] years old, of [gender]
     * (Gender ordinal) looking for [matchGender], located at [lat], [lng].
     */
    fun serverUser(
        uid: String, name: String, gender: Int, matchGender: Int, age: Int = 30,
        lat: Double = 60.17, lng: Double = 24.94, email: String = "$uid@example.com"
    ): Profile {
        val birth = Calendar.getInstance().apply { add(Calendar.YEAR, -age); add(Calendar.DAY_OF_YEAR, -1) }.time
        val fields = ProfileFields(name, birth, gender, matchGender, 18, 99, 100f, email, false, emptyList(), "")
        return server.state.register(uid, fields).also { server.state.updateLocation(it, lat, lng) }
    }

    /**
     * The app's user [uid], registered on the server, signed in, with location granted and a fix,
     * started through MainActivity; returns once the main screen shows its offers.
     */
    fun startOnMainScreen(uid: String = "me", name: String = "Me", gender: Int = 0, matchGender: Int = 1): MainActivity {
        serverUser(uid, name, gender, matchGender)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        StandInLocation.setFix(60.17, 24.94)
        FirebaseAuth.getInstance().signInForStandIn(uid, "$uid@example.com", name)
        val activity = startMain()
        waitUntil("the main screen") { activity.screenState == MainActivity.ScreenState.READY }
        // A user without premium first sees the buy wall; back closes it.
        waitUntil("the buy wall") { activity.supportFragmentManager.findFragmentByTag("buy-wall-fragment") != null }
        activity.onBackPressed()
        waitUntil("the offers") { activity.supportFragmentManager.findFragmentByTag("main_fragment")?.isResumed == true }
        return activity
    }

    /** [uid] registered on the server far away, signed in without location permission. */
    fun startOnLocationScreen(uid: String): MainActivity {
        serverUser(uid, uid, 0, 1, lat = 10.0, lng = 10.0)
        FirebaseAuth.getInstance().signInForStandIn(uid, "$uid@example.com", uid)
        val activity = startMain()
        waitUntil("the location screen") {
            activity.supportFragmentManager.findFragmentByTag("enable_location_fragment")?.isResumed == true
        }
        assertEquals(MainActivity.ScreenState.NO_LOCATION, activity.screenState)
        return activity
    }

    /**
     * Drags a finger down the screen and lets go. The spinner then settles in a view animation,
     * which ends only as frames are drawn, and the host draws none: the layout's listener is told
     * as the animation's end tells it.
     */
    fun pull(activity: MainActivity) {
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refresh)
        val t = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 300f)) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        }
        assertTrue("the pull is taken", refresh.isRefreshing)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh)
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** The open prompt dialog of request [code] in [fragments] under [tag], once it shows. */
    fun dialog(fragments: FragmentManager, code: Int, tag: String = "dialog"): PromptDialog {
        var dialog: PromptDialog? = null
        waitUntil("dialog $code") {
            dialog = (fragments.findFragmentByTag(tag) as? PromptDialog)
                ?.takeIf { it.dialog?.isShowing == true && PromptDialog.DialogParams.fromBundle(it.requireArguments()).requestCode == code }
            dialog != null
        }
        return dialog!!
    }

    fun PromptDialog.tap(button: Int) = (dialog as AlertDialog).getButton(button).performClick()

    /** The view of [main]'s main screen (the offers and the item actions). */
    fun mainView(main: MainActivity): View = main.supportFragmentManager.findFragmentByTag("main_fragment")!!.requireView()

    /** The controller of the activity that [startMain] started last, to pause or resume it. */
    lateinit var mainController: ActivityController<MainActivity>

    /** Starts MainActivity, with [intent] if given, under [mainController]. */
    fun startMain(intent: Intent? = null): MainActivity {
        mainController = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return mainController.get()
    }

    /** A validated network, which WorkManager's CONNECTED constraint asks for. */
    @Before
    fun connectNetwork() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /**
     * The test's MainActivity is closed, so that work that ends after the test reaches none of its
     * observers. WorkManager keeps its instance in statics across tests; each test's app
     * initializes its own.
     */
    @After
    fun closeMainAndResetWorkManager() {
        if (::mainController.isInitialized) mainController.close()
        WorkManagerImpl::class.java.getDeclaredField("sDelegatedInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps each authority's roots, which lie in the test's own data directory.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    companion object {
        lateinit var server: StubServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = StubServer.start()
            System.setProperty("localdating.api_base_url", server.apiBaseUrl)
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            server.stop()
            System.clearProperty("localdating.api_base_url")
        }
    }
}

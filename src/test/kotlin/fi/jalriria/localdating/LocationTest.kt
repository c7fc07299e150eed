/*
 * Runs the location screen's permission and settings flow and the later location updates against
 * the stub server under Robolectric. Each test starts the app on a screen through AppTestSupport,
 * sets a fix in StandInLocation, then taps, answers or moves. It then waits on the server profile,
 * the stored preferences or WorkManager for the result. The helper answer() plays the system
 * permission prompt by reading the last request from a shadow activity and passing the results to
 * MainActivity. StandInLocation is shared static state, so it is cleared before and after every
 * test.
 */
package fi.jalriria.localdating

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.work.WorkManager
import com.google.android.gms.location.StandInLocation
import core.PromptDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.FutureTask
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class LocationTest : AppTestSupport() {
    /**
     * Every request in this file asks for both of these; answer() asserts that set.
     */
    private val fine = Manifest.permission.ACCESS_FINE_LOCATION
    private val coarse = Manifest.permission.ACCESS_COARSE_LOCATION

    /**
     * Both annotations are on one method, so a fix or a resolution flag set by one test cannot
     * reach the next.
     */
    @Before
    @After
    fun noFix() = StandInLocation.clear()

    private fun tapEnable(activity: MainActivity) =
        activity.findViewById<android.view.View>(R.id.enable_location_button).performClick()

    /** Answers the system prompt of request [code] that [asked] made, granting only [granted]. */
    private fun answer(activity: MainActivity, code: Int, vararg granted: String, asked: MainActivity = activity) {
        // The request is read from [asked], which may be an activity that has since been
        // recreated. The results still go to [activity].
        val request = shadowOf(asked).lastRequestedPermission
        assertEquals(code, request.requestCode)
        assertEquals(setOf(fine, coarse), request.requestedPermissions.toSet())
        // With nothing granted the app grant is skipped, and every permission is reported as
        // denied.
        if (granted.isNotEmpty()) shadowOf(app).grantPermissions(*granted)
        // Results keep the order of requestedPermissions, as onRequestPermissionsResult pairs them
        // by index.
        val results = request.requestedPermissions.map {
            if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        activity.onRequestPermissionsResult(code, request.requestedPermissions, results.toIntArray())
    }

    /**
     * A null coordinate counts as not near. The 0.001 tolerance absorbs float rounding in the
     * stored values.
     */
    private fun near(a: Double?, b: Double) = a != null && abs(a - b) < 0.001

    /**
     * The query runs on a fresh thread, and get() blocks until it returns its row or null.
     */
    private fun offer(id: String) = FutureTask { app.guideDao.getOffer(id) }.also { Thread(it).start() }.get()

    @Test
    fun grantingLocationSendsTheFixToTheServerAndOpensTheMainScreen() {
        val activity = startOnLocationScreen("walker")
        // This user is close to the fix set below, so its offer only shows up once the new place
        // is loaded.
        val neighbour = serverUser("neighbour", "Nea", 1, 0, lat = 61.51, lng = 23.77)
        StandInLocation.setFix(61.50, 23.76)
        // With this set, a settings check reports that location is off and needs the resolution
        // that MainActivity opens with request code 7190.
        StandInLocation.requireSettingsResolution(true)
        tapEnable(activity)
        answer(activity, 9190, fine, coarse)

        // Location is off in the settings: MainActivity opens the resolution; the user turns it on.
        waitUntil("the settings resolution") { shadowOf(activity).lastIntentSenderRequest?.requestCode == 7190 }
        // The flag is cleared before the result arrives, so the settings count as satisfied when
        // MainActivity continues after RESULT_OK.
        StandInLocation.requireSettingsResolution(false)
        shadowOf(activity).callOnActivityResult(7190, Activity.RESULT_OK, null)

        // This is the server's own profile object, so the waits below see its lat and lng change
        // as the upload lands.
        val me = server.state.profileByUid("walker")!!
        waitUntil("the location on the server") { near(me.lat, 61.50) && near(me.lng, 23.76) }
        waitUntil("the server location stored") { app.hasServerLocation() }
        waitUntil("the main screen") { activity.screenState == MainActivity.ScreenState.READY }
        assertNull(activity.supportFragmentManager.findFragmentByTag("enable_location_fragment"))
        // The follow-up work loads the offers of the new place.
        waitUntil("the neighbour's offer") { offer(neighbour.id) != null }
    }

    @Test
    fun deniedLocationShowsTheRetryDialogAndNeverAskTheSettingsDialog() {
        // This instance makes the permission request. After recreate() only the new instance gets
        // the answer.
        val asked = startOnLocationScreen("denier")
        val packageManager = shadowOf(app.packageManager)
        // A true rationale makes the denial show the retry dialog with code 9190, not the settings
        // dialog.
        listOf(fine, coarse).forEach { packageManager.setShouldShowRequestPermissionRationale(it, true) }
        tapEnable(asked)
        // The screen turns while the system asks: the recreated activity gets the answer.
        val activity = mainController.recreate().get()
        answer(activity, 9190, asked = asked)
        val retry = dialog(activity.supportFragmentManager, 9190)
        assertEquals(app.getString(R.string.permissions_required), PromptDialog.DialogParams.fromBundle(retry.requireArguments()).title)
        assertTrue(PromptDialog.DialogParams.fromBundle(retry.requireArguments()).content.contains(app.getString(R.string.main_location_rationale)))
        retry.tap(DialogInterface.BUTTON_POSITIVE)

        // Asked again, the user ticks "don't ask again", then declines to open the settings.
        waitUntil("the second prompt") { shadowOf(activity).lastRequestedPermission.requestCode == 9191 }
        // A false rationale after a denial is how "don't ask again" looks, so the answer leads to
        // the settings dialog with code 9192.
        listOf(fine, coarse).forEach { packageManager.setShouldShowRequestPermissionRationale(it, false) }
        answer(activity, 9191)
        dialog(activity.supportFragmentManager, 9192).tap(DialogInterface.BUTTON_NEGATIVE)
        waitUntil("the reason") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.main_location_required) }
        assertEquals(setOf(fine, coarse), activity.deniedPermissions)
        assertEquals(MainActivity.ScreenState.NO_LOCATION, activity.screenState)

        // Tapped again, the settings dialog opens the app's settings.
        tapEnable(activity)
        // The rationale is still false, so this denial goes straight to the settings dialog.
        answer(activity, 9190)
        dialog(activity.supportFragmentManager, 9192).tap(DialogInterface.BUTTON_POSITIVE)
        var settings: Intent? = null
        // nextStartedActivity removes the intent it returns, so the wait keeps it for the checks
        // below.
        waitUntil("the app's settings") { shadowOf(activity).nextStartedActivity?.also { settings = it } != null }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings!!.action)
        assertEquals("package:${app.packageName}", settings!!.dataString)

        // Back from the settings without the permission, a tap asks again.
        mainController.pause().stop().restart().resume()
        val last = shadowOf(activity).lastRequestedPermission
        tapEnable(activity)
        // A new request object shows that the tap asked the system again and did not only reopen
        // the settings dialog.
        assertNotSame(last, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun aPullLoadsTheOffersAndViewersThatTheServerGainedAfterLogin() {
        val activity = startOnLocationScreen("puller")
        // Waiting for the login's loads to finish ensures that the offer and viewer count checked
        // below can only come from the pull.
        waitUntil("the login's work done") {
            WorkManager.getInstance(app).getWorkInfosByTag("loading_work_tag").get().all { it.state.isFinished }
        }
        val newcomer = serverUser("newcomer", "Nico", 1, 0, lat = 10.0, lng = 10.0)
        // The lock is held because the stub server reads this profile on its own threads.
        synchronized(server.state) { server.state.profileByUid("puller")!!.viewers = 4 }
        assertNull(offer(newcomer.id))

        pull(activity)
        waitUntil("the newcomer's offer") { offer(newcomer.id) != null }
        waitUntil("the viewers") { app.userDetails.getViewers() == 4 }
    }

    @Test
    fun coarseLocationAloneCountsAsGranted() {
        val activity = startOnLocationScreen("rough")
        StandInLocation.setFix(61.50, 23.76)
        tapEnable(activity)
        answer(activity, 9190, coarse)
        waitUntil("the main screen") { activity.screenState == MainActivity.ScreenState.READY }
        // Neither the retry dialog nor the settings dialog was shown, since one granted permission
        // was enough.
        assertNull(activity.supportFragmentManager.findFragmentByTag("dialog"))
        val me = server.state.profileByUid("rough")!!
        waitUntil("the location on the server") { near(me.lat, 61.50) }
    }

    @Test
    fun onlyAMoveOfOverATenthOfADegreeIsSentToTheServer() {
        startOnMainScreen("mover")
        val me = server.state.profileByUid("mover")!!
        val workManager = WorkManager.getInstance(app)
        fun updates() = workManager.getWorkInfosByTag("update-location").get().size
        // The first fix at login has reached the server, and no load is running before the moves
        // start.
        waitUntil("the first update") { app.hasServerLocation() && app.loadingState.value == false }
        fun moveTo(lat: Double, lng: Double) {
            StandInLocation.setFix(lat, lng)
            app.startLocationQuery()
            waitUntil("the fix $lat, $lng") {
                // The wait passes only after the query has stored the new fix locally, whether or
                // not it was sent on.
                app.loadingState.value == false && abs(app.userDetails.getFloat("lat") - lat) < 0.001 &&
                    abs(app.userDetails.getFloat("lng") - lng) < 0.001
            }
        }
        val before = updates()
        moveTo(60.22, 24.99)
        // The server still holds latitude 60.17, so the 0.05 change toward 60.22 started no
        // update-location work.
        assertEquals(before, updates())
        assertTrue(near(me.lat, 60.17))
        moveTo(60.22, 25.10)
        // From 24.99 to 25.10 the longitude moves 0.11, over a tenth, so exactly one more update
        // work is queued.
        assertEquals(before + 1, updates())
        waitUntil("the east move on the server") { near(me.lng, 25.10) }
        // From 60.22 to 60.33 the latitude moves 0.11, which again is over the limit.
        moveTo(60.33, 25.10)
        waitUntil("the north move on the server") { near(me.lat, 60.33) }
    }
}

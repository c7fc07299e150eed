/*
 * Drives the app from its launcher intent through a first sign-in by a user the server does not
 * know. MainActivity shows the logging-in fragment and starts DatingOnboardingActivity for a
 * result; once that result comes back signed in, it moves to the register screen.
 */
package fi.jalriria.localdating

import android.app.Activity
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTestSupport() {

    @Test
    fun launcherShowsLoggingInThenRegisterForANewUser() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = startMain(launch)
        waitUntil("the logging-in screen") { activity.screenState == MainActivity.ScreenState.LOGGING_IN }
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("logging_in_fragment") as? LoggingInFragment)

        // Robolectric records activities started for a result, and the result below is delivered
        // back for this same started intent.
        val signIn = shadowOf(activity).nextStartedActivityForResult
        assertEquals(17390, signIn.requestCode)
        assertEquals(DatingOnboardingActivity::class.java.name, signIn.intent.component?.className)

        // The sign-in is set before RESULT_OK is delivered, so the activity finds a signed-in user
        // with a new uid when it handles the result.
        FirebaseAuth.getInstance().signInForStandIn("new-user", "new@example.com", "New")
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null)
        waitUntil("the register screen") { activity.screenState == MainActivity.ScreenState.NOT_REGISTERED }
        // The fragment is polled on its own because the state change alone does not show that the
        // fragment has been added.
        waitUntil("the register fragment") {
            activity.supportFragmentManager.findFragmentByTag("register_fragment") is RegisterFragment
        }
    }
}

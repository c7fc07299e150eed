/*
 * Tests sign-in, the register and update wizards, stale-token handling, the preference cards and
 * the boost and subscription dates under Robolectric. Sign-in and registration start MainActivity
 * with a FirebaseAuth user and follow ScreenState until NO_LOCATION. The wizards are walked card
 * by card through the find and tap helpers, which wait on the ViewPager. Each result is checked
 * against the test server's profile and app.userDetails. Room is read on an executor thread. The
 * range-bar helper idles the main looper so the work that follows a release finishes before the
 * pins are read.
 */
package fi.jalriria.localdating

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.NumberPicker
import android.widget.SeekBar
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import androidx.work.WorkManager
import app.preferences.AgePickerCard
import app.preferences.AgeRangeCard
import app.preferences.EmailCard
import cards.PageListener
import com.google.firebase.auth.FirebaseAuth
import fi.jalriria.localdating.MainActivity.LoginState
import fi.jalriria.localdating.MainActivity.ScreenState
import fi.jalriria.localdating.pages.PhotoPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.util.Calendar
import java.util.Date
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class SignInRegisterProfileTest : AppTestSupport() {

    /** The view [id] of wizard card [index], once the pager shows that card. */
    private fun UserDetailsFragment.find(index: Int, id: Int): View {
        // Waits until the pager shows card index and that card's cardView exists; pages!! requires
        // the fragment to have built its page list.
        val pager = requireView().findViewById<ViewPager>(R.id.viewPager)
        waitUntil("card $index") { pager.currentItem == index && pages!![index].cardView != null }
        return pages!![index].cardView!!.findViewById(id)
    }

    /**
     * The proceed button is the default; cards that advance through another control pass its id.
     */
    private fun UserDetailsFragment.tap(index: Int, id: Int = R.id.proceedButton) = find(index, id).performClick()

    /** A photo whose face check passed, as the photo page keeps it. */
    private fun pickedPhoto() {
        // Writes a blank 64×64 PNG to the cache and stores it as the only candidate, flagged
        // valid, so the photo page can proceed without the chooser.
        val file = File(app.cacheDir, "face.png")
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", file)
        app.userDetails.putCandidates("profile_images_candidates", listOf(PhotoPage.PhotoCandidate(Uri.fromFile(file).toString(), true)))
    }

    /** The stored offers' names (Room refuses the main thread). */
    private fun offerNames() = java.util.concurrent.Executors.newSingleThreadExecutor().submit<List<String>> {
        // Guide offers are filtered out, so only the names of profiles the server offered remain.
        app.guideDao.getOffers().filter { it.offerCause != OfferCause.GUIDE.ordinal }.map { it.name }
    }.get()

    private fun released(bar: ReleaseListenerRangeBar, left: Int, right: Int): Pair<Int, Int> {
        // Sets the pins, sends an ACTION_UP so the bar handles a release, and idles two seconds
        // for delayed work before reading the indices the card may have moved.
        bar.setRangePinsByIndices(left, right)
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        return bar.leftIndex to bar.rightIndex
    }

    @Test
    fun signInLogsInARegisteredUser() {
        val profile = serverUser("logan", "Logan", 0, 1)
        val activity = startMain()
        waitUntil("the logging-in screen") { activity.screenState == ScreenState.LOGGING_IN }
        // The sign-in screen started for a result is taken first; the Firebase user is set before
        // RESULT_OK is delivered back to MainActivity.
        val signIn = shadowOf(activity).nextStartedActivityForResult
        FirebaseAuth.getInstance().signInForStandIn("logan", "logan@example.com", "Logan")
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null)
        waitUntil("the location screen") { activity.screenState == ScreenState.NO_LOCATION }
        assertEquals(LoginState.LOGIN_SUCCEEDED, activity.loginState)
        // The stored token is the server profile's own, so the login reached the server.
        assertEquals(profile.accessToken, app.userDetails.getString("access_token"))
        assertEquals("Logan", app.userDetails.getString("name"))
    }

    @Test
    fun registerWizardStoresEachAnswerAndRegisters() {
        // Signing in before the start leads MainActivity to register_fragment, which the test
        // waits for.
        FirebaseAuth.getInstance().signInForStandIn("reg", "reg@example.com", "Reg")
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = startMain()
        waitUntil("the register screen") { activity.supportFragmentManager.findFragmentByTag("register_fragment")?.isResumed == true }
        val wizard = activity.supportFragmentManager.findFragmentByTag("register_fragment") as RegisterFragment
        val back = wizard.requireView().findViewById<View>(R.id.backButton)
        // The back button is hidden on the first card and shown on the next, which the test then
        // uses to go back.
        assertEquals(View.GONE, back.visibility)
        wizard.tap(0)
        assertTrue(app.userDetails.getBoolean("accept_terms"))
        wizard.find(1, R.id.nameInput)
        back.performClick()
        wizard.tap(0)
        (wizard.find(1, R.id.nameInput) as EditText).setText(" Reggie ")
        // The server later stores Reggie, so the name card trims the spaces before saving.
        wizard.tap(1)
        (wizard.find(2, R.id.agePicker) as NumberPicker).value = 33
        wizard.tap(2)
        val emailField = wizard.find(3, R.id.emailInput) as EditText
        // The email card comes filled with the signed-in account's address.
        assertEquals("reg@example.com", emailField.text.toString())
        emailField.setText("")
        wizard.tap(3)
        // An empty email leaves the same view on card 3, so the card did not advance, and no email
        // is saved.
        waitUntil("the empty email kept") { wizard.find(3, R.id.emailInput) === emailField }
        assertFalse(app.userDetails.contains("email"))
        emailField.setText("reggie@example.com")
        (wizard.find(3, R.id.acceptEmailCheckBox) as CheckBox).isChecked = true
        wizard.tap(3)
        // The photo page opens the chooser; the user picks a picture with content, a face to the
        // face check.
        waitUntil("the image chooser") { shadowOf(activity).peekNextStartedActivityForResult()?.intent?.action == Intent.ACTION_CHOOSER }
        val chooser = shadowOf(activity).nextStartedActivityForResult
        val picture = File(app.cacheDir, "portrait.png")
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB).apply { graphics.fillOval(16, 8, 32, 44) }, "png", picture)
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        waitUntil("the face check") { app.userDetails.getCandidates("profile_images_candidates")?.firstOrNull()?.valid == true }
        wizard.tap(4, R.id.next_button)
        (wizard.find(5, R.id.descriptionInput) as EditText).setText("Hello there")
        wizard.tap(5)
        wizard.tap(6, R.id.manButton)
        // Index = age − 18. The pins at 7 and 9 (ages 25 and 27) are too close, so on release the
        // right pin moves to 15 (age 33).
        assertEquals(25 - 18 to 33 - 18, released(wizard.find(7, R.id.ageRangeBar) as ReleaseListenerRangeBar, 25 - 18, 27 - 18))
        wizard.tap(7)
        wizard.tap(8, R.id.womanButton)
        (wizard.find(9, R.id.distanceBar) as SeekBar).progress = 43
        wizard.tap(9)

        // Registration ends at NO_LOCATION; the longer wait covers the upload and the steps before
        // it.
        waitUntil("the location screen", 30_000) { activity.screenState == ScreenState.NO_LOCATION }
        val profile = server.state.profileByUid("reg")!!
        assertEquals(profile.accessToken, app.userDetails.getString("access_token"))
        // Traced from the taps: the man button on card 6 gives gender 0, the woman button on card
        // 8 gives matchGender 1, the ages are 25 to 33, and progress 43 is stored as distance 50f.
        assertEquals(listOf("Reggie", 33, 0, 1, 25, 33, 50f, "reggie@example.com", true, "Hello there"), with(profile) {
            listOf(name, age(Date()), gender, matchGender, minAge, maxAge, distance, email, emailConsent, description)
        })
        assertEquals(1, profile.photos.size)
        assertTrue(server.state.photo(profile.photos[0])!!.bytes.isNotEmpty())
        // A verifyMail job is queued for the new address.
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("verifyMail").get().isNotEmpty())
    }

    @Test
    fun editProfileSendsChangesAndReloadsOffers() {
        serverUser("anna", "Anna", 1, 0)
        serverUser("bob", "Bob", 0, 0)
        val activity = startOnMainScreen("ed", "Ed", 0, 1)
        // Ed, with match gender 1, is offered only Anna; choosing man on card 8 sets matchGender
        // 0, and the reload then offers only Bob.
        waitUntil("Anna offered") { offerNames() == listOf("Anna") }
        pickedPhoto()
        activity.showUpdateDetails()
        waitUntil("the update screen") { activity.supportFragmentManager.findFragmentByTag("update_details_fragment")?.isResumed == true }
        val wizard = activity.supportFragmentManager.findFragmentByTag("update_details_fragment") as UpdateDetailsFragment
        wizard.tap(0)
        (wizard.find(1, R.id.nameInput) as EditText).setText("Edward")
        // Cards 1 to 3 are passed unchanged apart from the name set above.
        for (i in 1..3) wizard.tap(i)
        wizard.tap(4, R.id.next_button)
        wizard.tap(5)
        wizard.tap(6, R.id.manButton)
        wizard.tap(7)
        wizard.tap(8, R.id.manButton)
        wizard.tap(9)
        // Closing the wizard sends the changes while the user stays in the app.
        val profile = server.state.profileByUid("ed")!!
        // user_settings_changed clears once the server has taken the change, which matches the
        // name being Edward.
        waitUntil("the profile sent", 30_000) { profile.name == "Edward" && !app.userDetails.getBoolean("user_settings_changed") }
        assertEquals(0, profile.matchGender)
        assertEquals(1, profile.photos.size)
        waitUntil("offers reloaded") { offerNames() == listOf("Bob") }
        assertNull(activity.supportFragmentManager.findFragmentByTag("update_details_fragment"))
    }

    @Test
    fun aStaleTokenIsDroppedAndANewLoginQueued() {
        val profile = serverUser("tok", "Tok", 0, 1)
        FirebaseAuth.getInstance().signInForStandIn("tok", "tok@example.com", "Tok")
        app.userDetails.putString("access_token", "stale")
        // A stale token draws a 401; the app drops the stored token and queues a login, which
        // later stores the profile's token.
        assertEquals(401, app.datingService.matches(null).execute().code())
        assertFalse(app.userDetails.contains("access_token"))
        waitUntil("a new login") { app.userDetails.getString("access_token") == profile.accessToken }

        // Without a stored token a 401 queues no login.
        app.userDetails.remove("access_token")
        // The login job count is taken before the second 401, so an unchanged count shows that no
        // login was queued.
        val logins = WorkManager.getInstance(app).getWorkInfosByTag("login").get().size
        assertEquals(401, app.datingService.matches(null).execute().code())
        assertEquals(logins, WorkManager.getInstance(app).getWorkInfosByTag("login").get().size)
    }

    @Test
    fun cardsCheckTheirInput() {
        val container = FrameLayout(app)
        val details = app.userDetails

        // The age range: pins above the cap move left to it; too close pins get the gap.
        val range = AgeRangeCard(details, R.string.age_range, 18, 60, 8, 30, "min", "max", true)
        // Traced: pins at ages 50 and 60 give 30 and 60, the left pin lowered to the cap of 30;
        // ages 20 and 22 give 20 and 28, an 8-year gap; pins 0 and 0 give 0 and 8.
        range.createView(container)
        assertEquals(30 - 18 to 60 - 18, released(range.rangeBar!!, 50 - 18, 60 - 18))
        assertEquals(20 - 18 to 28 - 18, released(range.rangeBar!!, 20 - 18, 22 - 18))
        assertEquals(0 to 8, released(range.rangeBar!!, 0, 0))

        // The age from a birth date counts a birthday still to come this year.
        val ages = AgePickerCard(details, "birth_date", Robolectric.buildActivity(FragmentActivity::class.java).get().supportFragmentManager)
        // born(10) has the 30th birthday still ten days ahead, so the age is 29; born(-10) has
        // passed it, so the age is 30.
        fun born(days: Int) = Calendar.getInstance().apply { add(Calendar.YEAR, -30); add(Calendar.DAY_OF_YEAR, days) }
        assertEquals(listOf(29, 30), listOf(born(10), born(-10)).map { ages.ageFromBirthDate(it) })

        // The email: an empty one is not saved and does not advance (the consent still is); a
        // changed one resets the verified flag; an unchanged one keeps it.
        var advanced = 0
        // Traced: saving an empty email with consent checked doesn't advance and stores no email,
        // but stores accept_email true; a new address advances, is stored and resets
        // mail_verified; saving the same address again advances and keeps mail_verified true.
        val email = EmailCard(details, "")
        email.createView(container)
        email.setForwardListener(object : PageListener { override fun onNext() { advanced++ } })
        (email.cardView!!.findViewById<CheckBox>(R.id.acceptEmailCheckBox)).isChecked = true
        email.save()
        assertEquals(listOf(0, false, true), listOf(advanced, details.contains("email"), details.getBoolean("accept_email")))
        details.putBoolean("mail_verified", true)
        email.cardView!!.findViewById<EditText>(R.id.emailInput).setText("new@example.com")
        email.save()
        assertEquals(listOf(1, "new@example.com", false), listOf(advanced, details.getString("email"), details.getBoolean("mail_verified")))
        details.putBoolean("mail_verified", true)
        email.save()
        assertEquals(listOf(2, true), listOf(advanced, details.getBoolean("mail_verified")))
    }

    @Test
    fun boostProgressAndSubscriptionExpiry() {
        val details = app.userDetails
        val now = System.currentTimeMillis()
        val minute = 60_000L
        // With no boost set, and with a boost not yet started, the progress is -1; 25 minutes into
        // a 100-minute boost gives 25.
        assertEquals(-1, details.getBoostProgress())
        details.setBoost(BoostDetails(Date(now - 25 * minute), Date(now + 75 * minute), 2.0))
        assertEquals(25, details.getBoostProgress())
        assertTrue(details.isBoostActive())
        details.setBoost(BoostDetails(Date(now - 75 * minute), Date(now - minute), 2.0))
        assertFalse(details.isBoostActive())
        details.setBoost(BoostDetails(Date(now + minute), Date(now + 75 * minute), 2.0))
        assertEquals(-1, details.getBoostProgress())

        // The subscription is active only for a future expiry; setting null removes the stored
        // key.
        assertFalse(details.isSubscriptionActive())
        details.setSubscriptionExpiry(Date(now + minute))
        assertTrue(details.isSubscriptionActive())
        details.setSubscriptionExpiry(Date(now - minute))
        assertFalse(details.isSubscriptionActive())
        details.setSubscriptionExpiry(null)
        assertFalse(details.contains("subscription_expires_at"))
    }
}

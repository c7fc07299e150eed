/*
 * Drives the e-mail verification prompt, the photo page of the update wizard, sign-out and the
 * photo upload encoding. The tests run against the stub server under Robolectric. The prompt tests
 * reach the wizard through the prompt's second button, and openPhotoPage() then steps from the
 * email card to the PhotoPage. The photo tests answer the image chooser with files written by
 * ImageIO. They then watch the candidates list stored in userDetails, where a face check later
 * fills in each entry's valid flag. Lookups follow a strict chain: wizard() must exist before
 * photoPage(), and photoSlot() waits until the RecyclerView has bound the slot it returns.
 */
package fi.jalriria.localdating

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.preferences.EmailCard
import app.ui.PhotoRequests
import fi.jalriria.localdating.pages.PhotoPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.FutureTask
import kotlin.concurrent.thread
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MailPhotosSignOutTest : AppTestSupport() {

    /**
     * The extension is true only while the prompt view is VISIBLE. GONE and INVISIBLE both count
     * as hidden.
     */
    private val MainActivity.promptShown get() = findViewById<View>(R.id.prompt).visibility == View.VISIBLE

    /** Offers in the database, read off the main thread as Room asks. */
    private fun offerCount(): Int = FutureTask { app.guideDao.getOffers().size }.also { thread { it.run() } }.get()

    /** The user hides the guide that a new user first sees over the main screen. */
    private fun hideGuide(activity: MainActivity) {
        // The guide covers the main screen for a new user, so the prompt checks start only after
        // it is dismissed.
        waitUntil("the guide") { activity.currentGuide != null }
        activity.findViewById<CheckBox>(R.id.hide_pending_matches).performClick()
        waitUntil("the guide hidden") { activity.currentGuide == null }
    }

    @Test
    fun verifyPromptShowsForAnUnverifiedUserUntilTheServerConfirms() {
        val mailApp = ComponentName("com.example.mail", "com.example.mail.Inbox")
        // Registers one activity that handles mailto SENDTO and appears as a launcher. This gives
        // the verify flow a mail app to offer.
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(mailApp)
            addIntentFilterForActivity(mailApp, IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto") })
            addIntentFilterForActivity(mailApp, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val activity = startOnMainScreen("mia", "Mia", 1, 0)
        hideGuide(activity)
        // The prompt depends on the stored mail check, so the test waits for the key to exist
        // before looking for the prompt.
        waitUntil("the mail check") { app.userDetails.contains("mail_verified") }
        waitUntil("the verify prompt") { activity.promptShown }
        assertEquals("Verify your e-mail", activity.findViewById<TextView>(R.id.prompt_title).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.prompt_detail).text.contains("mia@example.com"))

        // Dismissed, it stays hidden for an hour.
        activity.findViewById<View>(R.id.prompt_dismiss).performClick()
        assertFalse(activity.promptShown)
        // Moves the dismissal 61 minutes, or 3,660,000 ms, into the past, which is beyond the
        // hour. updatePrompt() therefore shows the prompt again.
        app.preferences.edit().putLong("last_prompt_at", System.currentTimeMillis() - 61 * 60_000).apply()
        activity.updatePrompt()
        assertTrue(activity.promptShown)

        // Verify before the link is followed: the server says no, the mail apps are offered.
        val verify = activity.findViewById<Button>(R.id.prompt_button1)
        assertEquals("Verify", verify.text.toString())
        verify.performClick()
        waitUntil("the mail app chooser") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // This call takes the chooser out of the queue that the wait above only peeked at.
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(23_452, chooser.requestCode)
        // The chooser wraps an intent aimed at the mail app registered at the start.
        assertEquals(mailApp, chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.component)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Verify your e-mail"))
        assertTrue(activity.promptShown)

        // The user follows the link in the mail and comes back: VerifyMailWorker finds it confirmed.
        assertTrue(server.confirmMail("mia@example.com"))
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null)
        waitUntil("the mail verified") { app.userDetails.getBoolean("mail_verified") }
        waitUntil("the prompt hidden") { !activity.promptShown }
    }

    /**
     * The !! fails the test if no candidates list has been stored yet.
     */
    private val candidates get() = app.userDetails.getCandidates("profile_images_candidates")!!

    /**
     * The prompt's change-mail button opens the update wizard on its email card; [beforePhotos]
     * runs there, then on to the photos.
     */
    private fun openPhotoPage(uid: String, beforePhotos: () -> Unit = {}): MainActivity {
        // The permission is granted before the activity starts, so the photo page can open its
        // chooser without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = startOnMainScreen(uid, uid, 1, 0)
        hideGuide(activity)
        waitUntil("the verify prompt") { activity.promptShown }
        activity.findViewById<Button>(R.id.prompt_button2).performClick()
        // The wizard is used only once it is resumed, because its pages and pager are read
        // straight after.
        waitUntil("the update wizard") { wizard(activity)?.isResumed == true }
        val pager = wizard(activity)!!.requireView().findViewById<ViewPager>(R.id.viewPager)
        // The hook runs while the email card is current, before proceed moves on to the photo page
        // and it opens its first chooser.
        beforePhotos()
        (wizard(activity)!!.pages!![pager.currentItem] as EmailCard).cardView!!.findViewById<Button>(R.id.proceedButton).performClick()
        // The proceed button moved the pager onto the photo page.
        assertTrue(wizard(activity)!!.pages!![pager.currentItem] is PhotoPage)
        return activity
    }

    /** The image chooser that the photo page opened. */
    private fun chooser(activity: MainActivity): ShadowActivity.IntentForResult {
        // The peek leaves the request queued, and the next call removes it, so each call returns a
        // new chooser request.
        waitUntil("the image chooser") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        return shadowOf(activity).nextStartedActivityForResult
    }

    private fun wizard(activity: MainActivity) = activity.supportFragmentManager.findFragmentByTag("update_details_fragment") as UpdateDetailsFragment?

    private fun photoPage(activity: MainActivity) = wizard(activity)!!.pages!!.first { it is PhotoPage }.cardView!!

    /**
     * The slot's holder may not be bound until layout runs, so the lookup waits for it.
     */
    private fun photoSlot(activity: MainActivity, position: Int): View {
        val list = photoPage(activity).findViewById<RecyclerView>(R.id.photo_list)
        waitUntil("photo slot $position") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Writes a blank RGB JPEG, then stores [orientation] in its EXIF tag, and returns the same
     * file.
     */
    private fun jpeg(file: File, width: Int, height: Int, orientation: Int = ExifInterface.ORIENTATION_NORMAL) = file.also {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it)
        ExifInterface(it).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
    }

    /**
     * Decodes the image behind the URI through the content resolver and returns the pair width to
     * height.
     */
    private fun size(image: String?) = app.contentResolver.openInputStream(Uri.parse(image))!!.use { ImageIO.read(it) }.run { width to height }

    @Test
    fun pickedImageLandsInTheCandidatesWithItsFaceCheck() {
        val activity = openPhotoPage("pia")
        val chooser = chooser(activity)
        // Besides the documents, the chooser offers the camera (writing through the FileProvider) and the gallery.
        @Suppress("DEPRECATION")
        val extras = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { it as Intent }
        // The extras are ordered: the camera capture comes first and the gallery pick second.
        assertEquals(listOf(MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_PICK), extras.map { it.action })
        assertEquals("fi.jalriria.localdating.provider", extras[0].getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.authority)

        // The gallery answers with a plain picture: it lands in the candidates and the face check finds no face.
        val picture = Uri.fromFile(jpeg(File(app.cacheDir, "picture.jpg"), 400, 300)).toString()
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(picture)))
        // The candidate is stored before its check ends, so the wait is for valid to turn
        // non-null.
        waitUntil("the face check") { candidates.firstOrNull()?.valid != null }
        // A blank 400 by 300 image has no face, so the check stores false.
        assertEquals(listOf(PhotoPage.PhotoCandidate(picture, false)), candidates)
        assertEquals(View.VISIBLE, photoSlot(activity, 0).findViewById<View>(R.id.invalid_text).visibility)

        // The arrow steps to the trailing slot, which adds another photo.
        photoPage(activity).findViewById<View>(R.id.next_photo).performClick()
        photoSlot(activity, 1).findViewById<View>(R.id.photo).performClick()
        waitUntil("another chooser") { shadowOf(activity).peekNextStartedActivityForResult() != null }
    }

    @Test
    fun aPictureReplacedWhileItsFaceCheckRunsKeepsTheCheckOfTheNewOne() {
        // Face checks wait until the test lets them end.
        val held = mutableListOf<Runnable>()
        // Every AsyncTask runnable is kept instead of run. The list is locked because the executor
        // may be called from other threads.
        ShadowPausedAsyncTask.overrideExecutor { synchronized(held) { held.add(it) } }
        val activity = openPhotoPage("rex")
        val plain = Uri.fromFile(jpeg(File(app.cacheDir, "plain.jpg"), 400, 300)).toString()
        shadowOf(activity).receiveResult(chooser(activity).intent, Activity.RESULT_OK, Intent().setData(Uri.parse(plain)))
        // A single held task means the plain picture's face check has started and not finished.
        waitUntil("the plain picture's check") { synchronized(held) { held.size == 1 } }

        // While it runs, the user puts a portrait in its place.
        photoSlot(activity, 0).findViewById<View>(R.id.photo).performClick()
        val portrait = File(app.cacheDir, "portrait.png")
        // A filled oval on a 64 by 64 image, which the test expects the face check to accept.
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB).apply { graphics.fillOval(16, 8, 32, 44) }, "png", portrait)
        shadowOf(activity).receiveResult(chooser(activity).intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(portrait)))
        waitUntil("the portrait's check") { synchronized(held) { held.size == 2 } }

        // The portrait's check ends first, the plain picture's after it.
        synchronized(held) { held.reversed().forEach { it.run() } }
        waitUntil("the checks done") { candidates[0].valid != null }
        // Only the portrait remains, with its own passing check.
        assertEquals(listOf(PhotoPage.PhotoCandidate(Uri.fromFile(portrait).toString(), true)), candidates)
    }

    @Test
    fun withoutAChooserTheFallbackDialogOffersTheGallery() {
        val gallery = ComponentName("com.example.gallery", "com.example.gallery.Pick")
        // Adds a gallery that handles ACTION_PICK for images, the one route left once a chooser
        // cannot be opened.
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(gallery)
            addIntentFilterForActivity(gallery, IntentFilter(Intent.ACTION_PICK).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("image/*") })
        }
        // The device has no chooser to open, so the photo page offers its own dialog; the user puts it off.
        val activity = openPhotoPage("gil") { shadowOf(app).checkActivities(true) }
        val dialogs = wizard(activity)!!.childFragmentManager
        dialog(dialogs, 7592, "dialog_7592").tap(DialogInterface.BUTTON_NEUTRAL)

        // A tap on the empty slot asks again; the user chooses a photo from the gallery.
        photoSlot(activity, 0).findViewById<View>(R.id.photo).performClick()
        // In this dialog the negative button is the gallery choice, and it starts ACTION_PICK.
        dialog(dialogs, 7592, "dialog_7592").tap(DialogInterface.BUTTON_NEGATIVE)
        waitUntil("the gallery") { shadowOf(activity).peekNextStartedActivityForResult()?.intent?.action == Intent.ACTION_PICK }
        val picture = Uri.fromFile(jpeg(File(app.cacheDir, "gallery.jpg"), 400, 300)).toString()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(picture)))
        waitUntil("the picture and its check") { candidates == listOf(PhotoPage.PhotoCandidate(picture, false)) }
    }

    @Test
    fun cameraPhotoIsTurnedUprightAndTheRotateAndDeleteButtonsWork() {
        // The host has no media store: the resolver keeps the images saved under the URIs its inserts give.
        for (n in 1..2) {
            val file = File(app.cacheDir, "media-$n")
            val uri = Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/$n")
            shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        }
        val activity = openPhotoPage("cam")
        val chooser = chooser(activity)
        // The camera writes a landscape shot, taken turned a quarter, into the file it was given.
        @Suppress("DEPRECATION")
        val camera = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        val shot = jpeg(File.createTempFile("shot", ".jpg"), 400, 300, ExifInterface.ORIENTATION_ROTATE_90)
        // The shot is placed in the cache file named by the camera output URI's last segment,
        // where the page reads the capture.
        shot.copyTo(File(app.cacheDir, camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!), true)
        // A camera result carries no data, so the page has to read the output file it handed out.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null)
        waitUntil("the face check") { candidates.firstOrNull()?.valid != null }
        val upright = candidates[0].image
        // A 400 by 300 shot tagged ROTATE_90 is stored upright as 300 by 400.
        assertEquals(300 to 400, size(upright))

        // Rotating saves a new image under a new URI, so the candidate's image string changes.
        photoSlot(activity, 0).findViewById<View>(R.id.rotate_right).performClick()
        assertTrue(candidates[0].image != upright)
        size(candidates[0].image).let { (width, height) -> assertTrue(width > height) } // a new image, landscape again
        // The rotated photo is checked again, and the blank image fails.
        waitUntil("the rotated photo checked") { candidates[0].valid == false }

        photoSlot(activity, 0).findViewById<View>(R.id.delete_button).performClick()
        assertEquals(emptyList<PhotoPage.PhotoCandidate>(), candidates)
    }

    @Test
    fun signOutReturnsToTheLoggingInScreen() {
        val activity = startOnMainScreen("sam", "Sam", 0, 1)
        // Offers must exist first, or the check that the tables are cleared would prove nothing.
        waitUntil("the offers stored") { offerCount() > 0 }
        // Signed out once the loaders are done, which would otherwise store their answers again.
        waitUntil("the loaders done") {
            androidx.work.WorkManager.getInstance(app).getWorkInfosByTag("loading_work_tag").get().all { it.state.isFinished }
        }
        shadowOf(activity).clickMenuItem(R.id.action_sign_out)
        waitUntil("the logging-in screen") { activity.screenState == MainActivity.ScreenState.LOGGING_IN }
        assertFalse(app.userDetails.contains("access_token"))
        // Sign-out starts the onboarding activity for a result, and this assertion consumes that
        // request.
        assertEquals(DatingOnboardingActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component?.className)
        waitUntil("the tables cleared") { offerCount() == 0 }
    }

    @Test
    fun photoRequestsEncodeJpegAndScaleTheLongerSideTo1280() {
        // At 40 by 30, no side is longer than 1280, so encoding does not depend on scaling.
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        // The default call names the part "jpeg" and types the body image/jpeg. The second
        // argument overrides the content type.
        val (body, name) = PhotoRequests.encodeBitmap(bitmap)!!
        assertEquals("jpeg image/jpeg", "$name ${body.contentType()}")
        assertTrue(body.contentLength() > 0)
        assertEquals("image/png", PhotoRequests.encodeBitmap(bitmap, "image/png")!!.first.contentType().toString())
        val resize = PhotoRequests.ImageHelper.ResizeStrategy()
        // The factor is 1280 divided by the longer side: 1280/4000 = 0.32 and 1280/2000 = 0.64.
        // For 800 by 1280 the longer side is already 1280, which gives 1.
        assertEquals(0.32f, resize.getScaleFactor(4000, 3000, 0, 0), 1e-6f)
        assertEquals(0.64f, resize.getScaleFactor(2000, 2000, 0, 0), 1e-6f)
        assertEquals(1f, resize.getScaleFactor(800, 1280, 0, 0), 1e-6f)
    }
}

/*
 * Lets a subclass get an image from the camera, a gallery or a document picker and receive it
 * through onImagePicked. pickImage opens one chooser for all three sources under
 * REQ_SELECT_PICTURE. If the chooser cannot open, a dialog offers the sources one at a time, and
 * the answers come back through the application's dialogEvents. Camera captures go into a cache
 * file whose path is kept in cameraOutputFile and survives recreation. onActivityResult either
 * checks the rotation of a picked URI and forwards it, or, for the camera, copies, downsamples and
 * rotates that file once storage permission is present. The pickingImage flag blocks a second
 * chooser until a result comes back.
 */
package fi.jalriria.localdating

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import app.ui.LogBuffer as AppLog
import app.ui.DialogFactory
import app.ui.DialogPresenter
import core.PromptDialog.DialogParams
import app.ui.loadImage
import app.ui.saveRotatedBitmap
import app.ui.ViewState
import com.google.android.instantapps.InstantApps
import java.io.File
import java.io.InputStream

/**
 * Subclasses implement onImagePicked; the permission callbacks at the end override ViewState.
 */
abstract class PhotoPickerFragment : Fragment(), ViewState {
    /**
     * Cache file the camera was told to write into; while it is non-null, saveBitmapIfRequired may
     * still deliver a capture.
     */
    private var cameraOutputFile: File? = null
    /**
     * True while a chooser started by pickImage is open; it is written to the saved state and
     * reset by any REQ_SELECT_PICTURE result.
     */
    private var pickingImage = false
    /**
     * Request code given to pickImage, passed back unchanged to onImagePicked with whatever image
     * results.
     */
    private var pendingRequestCode = 0

    /**
     * Grants this app's own package read access to the URI, then hands the URI to onImagePicked.
     * If the grant throws, onImagePicked is never called. Any throw, including one from
     * onImagePicked, ends in a retry toast.
     */
    private fun deliverPickedUri(uri: Uri) {
        try {
            requireContext().grantUriPermission(
                requireContext().applicationContext.packageName,
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            onImagePicked(uri, pendingRequestCode)
        } catch (error: Throwable) {
            Toast.makeText(
                requireContext(),
                "Please try again..",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Decodes at growing sample sizes so that an image that runs out of memory is tried again
     * smaller; for example, a 4000x3000 photo at inSampleSize 4 decodes to about 1000x750. The
     * first bitmap that saveRotatedBitmap turns into a URI wins; null means every size failed.
     */
    private fun decodeSampledUri(imageFile: File): Uri? {
        val decodingOptions = intArrayOf(1, 4, 8, 16, 32, 64)
        for (i in decodingOptions.indices) {
            val sampleSize = decodingOptions[i]
            AppLog.log("LocalDating", "Decoding bitmap " + imageFile.path)
            try {
                // decodeFile returns null instead of throwing when it cannot decode, which moves
                // the loop on to the next size.
                val bitmap = BitmapFactory.decodeFile(imageFile.path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
                if (bitmap != null) {
                    // The rotation comes from the original file's EXIF data, which is reopened on
                    // every attempt because readExifOrientation closes the stream it is given.
                    val tempUri = saveRotatedBitmap(
                        requireContext(),
                        bitmap,
                        readExifOrientation(imageFile.inputStream()).toFloat()
                    )
                    if (tempUri != null) {
                        return tempUri // we have success, whoopee
                    }
                }
            } catch (e: OutOfMemoryError) {
                // An out-of-memory failure is only logged, so the loop goes on to try the next,
                // smaller decode.
                AppLog.logError(
                    "LocalDating",
                    "Failed to decodeBitmap " + imageFile.path + " with sampleSize " + sampleSize,
                    e
                )
            } catch (e: IllegalArgumentException) {
                AppLog.logError(
                    "LocalDating",
                    "Failed to decodeBitmap " + imageFile.path + " with sampleSize " + sampleSize,
                    e
                )
            }
        }
        return null // don't return image..
    }

    /**
     * Returns the EXIF rotation in degrees (0, 90, 180 or 270) and closes the stream; a null
     * stream gives 0.
     */
    private fun readExifOrientation(inStream: InputStream?): Int {
        inStream?.use {
            return ExifInterface(inStream).rotationDegrees
        }
        return 0
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) {
            // An absent or empty saved path leaves cameraOutputFile null.
            savedInstanceState.getString("camera_output_file").let { cameraOutputFile = it?.takeIf{ it.isNotEmpty() }?.let { File(it) } }
            pickingImage = savedInstanceState.getBoolean("picking_image", false)
            AppLog.log("LocalDating", "restoring pickingImage: $pickingImage")
        }
    }

    /**
     * REQ_SELECT_PICTURE is used for every camera and picker launch; the other three tag dialogs
     * so that onAttach can route their answers.
     */
    companion object {
        private const val REQ_SELECT_PICTURE = 7590
        private const val REQ_MISSING_IMAGE_PICKER = 7591
        private const val REQ_APP_INSTALL = 7592
        private const val REQ_NO_STORAGE_PERMISSION = 7593
    }

    /**
     * Both observers use this fragment as owner. Each dialog is shown with its own request code,
     * and its answer is routed on that code.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val mainApplication = context.applicationContext as MainApplication

        // A failed or cancelled install brings up a dialog whose positive button retries the
        // install and whose negative button opens the camera.
        mainApplication.installListeners.observe(this, { installed ->
            if (!installed) {
                DialogPresenter.show(DialogFactory.get(
                    DialogParams(
                        getString(R.string.installation_required),
                        getString(R.string.install_or_take_photo),
                        getString(R.string.install),
                        getString(R.string.take_photo),
                        null,
                        REQ_NO_STORAGE_PERMISSION
                    )
                ), this, REQ_NO_STORAGE_PERMISSION)
            }
        })
        mainApplication.dialogEvents.observe(this, { result ->
            when (result.requestCode) {
                REQ_NO_STORAGE_PERMISSION -> {
                    when (result.type) {
                        MainApplication.DialogEventType.POSITIVE -> {
                            (activity as MainActivity?)?.startInstall()
                        }
                        MainApplication.DialogEventType.NEGATIVE -> {
                            openCamera()
                        }
                        else -> Unit
                    }
                }
                // Answers to the onPermissionsMissing dialog: the positive button opens the
                // gallery and the negative button opens the document picker.
                REQ_MISSING_IMAGE_PICKER -> {
                    when (result.type) {
                        MainApplication.DialogEventType.POSITIVE -> {
                            openGallery()
                        }
                        MainApplication.DialogEventType.NEGATIVE -> {
                            openImagePicker()
                        }
                        else -> Unit
                    }
                }
                // The fallback of a chooser that could not open: take a photo or choose one.
                REQ_APP_INSTALL -> {
                    when (result.type) {
                        MainApplication.DialogEventType.POSITIVE -> {
                            openCamera()
                        }
                        MainApplication.DialogEventType.NEGATIVE -> {
                            openGallery()
                        }
                        else -> Unit
                    }
                }
            }
        })

    }

    /**
     * Finishes a camera capture. It does nothing while no cameraOutputFile is pending. Without
     * storage permission it leaves the file pending, unless silent is false; then it shows a toast
     * and reports a null URI.
     */
    fun saveBitmapIfRequired(silent: Boolean = true) {
        val activity = requireActivity() as MainActivity
        val outputFile = cameraOutputFile
        if (outputFile != null) {
            if (activity.checkStoragePermission()) {
                // The capture is copied into the app's external DCIM folder and that copy is
                // decoded; if decoding fails, the original cache file's URI is delivered instead.
                val copyTo = copyToTempFile(requireContext().getExternalFilesDir(Environment.DIRECTORY_DCIM)!!)
                val uri = decodeSampledUri(copyTo) ?: Uri.fromFile(outputFile)
                AppLog.log("LocalDating", "copied " + outputFile.absolutePath + " to " + copyTo.absolutePath + " " + outputFile.length() + " "+ copyTo.length())
                deliverPickedUri(uri)
                // Clearing the file keeps a later permission grant from delivering the same photo
                // a second time.
                cameraOutputFile = null
            } else if (!silent) {
                Toast.makeText(
                    activity,
                    R.string.permissions_required,
                    Toast.LENGTH_LONG
                ).show()
                // Passing null lets the subclass know this attempt produced no image.
                onImagePicked(null, pendingRequestCode)
            }
        }

    }

    /**
     * Every launcher here uses REQ_SELECT_PICTURE, so the branch tells the sources apart by the
     * result: a data URI means a gallery or document pick, and no URI means the camera.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQ_SELECT_PICTURE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    AppLog.log("LocalDating", "its a image result")

                    val imageUri: Uri? = data?.data
                    if (imageUri != null) {
                        // Building the chooser already created a camera file, so a picked URI
                        // drops it; otherwise a later permission grant would deliver an empty
                        // capture.
                        cameraOutputFile = null
                        // Instant apps do not use the picked image; they are sent to the install
                        // prompt instead.
                        if (!InstantApps.isInstantApp(requireContext())) {
                            try {
                                // keep read access to the picked image
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    requireContext().contentResolver.takePersistableUriPermission(
                                        imageUri,
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    )
                                }
                            } catch (e: Throwable) {
                                // A failed persistable grant is logged only for
                                // ACTION_OPEN_DOCUMENT results; for other actions the failure is
                                // ignored.
                                if (data?.action == Intent.ACTION_OPEN_DOCUMENT) {
                                    AppLog.logException(e)
                                }
                            }
                            // the orientation is read before the image is delivered
                            if (imageUri.path != null) {
                                // Any failure to open or parse the stream counts as no rotation.
                                val orientation: Int = try {
                                    readExifOrientation(requireContext().contentResolver.openInputStream(imageUri))
                                } catch (e: Throwable) {
                                    0
                                }

                                // A nonzero rotation goes through loadImage, and the original URI
                                // is used when loadImage returns null.
                                if (orientation != 0) {
                                    deliverPickedUri(loadImage(requireContext(), imageUri, orientation) ?: imageUri)
                                } else {
                                    deliverPickedUri(imageUri)
                                }
                            } else {
                                deliverPickedUri(imageUri);
                            }
                        } else {
                            (activity as MainActivity).startInstall()
                        }
                    } else {
                        // With no URI, the camera may still return a small thumbnail Bitmap in the
                        // "data" extra.
                        val bitmap = data?.extras?.get("data") as Bitmap?
                        AppLog.log("LocalDating", "came from camera with thumbnail $bitmap")
                        // Instant apps launch the camera without EXTRA_OUTPUT, so this thumbnail
                        // is all they get; it is saved as a quality-100 JPEG in filesDir and
                        // delivered.
                        if (InstantApps.isInstantApp(requireContext())) {
                            if (bitmap != null) {
                                val tempFile =
                                    File.createTempFile("image", ".jpg", requireContext().filesDir)
                                tempFile.outputStream().use {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                                    deliverPickedUri(Uri.fromFile(tempFile))
                                }
                            } else {
                                Toast.makeText(
                                    requireContext(),
                                    requireContext().getString(R.string.no_camera_image),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        } else {
                            // Installed apps read the full capture from cameraOutputFile. Silent
                            // mode leaves it pending if storage permission is missing, and
                            // onPermissionsGranted retries it.
                            saveBitmapIfRequired()
                        }
                    }
                }
                Activity.RESULT_CANCELED -> {
                    // Cancelling drops the capture reference, so a later permission grant delivers
                    // nothing.
                    cameraOutputFile = null
                }
            }
            // Any result for this request, whatever its result code, lets pickImage open a chooser
            // again.
            pickingImage = false
        }
        // this wasn't for me - pass it on..
        else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Keeps the capture path and the picking flag across recreation, so a camera result that
     * arrives afterwards can still find its file.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (cameraOutputFile != null) {
            outState.putString("camera_output_file", cameraOutputFile!!.absolutePath)
        }
        outState.putBoolean("picking_image", pickingImage)
        AppLog.log("LocalDating", "saving pickingImage: $pickingImage")
        super.onSaveInstanceState(outState)
    }

    /**
     * Receives the chosen image URI, or null when a capture could not be saved for lack of
     * permission, along with the code given to pickImage.
     */
    abstract fun onImagePicked(uri: Uri?, requestCode: Int)

    /**
     * Outside instant apps, this also sets a new cameraOutputFile. If no camera activity exists,
     * the ActivityNotFoundException reaches the caller.
     */
    fun openCamera() {
        startActivityForResult(
            createCameraIntent(),
            REQ_SELECT_PICTURE
        )
    }

    /**
     * Falls back to the document picker when no app answers ACTION_PICK.
     */
    fun openGallery() {
        try {
            startActivityForResult(createPickIntent(), REQ_SELECT_PICTURE)
        } catch (e: ActivityNotFoundException) {
            openImagePicker()
        }
    }

    fun setCameraOutputFile(cameraOutputFile: File?) {
        this.cameraOutputFile = cameraOutputFile
    }

    /**
     * If no picker exists, it logs and shows a toast, but only while the fragment still has a
     * context.
     */
    fun openImagePicker() {
        try {
            startActivityForResult(
                createGetContentIntent(),
                REQ_SELECT_PICTURE
            )
        } catch (e: ActivityNotFoundException) {
            val context = context
            if (context != null) {
                AppLog.logException(e)
                Toast.makeText(
                    context,
                    "Unable to open image picker..",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Opens a chooser for the camera and the image pickers, or shows a dialog when that fails.
     */
    fun pickImage(requestCode: Int) {
        // A second request while a chooser is open is ignored; onActivityResult clears the flag.
        if (!pickingImage) {
            AppLog.log("LocalDating", "not picking, so showing pickah")
            pickingImage = true
            pendingRequestCode = requestCode
            try {
                // Building the camera intent already creates the cache file and sets
                // cameraOutputFile before the user chooses a source.
                val intent = createCameraIntent();
                val pickIntent = createGetContentIntent()
                val pickAppInstall = createPickIntent();
                val chooserIntent =
                    Intent.createChooser(pickIntent, getString(R.string.choose_image));
                // The chooser's main target is the document picker; the camera and the ACTION_PICK
                // apps are added as extra entries.
                chooserIntent.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    arrayOf(intent, pickAppInstall)
                )
                startActivityForResult(
                    chooserIntent,
                    REQ_SELECT_PICTURE
                )
            } catch (e: Throwable) {
                AppLog.logException(e)
                // No chooser is open, so the next request may open one.
                pickingImage = false
                // Answers arrive in onAttach under REQ_APP_INSTALL: positive takes a photo,
                // negative opens the gallery, and any other answer does nothing.
                DialogPresenter.show(
                    DialogFactory.get(
                        DialogParams(
                            getString(R.string.take_or_choose),
                            getString(R.string.take_or_choose_explanation),
                            getString(R.string.take_photo),
                            getString(R.string.choose_image),
                            getString(R.string.take_or_choose_neutral),
                            REQ_APP_INSTALL
                        )
                    ),
                    this,
                    REQ_APP_INSTALL
                )
            }
        } else {
            AppLog.log("LocalDating", "already picking - 'throtling'")
        }
    }

    /**
     * Creates an empty temp JPEG in the given folder and fills it from cameraOutputFile when one
     * is set; with no camera file, the returned file stays empty.
     */
    fun copyToTempFile(filesDir: File): File {
        val tempFile = File.createTempFile("image", ".jpg", filesDir)
        if (cameraOutputFile != null) {
            cameraOutputFile!!.inputStream().use { input -> tempFile.outputStream().use { input.copyTo(it) } }
        }
        return tempFile
    }

    fun createPickIntent(): Intent {
        val intent = Intent(Intent.ACTION_PICK);
        intent.type = "image/*";
        return intent;
    }

    /**
     * From KitKat on this is ACTION_OPEN_DOCUMENT, whose URIs can take the persistable read grant
     * in onActivityResult; older versions use ACTION_GET_CONTENT.
     */
    fun createGetContentIntent(): Intent {
        val pickIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) Intent(
                Intent.ACTION_OPEN_DOCUMENT
            ) else Intent(
                Intent.ACTION_GET_CONTENT
            )
        pickIntent.type = "image/*"
        return pickIntent
    }

    /**
     * Creates an empty cache file, shares it through the FileProvider authority made of the
     * package name plus ".provider", and grants write access so the camera app can fill it; the
     * caller keeps the returned File.
     */
    fun attachCameraOutputFile(intent: Intent): File {
        val externalFile =
            File.createTempFile("image", ".jpg", requireContext().getCacheDir())
        val photoURI: Uri = FileProvider.getUriForFile(
            this.requireContext(),
            requireActivity().applicationContext.packageName + ".provider",
            externalFile
        )
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        return externalFile
    }

    private fun createCameraIntent(): Intent {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Instant apps get no output file, so their camera returns only a thumbnail.
        if (!InstantApps.isInstantApp(requireContext())) {
            setCameraOutputFile(attachCameraOutputFile(intent))
        }
        return intent;
    }

    /**
     * Offers the gallery (positive) or the document picker (negative) in place of the camera; the
     * answers are routed under REQ_MISSING_IMAGE_PICKER.
     */
    override fun onPermissionsMissing(): Boolean {
        DialogPresenter.show(DialogFactory.get(
            DialogParams(
                getString(R.string.permissions_required),
                getString(R.string.pick_from_gallery_instead),
                getString(R.string.pick_gallery),
                getString(R.string.pick_file),
                getString(R.string.permissions_neutral),
                REQ_MISSING_IMAGE_PICKER

            )
        ), this, REQ_MISSING_IMAGE_PICKER)
        return true
    }

    /**
     * Retries a pending capture with silent set to false, so a storage permission that is still
     * missing is reported both to the user and to onImagePicked.
     */
    override fun onPermissionsGranted(): Boolean {
        // check if we can save anything here & we have permission
        saveBitmapIfRequired(false)
        return true
    }
}

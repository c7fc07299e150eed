/*
 * Saves a rotated copy of an image Uri to the device gallery, retrying at smaller sizes when
 * memory runs out. loadImage decodes the image at growing sample sizes and passes each bitmap to
 * saveRotatedBitmap, which tries growing downscale factors. The first Uri returned by MediaStore
 * ends both loops, and null means every attempt failed.
 */
package app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import fi.jalriria.localdating.R
import app.ui.LogBuffer as AppLog

private fun saveToGallery(context: Context, bitmap: Bitmap): Uri? {
  // The title is the app name followed by the current time in milliseconds, so repeated saves get
  // distinct names.
  val imagePath = MediaStore.Images.Media.insertImage(context.contentResolver, bitmap, "${context.getString(R.string.app_name)}_${System.currentTimeMillis()}",
      context.getString(R.string.galleryDescription, context.applicationContext.packageName))
  return if (imagePath != null) Uri.parse(imagePath) else null
}

fun saveRotatedBitmap(context: Context, img: Bitmap, degrees: Float): Uri? {
  // The first attempt is at full size, and each later factor halves the size again. For example,
  // with 0 degrees, factor 4 turns a 4000x3000 image into 1000x750.
  for (scaleFactor in floatArrayOf(1f, 2f, 4f, 8f, 16f, 32f, 64f)) {
    try {
      val bitmap = Matrix().let { matrix ->
        matrix.postRotate(degrees)
        matrix.postScale(1f / scaleFactor, 1f / scaleFactor)
        Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
      }
      // A null Uri from the gallery does not end the loop; the next, smaller factor is tried
      // instead.
      saveToGallery(context, bitmap)?.let {
        return it
      }
    } catch (e: OutOfMemoryError) {
      AppLog.writer.logError("LocalDating", "Failed to rotate", e)
    } catch (e: IllegalArgumentException) {
      AppLog.writer.logError("LocalDating", "Failed to rotate", e)
    }
  }
  return null
}

fun loadImage(context: Context, imageUri: Uri, degrees: Int): Uri? {
  // An inSampleSize of 4 keeps every fourth pixel in each dimension, so 4000x3000 becomes
  // 1000x750. Each sample size runs through the full set of scale factors.
  for (sampleSize in intArrayOf(1, 4, 8, 16, 32, 64)) {
    AppLog.writer.log("LocalDating", "Decoding bitmap ${imageUri.path}")
    try {
       // If openInputStream or the decode returns null, the code moves on to the next sample size.
       context.contentResolver.openInputStream(imageUri)?.use { stream -> BitmapFactory.decodeStream(stream, null, BitmapFactory.Options().also { options ->
         options.inSampleSize = sampleSize
       }) }?.let {
         saveRotatedBitmap(context, it, degrees.toFloat())?.let {
           return it
         }
       }
     } catch (e: OutOfMemoryError) {
       AppLog.writer.logError("LocalDating", "Failed to decodeBitmap ${imageUri.path} with sampleSize $sampleSize", e)
     } catch (e: IllegalArgumentException) {
       AppLog.writer.logError("LocalDating", "Failed to decodeBitmap ${imageUri.path} with sampleSize $sampleSize", e)
     }
  }
  return null
}

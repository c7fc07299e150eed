/*
 * Turns an image URI into a multipart upload part. Glide loads and downsizes the image, blocking
 * until it finishes, so that its longer side is at most 1280 px. encodeBitmap then compresses it,
 * trying JPEG first and PNG second. createPhotoPart wraps the bytes in a "photo" form field named
 * after the format that succeeded. Every step returns null rather than a part when loading or both
 * compressions fail.
 */
package app.ui

import android.content.Context
import android.graphics.Bitmap

import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutionException

import app.ui.LogBuffer as AppLog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

class PhotoRequests {
    companion object ImageHelper {

        /**
         * Returns the compressed body and the format name ("jpeg" or "png"), or null if both
         * formats produce zero bytes. A mimeType argument overrides the media type for whichever
         * format wins.
         */
        fun encodeBitmap(
            bitmap: Bitmap,
            mimeType: String? = null
        ): Pair<RequestBody, String>? {
            // mapOf keeps insertion order, so JPEG is always tried before PNG.
            for (entry in mapOf(
                Bitmap.CompressFormat.JPEG to "jpeg",
                Bitmap.CompressFormat.PNG to "png"
            )) {
                val (format, name) = entry
                val outputStream = ByteArrayOutputStream()
                // Quality 99 applies to JPEG. PNG is lossless and ignores the quality value.
                bitmap.compress(format, 99, outputStream)

                // Log compressed size
                val size = outputStream.size()
                // An empty stream is treated as a failed compression, and the loop moves on to the
                // next format.
                if (size > 0) {
                    AppLog.log("LocalDating", "bitmap size in bytes $size")
                    // If the media type string cannot be parsed, toMediaTypeOrNull yields null and
                    // the body is created without a content type.
                    val body = (mimeType
                        ?: "image/$name").toMediaTypeOrNull().let { mediaType ->
                        RequestBody.create(mediaType, outputStream.toByteArray())
                    }
                    return body to name
                } else {
                    AppLog.log("LocalDating", "compression $entry failed")
                }
            }
            return null
        }


        @Throws(InterruptedException::class, ExecutionException::class)
        fun fetchBitmap(context: Context, imageUri: String): Pair<RequestBody, String>? {
            val requestBuilder = Glide.with(context)
                .asBitmap()
                .load(imageUri)
                .downsample(ResizeStrategy())
            // get() blocks the calling thread until Glide finishes, so this must run off the main
            // thread. Load failures surface as ExecutionException.
            val bitmap: Bitmap? =
                requestBuilder.submit().get()
            if (bitmap != null) {
                return encodeBitmap(bitmap)
            } else {
                return null
            }
        }

        @Throws(InterruptedException::class, ExecutionException::class)
        fun createPhotoPart(context: Context, imageUri: String): MultipartBody.Part? {
            val requestBody = fetchBitmap(context, imageUri)

            return requestBody?.let {
                // This return exits createPhotoPart directly. For a JPEG the file name becomes
                // "photo.jpeg".
                return MultipartBody.Part.createFormData(
                    "photo",
                    "photo.${requestBody.second}",
                    requestBody.first
                )
            }
        }

        /**
         * Caps the decoded size by the source dimensions alone. The requested outWidth and
         * outHeight are ignored.
         */
        class ResizeStrategy : DownsampleStrategy() {
            override fun getSampleSizeRounding(
                imageWidth: Int,
                imageHeight: Int,
                outWidth: Int,
                outHeight: Int
            ): DownsampleStrategy.SampleSizeRounding {
                // MEMORY rounding lets Glide pick a sample size that decodes smaller, favouring
                // lower memory use over exact size.
                return DownsampleStrategy.SampleSizeRounding.MEMORY
            }

            override fun getScaleFactor(
                imageWidth: Int,
                imageHeight: Int,
                outWidth: Int,
                outHeight: Int
            ): Float {
                val requiredWidth = 1280f
                // Scales by 1280 divided by the longer side. For example, 4000x3000 gives 0.32, or
                // 1280x960, and a square image uses its height. Images within 1280 px keep 1f and
                // are never enlarged.
                val scaleFactor = if (imageWidth > requiredWidth || imageHeight > requiredWidth) {
                    if (imageWidth > imageHeight) requiredWidth / imageWidth
                    else requiredWidth / imageHeight
                } else 1f
                AppLog.log("LocalDating", "using scaleFactor $scaleFactor")
                return scaleFactor
            }
        }
    }
}

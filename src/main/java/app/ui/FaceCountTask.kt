package app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.FaceDetector
import android.os.AsyncTask

/**
 * Counts the faces in a bitmap off the main thread and hands the count to onCounted on the main
 * thread. A cancelled task reports nothing. The bitmap is drawn into an RGB_565 copy of even width,
 * which is what FaceDetector reads. The context is the caller's; counting needs none.
 */
@Suppress("DEPRECATION")
class FaceCountTask(
        context: Context,
        private val onCounted: (faces: Int) -> Unit
) : AsyncTask<Bitmap, Void, Int>() {
    override fun doInBackground(vararg params: Bitmap): Int {
        val source = params[0]
        val width = source.width - source.width % 2
        if (width <= 0 || source.height <= 0) {
            return 0
        }
        val copy = Bitmap.createBitmap(width, source.height, Bitmap.Config.RGB_565)
        Canvas(copy).drawBitmap(source, 0f, 0f, null)
        val faces = arrayOfNulls<FaceDetector.Face>(MAX_FACES)
        val count = FaceDetector(width, source.height, MAX_FACES).findFaces(copy, faces)
        copy.recycle()
        LogBuffer.log("LocalDating", "found $count faces in ${source.width}x${source.height}")
        return count
    }

    override fun onPostExecute(result: Int) {
        onCounted(result)
    }

    companion object {
        private const val MAX_FACES = 5
    }
}

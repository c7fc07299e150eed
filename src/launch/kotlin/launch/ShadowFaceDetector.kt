// Stand-in for the device's face detector, android.media.FaceDetector.findFaces. Its native code
// is not emulated by Robolectric, the host here, so it would find no face in any picture and no
// picked photo could pass the app's face check. This plain stand-in, registered for the launcher
// and the tests in robolectric.properties, counts one face in a picture that is not one flat
// colour and none in a flat one; it fills no Face entries, which the app does not read.
package launch

import android.graphics.Bitmap
import android.media.FaceDetector
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(FaceDetector::class)
class ShadowFaceDetector {

    @Implementation
    fun findFaces(bitmap: Bitmap, faces: Array<FaceDetector.Face?>): Int {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val flat = pixels.all { it == pixels.firstOrNull() }
        return if (flat || faces.isEmpty()) 0 else 1
    }
}

package launch

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import fi.jalriria.localdating.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubserver.StubServer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Starts the app the way Android does, with Robolectric as the host: the stub server on a free
 * loopback port with the app's API setting pointed at it, a validated network, then the
 * manifest's launcher intent (LocalDatingApplication, then MainActivity). The main looper and the
 * app's WorkManager work run for a while; each screen state is printed as it changes, and the
 * window is written to a PNG file at the end. Nothing is tapped.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun launch() {
        val server = StubServer.start()
        System.setProperty("localdating.api_base_url", server.apiBaseUrl)
        println("stub server: ${server.baseUrl}")
        try {
            val app = RuntimeEnvironment.getApplication()
            val connectivity = app.getSystemService(ConnectivityManager::class.java)
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)

            val launchIntent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: error("the manifest declares no launcher activity")
            println("application: ${app.javaClass.name}, launcher: ${launchIntent.component?.className}")
            val activity = Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup().get()

            var state: MainActivity.ScreenState? = null
            val end = System.currentTimeMillis() + seconds * 1000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                if (activity.screenState != state) {
                    state = activity.screenState
                    println("screen state: $state")
                }
                Thread.sleep(10)
            }

            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File(System.getProperty("localdating.screenshot", System.getProperty("java.io.tmpdir") + "/localdating-screen.png")).absoluteFile
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: $file")
        } finally {
            server.stop()
        }
    }

    companion object {
        private val seconds = System.getProperty("localdating.run_seconds", "10").toLong()

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

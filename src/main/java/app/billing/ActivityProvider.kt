package app.billing

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Tracks the activity in front, so that billing flows, which need an activity, can be started
 * from the application. Register it with registerActivityLifecycleCallbacks.
 */
class ActivityProvider : Application.ActivityLifecycleCallbacks {

    // Weak, so a finished activity is never kept alive by the application.
    private var current: WeakReference<Activity>? = null

    /**
     * The most recently started or resumed activity, or null once it has stopped and no other
     * activity has started since.
     */
    fun currentActivity(): Activity? = current?.get()

    override fun onActivityStarted(activity: Activity) {
        current = WeakReference(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
    }

    // When one activity opens another, the new one starts before the old one stops, so only a
    // stop of the tracked activity itself clears it.
    override fun onActivityStopped(activity: Activity) {
        if (current?.get() === activity) current = null
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (current?.get() === activity) current = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }
}

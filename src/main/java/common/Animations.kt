package common

import android.content.res.Resources
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

/**
 * Fades between fully visible and invisible, durationMs each way, and reverses forever, so it
 * runs until the view's animation is cleared.
 */
fun blinkAnimation(durationMs: Long): Animation = AlphaAnimation(1.0f, 0.0f).apply {
    duration = durationMs
    repeatMode = Animation.REVERSE
    repeatCount = Animation.INFINITE
}

/**
 * The system's medium animation time, so blinking follows the platform's pace.
 */
fun blinkDuration(): Long =
    Resources.getSystem().getInteger(android.R.integer.config_mediumAnimTime).toLong()

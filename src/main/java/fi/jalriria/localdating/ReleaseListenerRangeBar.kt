/*
 * Range bar that calls releaseListener when a touch gesture ends or is cancelled, then lets
 * RangeBar handle the event as usual.
 */
package fi.jalriria.localdating

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.appyvet.materialrangebar.RangeBar

/**
 * Allows detecting when a range bar is released, like when the person stops using it.
 */
class ReleaseListenerRangeBar @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0): RangeBar(context, attrs, defStyleAttr) {

    var releaseListener: (() -> Unit)? = null

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled bar reports the event as unhandled and never calls the listener.
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_UP -> {
                releaseListener?.invoke()
            }
            MotionEvent.ACTION_CANCEL -> {
                releaseListener?.invoke()
            }
        }
        // The listener runs before RangeBar sees the same up or cancel event.
        return super.onTouchEvent(event)
    }
}

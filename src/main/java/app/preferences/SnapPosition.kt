package app.preferences

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.w_2

/**
 * Returns NO_POSITION when the RecyclerView has no layout manager or no snap view is found.
 */
fun w_2.findSnapPosition(recyclerView: RecyclerView): Int {
    val layoutManager = recyclerView.layoutManager ?: return RecyclerView.NO_POSITION
    val snapView = h(layoutManager) ?: return RecyclerView.NO_POSITION

    return layoutManager.h0(snapView)
}

/*
 * Dims the previous and next arrows of the photo pager when the snapped page is at either end. On
 * each range change reported by the list, it asks the snap helper for the current page and updates
 * the alpha only when that page differs from the last one seen.
 */
package fi.jalriria.localdating.pages

import android.widget.ImageView

import androidx.recyclerview.widget.PagerSnapHelper

import androidx.recyclerview.widget.RecyclerView
import app.preferences.RangeChangeListener
import app.preferences.findSnapPosition

class ScrollAlphaListener(
    private val snapHelper: PagerSnapHelper,
    private val recyclerView: ScrollListenableRecyclerView,
    private val previousView: ImageView,
    private val nextView: ImageView,
    private val photoAdapter: PhotoPage.PhotoAdapter
) : RangeChangeListener {
    private var lastPosition = RecyclerView.NO_POSITION

    override fun onRangeChanged(startIndex: Int, endIndex: Int, size: Int, newSize: Int) {
        val position = snapHelper.findSnapPosition(recyclerView)
        if (lastPosition != position) {
            previousView.alpha = if (position > 0) 1f else 0.4f
            // itemCount includes the trailing empty slot. With 2 photos the count is 3, so the
            // next arrow dims to 0.4 on page 2 and the previous arrow dims on page 0.
            nextView.alpha = if (position >= photoAdapter.itemCount - 1) 0.4f else 1f
            lastPosition = position
        }
    }

}

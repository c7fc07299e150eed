package fi.jalriria.localdating.pages

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import app.preferences.RangeChangeListener

/**
 * A RecyclerView that reports each scroll step to one listener, as (l, t, oldl, oldt) like
 * View.onScrollChanged.
 */
class ScrollListenableRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {
    private var scrollListener: RangeChangeListener? = null

    fun setRecyclerViewScrollListener(listener: RangeChangeListener?) {
        scrollListener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        scrollListener?.onRangeChanged(l, t, oldl, oldt)
    }
}

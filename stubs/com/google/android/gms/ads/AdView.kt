// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK, not served here): a
// banner that shows a plain house ad, a solid box labelled "Ad", and reports it loaded.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View

/**
 * A banner view. [loadAd] needs [adUnitId] and [adSize], as the real one does; the house ad then
 * shows and [adListener] is told onAdLoaded on the main thread.
 */
class AdView(context: Context) : View(context) {

    var adUnitId: String = ""
    var adSize: AdSize? = null
    var adListener: AdListener = object : AdListener() {}

    private var loaded = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private val boxPaint = Paint().apply { color = Color.rgb(0xE0, 0xE0, 0xE0) }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0x42, 0x42, 0x42)
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, context.resources.displayMetrics)
    }

    fun loadAd(request: AdRequest) {
        check(adSize != null && adUnitId.isNotBlank()) {
            "The ad size and ad unit ID must be set before loadAd is called."
        }
        mainHandler.post {
            loaded = true
            requestLayout()
            invalidate()
            adListener.onAdLoaded()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = adSize
        val width = size?.getWidthInPixels(context) ?: 0
        val height = if (loaded && size != null) size.getHeightInPixels(context) else 0
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!loaded) return
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), boxPaint)
        val baseline = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText("Ad", width / 2f, baseline, textPaint)
    }
}

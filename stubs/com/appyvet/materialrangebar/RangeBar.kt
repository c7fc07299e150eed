// Stand-in for MaterialRangeBar's com.appyvet.materialrangebar.RangeBar (the library is not
// served by the package registries here): a plain working View with two pins on a tick scale
// from tickStart to tickEnd (interval 1), dragged by touch. Only the members the project calls.
package com.appyvet.materialrangebar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Pins sit on tick indices 0 until tickCount; the left index never passes the right one. Until
 * the pins are placed with setRangePinsByIndices, a change of the scale puts them on its ends.
 * Every change of the pins is reported to the OnRangeBarChangeListener.
 */
open class RangeBar @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Told of every pin change, with the indices and the pins' tick values as text.
     */
    fun interface OnRangeBarChangeListener {
        fun onRangeChangeListener(rangeBar: RangeBar, leftPinIndex: Int, rightPinIndex: Int,
                                  leftPinValue: String, rightPinValue: String)
    }

    private var start = 1f
    private var end = 5f
    private var left = 0
    private var right = tickCount - 1
    private var pinsPlaced = false
    private var formatter: IRangeBarFormatter? = null
    private var listener: OnRangeBarChangeListener? = null
    /** The pin being dragged: -1 none, 0 left, 1 right. */
    private var draggedPin = -1

    private val density = context.resources.displayMetrics.density
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY; strokeWidth = 4 * density }
    private val rangePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x1E, 0x88, 0xE5); strokeWidth = 4 * density }
    private val pinPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x1E, 0x88, 0xE5) }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 14 * density
        textAlign = Paint.Align.CENTER
    }
    private val pinRadius = 10 * density
    private val sidePadding = 24 * density

    val tickStart: Float get() = start

    val tickEnd: Float get() = end

    val tickCount: Int get() = (end - start).toInt() + 1

    val leftIndex: Int get() = left

    val rightIndex: Int get() = right

    fun setTickStart(tickStart: Float) {
        start = tickStart
        onScaleChanged()
    }

    fun setTickEnd(tickEnd: Float) {
        end = tickEnd
        onScaleChanged()
    }

    fun setFormatter(formatter: IRangeBarFormatter?) {
        this.formatter = formatter
        invalidate()
    }

    fun setOnRangeBarChangeListener(listener: OnRangeBarChangeListener?) {
        this.listener = listener
    }

    /**
     * Throws IllegalArgumentException when an index is off the scale or left passes right.
     */
    fun setRangePinsByIndices(leftPinIndex: Int, rightPinIndex: Int) {
        require(leftPinIndex in 0 until tickCount && rightPinIndex in 0 until tickCount && leftPinIndex <= rightPinIndex) {
            "Pin index left $leftPinIndex, or right $rightPinIndex is out of bounds (0..${tickCount - 1})"
        }
        pinsPlaced = true
        movePins(leftPinIndex, rightPinIndex)
    }

    private fun onScaleChanged() {
        if (pinsPlaced) {
            val newRight = right.coerceIn(0, tickCount - 1)
            movePins(left.coerceIn(0, newRight), newRight)
        } else {
            movePins(0, tickCount - 1)
        }
    }

    private fun movePins(leftPinIndex: Int, rightPinIndex: Int) {
        left = leftPinIndex
        right = rightPinIndex
        listener?.onRangeChangeListener(this, left, right, pinValue(left), pinValue(right))
        invalidate()
    }

    private fun pinValue(index: Int): String = (start + index).roundToInt().toString()

    private fun pinText(index: Int): String = pinValue(index).let { formatter?.format(it) ?: it }

    private fun xOfIndex(index: Int): Float {
        val usable = width - 2 * sidePadding
        return if (tickCount <= 1) sidePadding else sidePadding + usable * index / (tickCount - 1)
    }

    private fun indexAt(x: Float): Int {
        val usable = width - 2 * sidePadding
        if (usable <= 0 || tickCount <= 1) return 0
        return ((x - sidePadding) / usable * (tickCount - 1)).roundToInt().coerceIn(0, tickCount - 1)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = (64 * density).toInt()
        setMeasuredDimension(
                getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val y = height * 2 / 3f
        canvas.drawLine(xOfIndex(0), y, xOfIndex(tickCount - 1), y, barPaint)
        canvas.drawLine(xOfIndex(left), y, xOfIndex(right), y, rangePaint)
        for (index in intArrayOf(left, right)) {
            val x = xOfIndex(index)
            canvas.drawCircle(x, y, pinRadius, pinPaint)
            canvas.drawText(pinText(index), x, y - pinRadius - 6 * density, textPaint)
        }
    }

    /**
     * A press takes the nearer pin (the right one when both sit on one tick and the press is to
     * their right); moving drags it from tick to tick up to the other pin; lifting lets it go.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val leftDistance = abs(event.x - xOfIndex(left))
                val rightDistance = abs(event.x - xOfIndex(right))
                draggedPin = when {
                    leftDistance < rightDistance -> 0
                    leftDistance > rightDistance -> 1
                    event.x > xOfIndex(right) -> 1
                    else -> 0
                }
                parent?.requestDisallowInterceptTouchEvent(true)
                drag(event.x)
            }
            MotionEvent.ACTION_MOVE -> drag(event.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                draggedPin = -1
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return true
    }

    private fun drag(x: Float) {
        val index = indexAt(x)
        when (draggedPin) {
            0 -> if (index.coerceAtMost(right) != left) {
                pinsPlaced = true
                movePins(index.coerceAtMost(right), right)
            }
            1 -> if (index.coerceAtLeast(left) != right) {
                pinsPlaced = true
                movePins(left, index.coerceAtLeast(left))
            }
        }
    }
}

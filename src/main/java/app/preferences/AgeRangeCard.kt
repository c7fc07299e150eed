/*
 * Card for choosing an age range on a range bar whose ticks run from start to end, stored as two
 * ints under minKey and maxKey. Pin indices are offsets from start, so leftAge and rightAge add
 * start back, and commit writes those values. The label text refreshes whenever the range changes.
 * On release, the pins are corrected for minAgeCap and minGap and animated to the corrected spot.
 * With isUnbounded, the end value shows as the unbounded label on both the bar and the text.
 */
package app.preferences

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.ui.LogBuffer
import fi.jalriria.localdating.R
import fi.jalriria.localdating.ReleaseListenerRangeBar
import fi.jalriria.localdating.UserDetails

class AgeRangeCard(
        val userDetails: UserDetails,
        val rangeLabelRes: Int,
        val start: Int,
        val end: Int,
        val minGap: Int,
        val minAgeCap: Int,
        val minKey: String,
        val maxKey: String,
        val isUnbounded: Boolean) : BaseCard() {
    override val layoutRes = R.layout.ageRangeCard

    val rangeBar: ReleaseListenerRangeBar? get() = cardView?.findViewById(R.id.ageRangeBar)

    override fun hasChanged(): Boolean {
        return userDetails.getInt(minKey) != leftAge || userDetails.getInt(maxKey) != rightAge
    }

    /**
     * Falls back to start when the bar is not in the view; rightAge does the same.
     */
    val leftAge get() = start + (rangeBar?.leftIndex ?: 0)

    val rightAge get() = start + (rangeBar?.rightIndex ?: 0)

    fun updateRangeLabels() {
        cardView?.apply {
            val bar = findViewById<ReleaseListenerRangeBar>(R.id.ageRangeBar)
            val leftValue = start + bar.leftIndex
            var rightValue = start + bar.rightIndex
            // The right side shows the unbounded label instead of a number only when the right pin
            // sits on end and isUnbounded is set.
            findViewById<TextView>(R.id.ageRangeLabel).text = bar.context.getString(
                    rangeLabelRes,
                    leftValue.toString(),
                    if (rightValue == end && isUnbounded) { bar.context.getString(R.string.unboundedAgeLabel) } else { rightValue.toString() }
            )
        }
    }

    override fun createView(container: ViewGroup): View? {
        val v = super.createView(container)
        val cv = cardView ?: return v
        rangeBar?.apply {
            setTickEnd(end.toFloat())
            setTickStart(start.toFloat())

            setFormatter { s ->
                if (isUnbounded && end.toString() == s) {
                    context.getString(R.string.unboundedAgeLabel)
                } else {
                    s
                }
            }

            setOnRangeBarChangeListener { _, _, _, _, _ ->
                updateRangeLabels()
            }

            // Runs when a pin is let go and works out corrected float positions before animating
            // the pins to them.
            releaseListener = {
                val log = LogBuffer.writer
                log.log("LocalDating", "release")
                val left: Int = leftAge
                val right: Int = rightAge

                var leftValue: Float = left.toFloat()
                var rightValue: Float = right.toFloat()

                if (leftValue > minAgeCap && rightValue > minAgeCap) {
                    log.log("LocalDating", "right pin($rightValue) and leftPin($leftValue) is over min age cap($minAgeCap)")
                    // When both pins are above minAgeCap, the left pin is pulled down to the cap,
                    // so a range lying entirely above the cap is widened downward to start at it.
                    leftValue = minAgeCap.toFloat()
                    log.log("LocalDating", "setting left value to the min age cap point")
                }

                var pinDistance = rightValue - leftValue

                log.log("LocalDating", "leftValue: $leftValue, rightValue: $rightValue, pinDistance: $pinDistance")
                if (pinDistance < minGap) {
                    // A range that is too narrow first grows upward to exactly minGap. Example
                    // with start 18, end 80, minGap 5 and pins at 77 and 79: right becomes 82,
                    // diff is −2, and both pins shift down to 75 and 80, keeping the gap.
                    rightValue = leftValue + minGap

                    if (rightValue > end) {
                        val diff = (end - rightValue)
                        log.log("LocalDating", "right value $rightValue is $diff past $end")
                        // diff is negative here, so adding it moves both pins down by the
                        // overshoot.
                        rightValue += diff
                        leftValue += diff
                    }

                    log.log("LocalDating", "set right pin to: $rightValue by making a gap of $minGap to left pin $leftValue")
                }

                pinDistance = rightValue - leftValue

                log.log("LocalDating", "leftValue: $leftValue, rightValue: $rightValue, pinDistance: $pinDistance")
                if (pinDistance < minGap) {
                    leftValue = rightValue - minGap

                    if (leftValue < start) {
                        val diff = (start - leftValue)
                        log.log("LocalDating", "left value $leftValue is $diff before $start")
                        // diff is positive here, so both pins move up and left lands on start.
                        leftValue += diff
                        rightValue += diff
                    }

                    log.log("LocalDating", "setting left pin to: $leftValue by making a gap of $minGap to right pin $rightValue")
                }

                val startLeft = leftAge
                val leftDelta = leftValue.toInt() - startLeft

                val startRight = rightAge
                val rightDelta = rightValue.toInt() - startRight

                // Animate the pins from their current position to the corrected one
                val animator = ValueAnimator.ofFloat(0f, 1f)
                animator.addUpdateListener { animation ->
                    val currentLeft = startLeft + (leftDelta * (animation.getAnimatedValue() as Float)).toInt()
                    // Each frame interpolates from the release position. The fraction reaches 1 on
                    // the last frame, so the pins land on the exact corrected values.
                    val currentRight = startRight + (rightDelta * (animation.getAnimatedValue() as Float)).toInt()
                    val rangeBar = this@apply
                    val leftIndex = Math.max(currentLeft - start, 0)
                    // Indices are clamped between 0 and the last index, tickEnd minus tickStart,
                    // so a corrected value outside start..end cannot produce an out-of-range
                    // index.
                    val rightIndex = Math.min(currentRight - start, rangeBar.tickEnd.toInt() - rangeBar.tickStart.toInt())

                    LogBuffer.writer.log("LocalDating", "start: $start, currentLeft: $currentLeft, currentRight: $currentRight")
                    rangeBar.setRangePinsByIndices(leftIndex, rightIndex)
                }
                animator.start()
            }

            // Stored bounds restore the pins only when both keys exist. They are converted to
            // indices and clamped the same way as in the animation.
            if (userDetails.contains(minKey) && userDetails.contains(maxKey)) {
                val currentLeft = userDetails.getInt(minKey) - start
                val currentRight = userDetails.getInt(maxKey) - start

                LogBuffer.writer.log("LocalDating", "start: $start, currentLeft: $currentLeft, currentRight: $currentRight")
                this.setRangePinsByIndices(Math.max(currentLeft, 0), Math.min(currentRight, tickEnd.toInt() - tickStart.toInt()))
            }
        }

        cv.findViewById<Button>(R.id.proceedButton).apply {
            setOnClickListener {
                save()
            }
        }

        // Fills the label for the initial pin positions.
        updateRangeLabels()

        return v
    }

    override fun hasSavedValue() = userDetails.contains(minKey) && userDetails.contains(maxKey)

    override fun save() {
        if (hasChanged()) {
            commit()
        }
        super.save()
    }

    override fun commit(): Boolean {
        super.commit()

        userDetails.putInt(minKey, leftAge)
        userDetails.putInt(maxKey, rightAge)
        return true
    }
}

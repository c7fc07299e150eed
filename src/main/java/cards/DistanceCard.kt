/*
 * Lets the user pick the greatest offer distance on a seek bar and stores it as a float.
 * createView starts the bar from the stored value or the default, clamped into range and shifted
 * to an offset from minDistance, and the label is refreshed on every progress change. The proceed
 * button calls save, which commits only a changed value and then moves the wizard on. Every read
 * of the bar goes through cardView, so nothing is read or stored before createView has run.
 */
package cards

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.StringRes
import fi.jalriria.localdating.R
import app.preferences.BaseCard
import fi.jalriria.localdating.UserDetails

/**
 * Picks the greatest distance to offers, from minDistance to maxDistance in the unit that labelRes
 * names (km or miles), and stores it as a float under key. Without a stored value the bar starts at
 * defaultDistance.
 */
class DistanceCard(
        val userDetails: UserDetails,
        val key: String,
        val minDistance: Int,
        val maxDistance: Int,
        val defaultDistance: Int,
        @StringRes val labelRes: Int
) : BaseCard() {
    override val layoutRes = R.layout.card_distance

    private val seekBar: SeekBar? get() = cardView?.findViewById(R.id.distanceBar)

    /**
     * The bar runs from 0 to maxDistance - minDistance, so its progress is an offset from
     * minDistance.
     */
    private val selectedDistance: Int? get() = seekBar?.progress?.let { minDistance + it }

    override fun createView(container: ViewGroup): View? {
        val v = super.createView(container)
        val cv = cardView ?: return v

        // A stored float is truncated here, so a stored 12.7 starts the bar at 12.
        val initial = if (userDetails.contains(key)) userDetails.getFloat(key).toInt() else defaultDistance
        seekBar?.apply {
            max = maxDistance - minDistance
            // With minDistance 5 and maxDistance 100, an initial 150 is clamped to 100 and gives
            // progress 95, and an initial 2 is clamped to 5 and gives progress 0.
            progress = initial.coerceIn(minDistance, maxDistance) - minDistance
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    updateLabel()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }
            })
        }

        cv.findViewById<Button>(R.id.proceedButton).setOnClickListener {
            save()
        }

        updateLabel()
        return v
    }

    private fun updateLabel() {
        val distance = selectedDistance ?: return
        cardView?.findViewById<TextView>(R.id.distanceLabel)?.apply {
            text = context.getString(labelRes, distance)
        }
    }

    /**
     * With no stored value this is true even while the bar sits at the default, so the first save
     * always stores it.
     */
    override fun hasChanged() = selectedDistance?.let { !userDetails.contains(key) || userDetails.getFloat(key) != it.toFloat() } ?: false

    override fun hasSavedValue() = userDetails.contains(key)

    override fun save() {
        if (hasChanged()) {
            commit()
        }
        super.save()
    }

    override fun commit(): Boolean {
        super.commit()
        // Without a view there is no selection, so nothing is stored and false is returned.
        val distance = selectedDistance ?: return false
        userDetails.putFloat(key, distance.toFloat())
        return true
    }
}

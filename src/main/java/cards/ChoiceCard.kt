package cards

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import fi.jalriria.localdating.R
import app.preferences.BaseCard
import fi.jalriria.localdating.UserDetails

/**
 * Asks a man-or-woman question (label) and stores the answer under booleanKey: true for a man,
 * false for a woman. Tapping an answer stores it and moves on; a stored answer is shown selected.
 */
class ChoiceCard(
        val userDetails: UserDetails,
        @StringRes val label: Int,
        val booleanKey: String
) : BaseCard() {
    override val layoutRes = R.layout.card_choice

    override fun createView(container: ViewGroup): View? {
        val v = super.createView(container)
        val cv = cardView ?: return v

        cv.findViewById<TextView>(R.id.choiceLabel).setText(label)
        val manButton = cv.findViewById<Button>(R.id.manButton)
        val womanButton = cv.findViewById<Button>(R.id.womanButton)
        if (hasSavedValue()) {
            val isMan = userDetails.getBoolean(booleanKey)
            manButton.isSelected = isMan
            womanButton.isSelected = !isMan
        }
        manButton.setOnClickListener { choose(true) }
        womanButton.setOnClickListener { choose(false) }

        return v
    }

    override fun hasSavedValue() = userDetails.contains(booleanKey)

    private fun choose(isMan: Boolean) {
        userDetails.putBoolean(booleanKey, isMan)
        cardView?.findViewById<Button>(R.id.manButton)?.isSelected = isMan
        cardView?.findViewById<Button>(R.id.womanButton)?.isSelected = !isMan
        save()
    }
}

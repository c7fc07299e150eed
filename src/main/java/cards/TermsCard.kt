package cards

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import fi.jalriria.localdating.R
import app.preferences.BaseCard
import fi.jalriria.localdating.UserDetails
import java.util.Date

/**
 * Shows the terms. Accepting stores true under acceptKey and the time of acceptance under key,
 * then the wizard moves on.
 */
class TermsCard(
        val userDetails: UserDetails,
        val key: String = "terms",
        val acceptKey: String = "accept_terms"
) : BaseCard() {
    override val layoutRes = R.layout.card_terms

    override fun createView(container: ViewGroup): View? {
        val v = super.createView(container)
        val cv = cardView ?: return v

        cv.findViewById<Button>(R.id.proceedButton).setOnClickListener {
            save()
        }

        return v
    }

    override fun hasChanged() = !userDetails.getBoolean(acceptKey)

    override fun hasSavedValue() = userDetails.getBoolean(acceptKey)

    override fun save() {
        // Terms accepted earlier keep their first acceptance time.
        if (hasChanged()) {
            commit()
        }
        super.save()
    }

    override fun commit(): Boolean {
        super.commit()
        userDetails.putBoolean(acceptKey, true)
        userDetails.putDate(key, Date())
        return true
    }
}

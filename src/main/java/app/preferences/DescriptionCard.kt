/*
 * Required card with a text field for the user's description, stored as a string under
 * descriptionKey. The field is prefilled from the stored value. Both the proceed button and the
 * keyboard's Next action run save, which moves on through BaseCard only when commit reports
 * success. When the card is shown, the field takes focus at once and again after 250 ms.
 */
package app.preferences

import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import app.ui.LogBuffer
import fi.jalriria.localdating.R
import fi.jalriria.localdating.UserDetails

class DescriptionCard(
        val userDetails: UserDetails,
        val descriptionKey: String) : BaseCard() {

    override val layoutRes = R.layout.descriptionCard

    override val isRequired = true

    override fun hasChanged() = isChanged()

    override fun createView(container: ViewGroup): View? {
        val v = super.createView(container)
        val cv = cardView ?: return v

        val initialValue = if (userDetails.contains(descriptionKey)) userDetails.getString(descriptionKey) else ""

        val editView = cv.findViewById<EditText>(R.id.descriptionInput)

        if (initialValue != null && initialValue.isNotEmpty()) {
            editView.setText(initialValue)
            // Puts the cursor at the end of the prefilled text.
            editView.setSelection(initialValue.length)
        }

        editView.setOnEditorActionListener { _, actionId, _ ->
            LogBuffer.writer.log("LocalDating", "actionId $actionId")
            if (EditorInfo.IME_ACTION_NEXT == actionId) {
                save()
                return@setOnEditorActionListener true
            }

            return@setOnEditorActionListener false
        }

        cv.findViewById<Button>(R.id.proceedButton).apply {
            setOnClickListener {
                save()
            }
        }

        return v
    }

    /**
     * Reports a saved value even when nothing has been stored yet.
     */
    override fun hasSavedValue() = true

    override fun save() {
        if (commit()) {
            super.save()
        }
    }

    override fun commit(): Boolean {
        super.commit()
        return saveDescription()
    }

    override fun onShown() {
        super.onShown()
        cardView?.run {
            findViewById<EditText>(R.id.descriptionInput).apply {
                isFocusableInTouchMode = true
                requestFocus()
                Handler().postDelayed({
                    requestFocus()
                }, 250)
            }
        }
    }

    fun isChanged(): Boolean {
        return userDetails.getString(descriptionKey) != readDescription()
    }

    fun saveDescription(): Boolean {
        // Without a built view there is no text to read, so commit fails and save does not
        // advance.
        cardView ?: return false

        // An empty field still counts as success. It is stored as an empty string if it differs
        // from the saved one.
        readDescription()?.let { description ->
            if (isChanged()) {
                userDetails.putString(descriptionKey, description)
            }
            return true
        } ?: return false
    }

    private fun readDescription() = cardView?.findViewById<EditText>(R.id.descriptionInput)?.text?.toString()
}

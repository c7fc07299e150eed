package cards

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import fi.jalriria.localdating.R
import app.preferences.BaseCard
import app.ui.LogBuffer
import fi.jalriria.localdating.UserDetails

/**
 * Required card that stores the first name under key. defaultName (the signed-in account's name)
 * prefills the field while no name is saved; an empty name does not advance.
 */
class NameCard(
        val userDetails: UserDetails,
        val key: String,
        val defaultName: String
) : BaseCard() {
    override val layoutRes = R.layout.card_name

    override val isRequired = true

    override fun hasChanged() = userDetails.getString(key) != readName()

    override fun createView(container: ViewGroup): View? {
        val v = super.createView(container)
        val cv = cardView ?: return v

        val initialName = userDetails.getString(key) ?: defaultName
        val editView = cv.findViewById<EditText>(R.id.nameInput)
        editView.setText(initialName)
        editView.setSelection(initialName.length)

        // The IME Next action saves like the proceed button.
        editView.setOnEditorActionListener { _, actionId, _ ->
            if (EditorInfo.IME_ACTION_NEXT == actionId) {
                save()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        cv.findViewById<Button>(R.id.proceedButton).setOnClickListener {
            save()
        }

        return v
    }

    override fun hasSavedValue() = userDetails.contains(key)

    override fun save() {
        if (commit()) {
            super.save()
        }
    }

    /**
     * Stores the trimmed name when it changed; false when there is no view or the name is blank.
     */
    override fun commit(): Boolean {
        super.commit()
        val name = readName()?.trim()
        if (name.isNullOrEmpty()) {
            LogBuffer.log("LocalDating", "name is empty, can't save")
            return false
        }
        if (userDetails.getString(key) != name) {
            userDetails.putString(key, name)
        }
        return true
    }

    override fun onShown() {
        super.onShown()
        cardView?.findViewById<EditText>(R.id.nameInput)?.apply {
            isFocusableInTouchMode = true
            requestFocus()
        }
    }

    private fun readName() = cardView?.findViewById<EditText>(R.id.nameInput)?.text?.toString()
}

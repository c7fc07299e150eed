/*
 * Required card for the user's email address and an opt-in checkbox, stored in UserDetails under
 * configurable keys. The field is prefilled from the stored email or, if there is none, from
 * defaultEmail. The proceed button and the keyboard's Next action both run save. Save advances
 * through BaseCard only when saveEmail returns true, which needs a non-empty address in the field.
 * Changing the address also resets the verified flag to false.
 */
package app.preferences

import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import app.ui.LogBuffer
import fi.jalriria.localdating.R
import fi.jalriria.localdating.UserDetails

class EmailCard(
        val userDetails: UserDetails,
        val defaultEmail: String = "",
        val emailKey: String = "email",
        val acceptEmailKey: String = "accept_email",
        val emailVerifiedKey: String = "mail_verified"
) : BaseCard() {

    override val isRequired = true

    override val layoutRes = R.layout.emailCard

    override fun hasChanged() = isEmailChanged() || isAcceptChanged()

    override fun createView(container: ViewGroup): View? {
        val v = super.createView(container)
        val cv = cardView ?: return v

        val initialEmail = if (userDetails.contains(emailKey)) userDetails.getString(emailKey) else defaultEmail

        val editView = cv.findViewById<EditText>(R.id.emailInput)

        if (initialEmail != null && initialEmail.isNotEmpty()) {
            LogBuffer.writer.log("LocalDating", "Initial email is $initialEmail")
            editView.setText(initialEmail)
            editView.setSelection(initialEmail.length)
        }

        editView.setOnEditorActionListener { _, actionId, _ ->
            LogBuffer.writer.log("LocalDating", "actionId $actionId")
            // Only the Next action is consumed. Other actions return false and fall through to the
            // default handling.
            if (EditorInfo.IME_ACTION_NEXT == actionId) {
                LogBuffer.writer.log("LocalDating", "Continuing by IME action")
                save()
                return@setOnEditorActionListener true
            }

            return@setOnEditorActionListener false
        }

        cv.findViewById<Button>(R.id.proceedButton).apply {
            setOnClickListener {
                LogBuffer.writer.log("LocalDating", "Continuing by proceed action")
                save()
            }
        }

        return v
    }

    /**
     * Counts as saved only once an email string is stored; the checkbox alone does not count.
     */
    override fun hasSavedValue() = userDetails.contains(emailKey)

    override fun save() {
        if (commit()) {
            super.save()
        }
    }

    override fun commit(): Boolean {
        super.commit()
        return saveEmail()
    }

    override fun onShown() {
        super.onShown()

        cardView?.run {
            findViewById<EditText>(R.id.emailInput).apply {
                isFocusableInTouchMode = true
                requestFocus()
                // Focus is requested again after 250 ms, posted on a Handler created on the
                // calling thread's looper.
                Handler().postDelayed({
                    requestFocus()
                }, 250)
            }
        }
    }

    /*
     * Save current email if not empty.
     */
    fun saveEmail(): Boolean {
        val log = LogBuffer.writer
        log.log("LocalDating", "email saveInternal")

        // The checkbox value is written before the email check, so it is stored even when the card
        // then refuses to advance over an empty address.
        if (isAcceptChanged()) {
            readAcceptCheckbox()?.let { accepted ->
                log.log("LocalDating", "userDetails $acceptEmailKey $accepted")
                userDetails.putBoolean(acceptEmailKey, accepted)
            }
        }

        readEmail()?.let { currentInput ->
            if (currentInput.isNotEmpty()) {
                if (isEmailChanged()) {
                    log.log("LocalDating", "saving as emailChanged $emailKey $currentInput")
                    userDetails.putString(emailKey, currentInput)
                    // A new address has not been verified, so the verified flag is cleared along
                    // with it.
                    userDetails.putBoolean(emailVerifiedKey, false)
                } else {
                    log.log("LocalDating", "Not saving as email not $emailKey")
                }
                // An unchanged, non-empty address also returns true, so the card advances without
                // writing anything.
                return true
            } else {
                log.log("LocalDating", "Current email is empty, can't save")
            }
        }

        // Reached when the field is empty or the view is not built.
        return false
    }

    private fun readEmail() = cardView?.findViewById<EditText>(R.id.emailInput)?.text?.toString()

    fun isEmailChanged(): Boolean {
        return userDetails.getString(emailKey) != readEmail()
    }

    fun isAcceptChanged(): Boolean {
        return userDetails.getBoolean(acceptEmailKey) != readAcceptCheckbox()
    }

    private fun readAcceptCheckbox() = cardView?.findViewById<CheckBox>(R.id.acceptEmailCheckBox)?.isChecked
}

/*
 * Defines the setup prompts the main screen can show. Each has an icon, a title and message built
 * from the MainActivity, buttons that pair a text with an action, and a condition that decides
 * whether it applies. findFirstApplicable tests the conditions in declaration order and returns
 * the first match. The install prompt therefore wins over the e-mail prompt when both apply, and
 * null means none applies.
 */
package fi.jalriria.localdating

import android.content.Context
import app.ui.PromptAction
import install.InstallChecks

enum class SetupPrompt(
        val imageRes: Int,
        val titleProvider: (MainActivity) -> String,
        val messageProvider: (MainActivity) -> String,
        val buttons: List<PromptAction>,
        val condition: (MainActivity) -> Boolean) {

    INSTALL_PROMPT(
            R.drawable.prompt_icon,
            InstallReadyTextProvider,
            InstallInfoTextProvider,
            listOf(PromptAction(InstallButtonTextProvider, InstallAction::apply)),
            InstallableCheck
    ),
    /**
     * The first button verifies the current address, and the second opens the details update with
     * UpdateDetailsFragment.SYNC_EMAIL.
     */
    VERIFY_EMAIL_PROMPT(
            R.drawable.prompt_icon,
            VerifyEmailTextProvider,
            VerifyEmailMessageProvider,
            listOf(
                    PromptAction(VerifyButtonTextProvider, VerifyAction::apply),
                    PromptAction(ChangeMailTextProvider, ChangeMailAction::apply)),
            MailUnverifiedCheck);

    object InstallReadyTextProvider : (MainActivity) -> String {
        override fun invoke(it: MainActivity): String = it.getString(R.string.ready_to_install)
    }

    object InstallInfoTextProvider : (MainActivity) -> String {
        override fun invoke(it: MainActivity): String = it.getString(R.string.install_prompt_message)
    }

    object InstallableCheck : (MainActivity) -> Boolean {
        override fun invoke(it: MainActivity): Boolean = InstallChecks.isInstallable(it)
    }

    /**
     * Button texts need only a Context, while title, message and condition providers take the
     * MainActivity.
     */
    object InstallButtonTextProvider : (Context) -> String {
        override fun invoke(it: Context): String {
            return it.getString(R.string.install)
        }
    }

    object ChangeMailTextProvider : (Context) -> String {
        override fun invoke(it: Context): String {
            return it.getString(R.string.change_mail)
        }
    }

    /**
     * Applies while the mail_verified flag in the user details reads false. The cast assumes the
     * application is a MainApplication.
     */
    object MailUnverifiedCheck : (MainActivity) -> Boolean {
        override fun invoke(it: MainActivity): Boolean {
            return (it.application as MainApplication).userDetails.getBoolean("mail_verified").not()
        }
    }

    object VerifyEmailMessageProvider : (MainActivity) -> String {
        override fun invoke(it: MainActivity): String {
            // Inserts the stored e-mail address into the message string.
            return it.getString(R.string.verify_email_message, (it.application as MainApplication).userDetails.getString("email"))
        }
    }

    object VerifyEmailTextProvider : (MainActivity) -> String {
        override fun invoke(it: MainActivity): String {
            return it.getString(R.string.verify_email)
        }
    }

    object VerifyButtonTextProvider : (Context) -> String {
        override fun invoke(it: Context): String {
            return it.getString(R.string.verify)
        }
    }

    object VerifyAction {
        fun apply(it: MainActivity) = it.verifyMail()
    }

    object ChangeMailAction {
        fun apply(it: MainActivity) = it.showUpdateDetails(UpdateDetailsFragment.SYNC_EMAIL)
    }

    object InstallAction {
        fun apply(it: MainActivity) = it.startInstall()
    }

    companion object {
        /**
         * Conditions after the first match are never evaluated, because firstOrNull stops there.
         */
        fun findFirstApplicable(mainActivity: MainActivity): SetupPrompt? {
            return values().firstOrNull { it.condition(mainActivity) }
        }
    }
}

package fi.jalriria.localdating

import android.os.Bundle
import app.preferences.EmailCard

/**
 * The update-details wizard, opened by MainActivity.showUpdateDetails. Each card stores its answer
 * as the user goes on; finishing marks the settings changed (MainActivity then sends them with
 * UpdateDetailsWorker) and closes the wizard.
 */
class UpdateDetailsFragment : UserDetailsFragment() {
    /**
     * SYNC_EMAIL opens the wizard on the email card; any other value on the first card.
     */
    override fun getStartPage(): Int? {
        val sync = arguments?.getInt(ARG_SYNC) ?: 0
        return if (sync == SYNC_EMAIL) pages?.indexOfFirst { it is EmailCard }?.takeIf { it >= 0 } ?: 0 else 0
    }

    override fun onWizardFinished() {
        (context?.applicationContext as MainApplication?)?.userDetails?.putBoolean("user_settings_changed", true)
        // The update screen toggles: showing it while it is open closes it.
        (activity as MainActivity?)?.showUpdateDetails()
    }

    companion object {
        private const val ARG_SYNC = "sync"

        /**
         * Sent by the verify-email prompt to change the address.
         */
        const val SYNC_EMAIL = 2

        fun newInstance(sync: Int): UpdateDetailsFragment {
            return UpdateDetailsFragment().apply {
                arguments = Bundle().apply { putInt(ARG_SYNC, sync) }
            }
        }
    }
}

package app.ui

import androidx.fragment.app.DialogFragment
import core.PromptDialog
import core.PromptDialog.DialogParams

/**
 * Builds the app's question dialogs; show them with DialogPresenter.
 */
object DialogFactory {
    fun get(params: DialogParams): DialogFragment {
        return PromptDialog().apply {
            arguments = params.toBundle()
        }
    }
}

/*
 * The dialog's texts travel as fragment arguments through DialogParams.toBundle and fromBundle, so
 * onCreateDialog can rebuild the same AlertDialog after the system recreates the fragment. Each
 * button click then becomes a DialogEvent sent through the application object, not through a
 * callback held by the fragment.
 */
package core

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import fi.jalriria.localdating.MainApplication

/**
 * A question with up to three answers. The answer is published to MainApplication.dialogEvents
 * under the request code of its DialogParams, so it reaches the screen that asked even after the
 * dialog was recreated. Cancelling the dialog publishes nothing.
 */
class PromptDialog : DialogFragment() {
    /**
     * The texts of the dialog; a null neutral leaves that button out.
     */
    data class DialogParams(
            val title: String,
            val content: String,
            val positive: String,
            val negative: String,
            val neutral: String?,
            val requestCode: Int
    ) {
        /**
         * Every field is stored under its own key, including a null neutral, which fromBundle
         * reads back as null.
         */
        fun toBundle() = Bundle().apply {
            putString(KEY_TITLE, title)
            putString(KEY_CONTENT, content)
            putString(KEY_POSITIVE, positive)
            putString(KEY_NEGATIVE, negative)
            putString(KEY_NEUTRAL, neutral)
            putInt(KEY_REQUEST_CODE, requestCode)
        }

        companion object {
            /**
             * Missing strings fall back to empty text and a missing request code reads as 0, so a
             * bundle without these keys still builds a dialog.
             */
            fun fromBundle(bundle: Bundle) = DialogParams(
                    bundle.getString(KEY_TITLE) ?: "",
                    bundle.getString(KEY_CONTENT) ?: "",
                    bundle.getString(KEY_POSITIVE) ?: "",
                    bundle.getString(KEY_NEGATIVE) ?: "",
                    bundle.getString(KEY_NEUTRAL),
                    bundle.getInt(KEY_REQUEST_CODE)
            )
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val params = DialogParams.fromBundle(requireArguments())
        val builder = AlertDialog.Builder(requireContext())
                .setTitle(params.title)
                .setMessage(params.content)
                .setPositiveButton(params.positive) { _, _ -> publish(params, MainApplication.DialogEventType.POSITIVE) }
                .setNegativeButton(params.negative) { _, _ -> publish(params, MainApplication.DialogEventType.NEGATIVE) }
        // With no neutral text, no neutral button is set and the dialog shows just two buttons.
        params.neutral?.let {
            builder.setNeutralButton(it) { _, _ -> publish(params, MainApplication.DialogEventType.NEUTRAL) }
        }
        return builder.create()
    }

    /**
     * The event goes through the application object, which outlives this fragment. requireContext
     * expects the fragment to still be attached when the button fires.
     */
    private fun publish(params: DialogParams, type: MainApplication.DialogEventType) {
        (requireContext().applicationContext as MainApplication).dialogEvents
                .publish(MainApplication.DialogEvent(params.requestCode, type))
    }

    companion object {
        private const val KEY_TITLE = "title"
        private const val KEY_CONTENT = "content"
        private const val KEY_POSITIVE = "positive"
        private const val KEY_NEGATIVE = "negative"
        private const val KEY_NEUTRAL = "neutral"
        private const val KEY_REQUEST_CODE = "request_code"
    }
}

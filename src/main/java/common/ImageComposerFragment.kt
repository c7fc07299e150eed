/*
 * newInstance packs the conversation id, the draft text and the photo uri into the arguments, and
 * onCreateView reads them back. It loads the photo with Glide and prefills the text. On send it
 * hands the queueing to a background task and pops itself straight away.
 */
package common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.Fragment
import fi.jalriria.localdating.R
import com.bumptech.glide.Glide
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.SendMessageWorker
import util.runInBackground

/**
 * Shows the photo picked in a conversation with the text typed so far. Send stores the message
 * as SENDING with the photo and leaves the upload to SendMessageWorker, then returns to the
 * conversation.
 */
class ImageComposerFragment : Fragment() {

    companion object {
        private const val ARG_MATCH_ID = "match_id"
        private const val ARG_TEXT = "text"
        private const val ARG_IMAGE_URI = "image_uri"

        fun newInstance(matchId: String, text: String, imageUri: String): ImageComposerFragment {
            return ImageComposerFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_MATCH_ID, matchId)
                    putString(ARG_TEXT, text)
                    putString(ARG_IMAGE_URI, imageUri)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_image_composer, container, false)
        val arguments = requireArguments()
        // Both values must be present; newInstance puts them from non-null parameters, so a
        // fragment built another way would throw here.
        val matchId = arguments.getString(ARG_MATCH_ID)!!
        val imageUri = arguments.getString(ARG_IMAGE_URI)!!
        val app = requireContext().applicationContext as MainApplication

        Glide.with(this)
            .load(imageUri)
            .placeholder(R.drawable.placeholder_portrait)
            .into(view.findViewById<ImageView>(R.id.composer_image))

        val input = view.findViewById<EditText>(R.id.composer_text)
        // This runs only on first creation, because after a recreation the EditText restores what
        // the user typed, and setting the argument again would overwrite those edits.
        if (savedInstanceState == null) {
            input.setText(arguments.getString(ARG_TEXT))
        }

        view.findViewById<Button>(R.id.composer_send_button).setOnClickListener {
            val text = input.text.toString().trim()
            // The queue write runs off the main thread, and the pop below does not wait for it.
            // The text is trimmed and may end up empty, but the photo uri is passed either way.
            runInBackground { SendMessageWorker.queueMessage(app.guideDao, matchId, text, imageUri) }
            parentFragmentManager.popBackStack()
        }
        return view
    }
}

/*
 * Shows one match's conversation. A background lookup fills the header, and Room LiveData of the
 * messages drives the adapter. Each delivery of that list scrolls to the newest message and marks
 * the conversation read. The match id comes only from the arguments that newInstance sets, so the
 * fragment must be created through it. Sending trims the text and queues it with SendMessageWorker
 * off the main thread, while attaching hands the picked photo and the current text to
 * MainActivity.
 */
package fi.jalriria.localdating

import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.Message
import app.ui.SwipeResultMapper
import com.bumptech.glide.Glide
import java.util.Locale
import util.runInBackground
import util.runOnLifecycle

/**
 * The conversation with one match: its messages, oldest first, a text field with a send button,
 * and an attach button that picks a photo for the image composer. A message is stored as SENDING
 * and sent by SendMessageWorker, which replaces it with the server's copy. While the
 * conversation shows, received messages are marked seen and the match opened.
 */
class ConversationFragment : Fragment() {

    companion object {
        private const val ARG_MATCH_ID = "match_id"

        fun newInstance(matchId: String): ConversationFragment {
            return ConversationFragment().apply {
                arguments = Bundle().apply { putString(ARG_MATCH_ID, matchId) }
            }
        }
    }

    /**
     * Throws when the fragment was not made by newInstance, since requireArguments and the !! both
     * fail without the argument.
     */
    private val matchId: String
        get() = requireArguments().getString(ARG_MATCH_ID)!!

    /**
     * Kept so the photo picker's callback can read the typed text. It is cleared in onDestroyView,
     * and a result arriving after that sends an empty string as the text.
     */
    private var input: EditText? = null

    /**
     * The picked photo goes to the image composer with the text typed so far.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            (activity as MainActivity?)?.openImageComposer(matchId, input?.text?.toString() ?: "", uri.toString())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_conversation, container, false)
        val app = requireContext().applicationContext as MainApplication
        val dao = app.guideDao
        val matchId = matchId

        // Read here, while the view exists, and shared by the header lookup and the messages
        // observer.
        val owner = viewLifecycleOwner
        runInBackground {
            val match = dao.findMatch(matchId)
            // An unknown match id leaves the header as inflated.
            if (match != null) {
                runOnLifecycle(owner) {
                    view.findViewById<TextView>(R.id.conversation_name).text = match.name
                    Glide.with(this)
                        .load(app.resolvePhotoUrl(match.photoUri))
                        .placeholder(R.drawable.placeholder_portrait)
                        .circleCrop()
                        .into(view.findViewById<ImageView>(R.id.conversation_photo))
                }
            }
        }

        val adapter = MessagesAdapter(app)
        val list = view.findViewById<RecyclerView>(R.id.messages_list)
        // stackFromEnd keeps a short conversation at the bottom next to the input, and the scroll
        // below keeps a long one at its newest message.
        list.layoutManager = LinearLayoutManager(context).apply { stackFromEnd = true }
        list.adapter = adapter
        dao.getMessages(matchId).observe(owner) { messages ->
            adapter.messages = messages
            // The whole list is rebound on every change, so with 20 shown messages a new one
            // rebinds all 21 rows.
            adapter.notifyDataSetChanged()
            if (messages.isNotEmpty()) {
                list.scrollToPosition(messages.size - 1)
            }
            // Runs on every delivery, so a message arriving while the conversation shows is marked
            // seen at once. That update makes Room deliver the list again, this time with nothing
            // NOT_SEEN.
            markRead(dao, matchId, messages)
        }

        val input = view.findViewById<EditText>(R.id.message_input)
        this.input = input
        view.findViewById<Button>(R.id.send_button).setOnClickListener {
            // Whitespace-only text is never sent, and "  hi " is sent as "hi".
            val text = input.text.toString().trim()
            if (text.isNotEmpty()) {
                // The field is cleared before the background queueing, so a second tap finds it
                // empty and cannot queue the same text twice.
                input.setText("")
                runInBackground { SendMessageWorker.queueMessage(dao, matchId, text, null) }
            }
        }
        view.findViewById<Button>(R.id.attach_button).setOnClickListener {
            pickImage.launch("image/*")
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        input = null
    }

    /**
     * Marks the shown received messages seen and the match opened, so they leave the toolbar
     * badge's counts.
     */
    private fun markRead(dao: GuideDao, matchId: String, messages: List<Message>) {
        // Checked on the main thread from the delivered list, so the UPDATE runs only when a
        // NOT_SEEN message is shown.
        val hasUnseen = messages.any { it.deliveryState == MessageDeliveryState.NOT_SEEN.ordinal }
        runInBackground {
            if (hasUnseen) {
                dao.markMessagesSeen(matchId)
            }
            val match = dao.findMatch(matchId)
            // The status check skips the write when the match is already OPENED, which is the case
            // on every delivery after the first.
            if (match != null && match.status != MessageReadState.OPENED.ordinal) {
                match.status = MessageReadState.OPENED.ordinal
                dao.updateMatch(match)
            }
        }
    }

    /**
     * Holds whatever list the fragment assigns and does no diffing, so the caller must call
     * notifyDataSetChanged after setting messages.
     */
    class MessagesAdapter(private val app: MainApplication) : RecyclerView.Adapter<MessageViewHolder>() {

        var messages: List<Message> = emptyList()

        override fun getItemCount(): Int = messages.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            return MessageViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false)
            )
        }

        override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
            holder.bind(app, messages[position])
        }
    }

    /**
     * Own messages (SENDING or SENT) sit on the right, a sending one in its own colour; the
     * match's messages sit on the left.
     */
    class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(app: MainApplication, message: Message) {
            val context = itemView.context
            // Ownership comes from the delivery state alone, so any other state, such as NOT_SEEN
            // or SEEN, counts as the match's.
            val own = message.deliveryState == MessageDeliveryState.SENDING.ordinal ||
                message.deliveryState == MessageDeliveryState.SENT.ordinal

            (itemView as LinearLayout).gravity = if (own) Gravity.END else Gravity.START
            itemView.findViewById<View>(R.id.message_bubble).setBackgroundResource(
                when {
                    // sending is tested before own, so a message in flight gets the sending bubble
                    // rather than the own one.
                    message.sending -> R.drawable.social_bubble_sending
                    own -> R.drawable.social_bubble_own
                    else -> R.drawable.social_bubble_other
                }
            )

            val text = itemView.findViewById<TextView>(R.id.message_text)
            text.text = message.message
            // A message without text, such as one that only carries a photo, hides its text view.
            text.visibility = if (message.message.isNullOrEmpty()) View.GONE else View.VISIBLE

            itemView.findViewById<TextView>(R.id.message_time).text = if (message.sending) {
                context.getString(R.string.social_sending)
            } else {
                SwipeResultMapper.formatTime(Locale.getDefault(), context, message.date)
            }

            val photo = itemView.findViewById<ImageView>(R.id.message_photo)
            val photoUri = message.photoUri
            if (photoUri != null) {
                photo.visibility = View.VISIBLE
                Glide.with(itemView)
                    .load(app.resolvePhotoUrl(photoUri))
                    .placeholder(R.drawable.placeholder_portrait)
                    .into(photo)
            } else {
                photo.visibility = View.GONE
                // Rows are recycled, so a row without a photo cancels any load still running for
                // its previous message and drops the old image.
                Glide.with(itemView).clear(photo)
            }
        }
    }
}

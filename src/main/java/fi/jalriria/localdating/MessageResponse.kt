package fi.jalriria.localdating

import androidx.annotation.Keep
import app.ui.Message
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * A message of a conversation (profile/messages, and the answer to sending one): JSON {id
 * (numeric message id), match (the MatchResponse of its conversation), message (text, may be
 * empty), photo (photo id or null), created_at, own (true when the user sent it)}.
 */
@Keep
data class MessageResponse(
    @SerializedName("id")
    val id: Long,
    @SerializedName("match")
    val match: MatchResponse,
    @SerializedName("message")
    val message: String?,
    @SerializedName("photo")
    val photo: String?,
    @SerializedName("created_at")
    val createdAt: Date,
    @SerializedName("own")
    val own: Boolean
) {

    /**
     * Own messages are SENT, received ones NOT_SEEN until the conversation is read.
     */
    fun toMessage(fetchType: ExecutionOrder): Message {
        return Message(
            id = id,
            matchId = match.id,
            message = message,
            date = createdAt,
            sending = false,
            photoUri = photo,
            deliveryState = (if (own) MessageDeliveryState.SENT else MessageDeliveryState.NOT_SEEN).ordinal,
            fetchType = fetchType.ordinal
        )
    }
}

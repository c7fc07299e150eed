package fi.jalriria.localdating

import androidx.annotation.Keep
import app.ui.Match
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * A match with another profile (profile/matches, the answer to a like, a liker's like, a super
 * like or a force, and each message's match): JSON {id (match id), name, age, photo (main photo
 * id), photos (photo ids), description, distance (km), cause (OfferCause ordinal of the offer
 * that made the match), created_at (when matched)}. An answer to an offer or a liker that makes
 * no match has no body (204).
 */
@Keep
data class MatchResponse(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("age")
    val age: Int,
    @SerializedName("photo")
    val photo: String,
    @SerializedName("photos")
    val photos: List<String>?,
    @SerializedName("description")
    val description: String?,
    @SerializedName("distance")
    val distance: Float,
    @SerializedName("cause")
    val cause: Int,
    @SerializedName("created_at")
    val createdAt: Date
) {

    fun toMatch(readState: MessageReadState, fetchType: ExecutionOrder): Match {
        return Match(
            id,
            name,
            age,
            photo,
            photos,
            description,
            distance,
            cause,
            readState.ordinal,
            createdAt,
            fetchType.ordinal
        )
    }
}

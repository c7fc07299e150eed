package fi.jalriria.localdating

import androidx.annotation.Keep
import app.ui.Liker
import app.ui.Offer
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * A profile offered to the user (profile/offers) or one that liked the user (profile/likers):
 * JSON {id, name, age, photo (main photo id), photos (photo ids), description, distance (km),
 * cause (OfferCause ordinal), created_at (when offered, or when the liker last liked),
 * like_count (likers: times the profile liked the user)}.
 */
@Keep
data class OfferResponse(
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
    val createdAt: Date,
    @SerializedName("like_count")
    val likeCount: Int
) {

    /**
     * A fetched offer starts unanswered and, coming from the ordered listing, is IN_ORDER.
     */
    fun toOffer(): Offer {
        return Offer(
            id,
            name,
            age,
            photo,
            photos,
            description,
            distance,
            cause,
            SwipeChoice.NONE.ordinal,
            createdAt,
            ExecutionOrder.IN_ORDER.ordinal
        )
    }

    /**
     * A fetched liker starts unanswered.
     */
    fun toLiker(): Liker {
        return Liker(id, name, age, photo, photos, description, likeCount, createdAt, SwipeChoice.NONE.ordinal)
    }
}

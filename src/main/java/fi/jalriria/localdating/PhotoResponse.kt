package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Answer of POST photo: JSON {id (the stored photo's id, served at photo/{id})}.
 */
@Keep
data class PhotoResponse(
    @SerializedName("id")
    val id: String?
)

package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Answer of POST profile/boost: JSON {boost (the started BoostDetails), items (the user's item
 * counts after spending one)}.
 */
@Keep
data class BoostResponse(
    @SerializedName("boost")
    val boost: BoostDetails,
    @SerializedName("items")
    val items: List<ItemResponse>
)

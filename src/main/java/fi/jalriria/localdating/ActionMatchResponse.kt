package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Answer of a super like or a force (profile/superlike/{id}, profile/force/{id}): JSON {match
 * (the MatchResponse when the action made a match, else null), items (the user's item counts
 * after spending one)}.
 */
@Keep
data class ActionMatchResponse(
    @SerializedName("match")
    val match: MatchResponse?,
    @SerializedName("items")
    val items: List<ItemResponse>
)

package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * The user's boost (GET profile/boost, and inside BoostResponse): JSON {start, end, multiplier
 * (how many times more often the profile is offered while boosted)}.
 */
@Keep
data class BoostDetails(
    @SerializedName("start")
    val start: Date,
    @SerializedName("end")
    val end: Date,
    @SerializedName("multiplier")
    val multiplier: Double
)

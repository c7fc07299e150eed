/*
 * Gson shape of one item's server state. toItem copies the id, uses and nextAvailableAt fields
 * into an app Item in that order.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import app.ui.Item
import com.google.gson.annotations.SerializedName
import java.util.Date

@Keep
data class ItemResponse(
    @SerializedName("itemId")
    val id: Int,
    @SerializedName("uses")
    val uses: Int,
    @SerializedName("nextAvailableAt")
    val nextAvailableAt: Date?
) {

    fun toItem(): Item {
        return Item(id, uses, nextAvailableAt)
    }
}

package app.ui

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import fi.jalriria.localdating.ExecutionOrder
import java.util.Date

/**
 * A message of the conversation with match [matchId], stored in table `message`. A message
 * written here is stored with a null [id] (Room assigns one) and [sending] set until the server's
 * copy replaces it. [deliveryState] is a MessageDeliveryState ordinal: SENDING and SENT for own
 * messages, NOT_SEEN and SEEN for received ones. [photoUri] is a local image while sending and the
 * server's photo id afterwards. [fetchType] is an ExecutionOrder ordinal: only IN_ORDER rows serve
 * as the "after" cursor of the next fetch.
 */
@Entity(tableName = "message")
data class Message(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "message_id")
    val id: Long? = null,
    @ColumnInfo(name = "message_match_id")
    val matchId: String,
    @ColumnInfo(name = "message_text")
    val message: String?,
    @ColumnInfo(name = "message_date")
    val date: Date,
    @ColumnInfo(name = "message_sending")
    val sending: Boolean,
    @ColumnInfo(name = "message_photo_uri")
    val photoUri: String?,
    @ColumnInfo(name = "message_delivery_state")
    val deliveryState: Int,
    @ColumnInfo(name = "message_fetch_type")
    val fetchType: Int = ExecutionOrder.OUT_OF_ORDER.ordinal
)

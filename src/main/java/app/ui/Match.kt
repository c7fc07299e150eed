package app.ui

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * A match with another profile, stored in table `match`. [cause] is an OfferCause ordinal,
 * [status] a MessageReadState ordinal (NOT_SEEN until the match screen was shown, SEEN after it,
 * OPENED once the conversation was opened) and [fetchType] an ExecutionOrder ordinal: only
 * IN_ORDER rows serve as the "after" cursor of the next fetch.
 */
@Entity(tableName = "match")
data class Match(
    @PrimaryKey
    @ColumnInfo(name = "match_id")
    val id: String,
    @ColumnInfo(name = "match_name")
    override val name: String,
    @ColumnInfo(name = "match_age")
    override val age: Int,
    @ColumnInfo(name = "match_photo_uri")
    override val photoUri: String,
    @ColumnInfo(name = "match_photos_uri")
    override val photoUris: List<String>?,
    @ColumnInfo(name = "match_description")
    override val description: String?,
    @ColumnInfo(name = "match_distance")
    override val distance: Float,
    @ColumnInfo(name = "match_cause")
    val cause: Int,
    @ColumnInfo(name = "match_status")
    var status: Int,
    @ColumnInfo(name = "match_created_at")
    val createdAt: Date,
    @ColumnInfo(name = "match_fetch_type")
    val fetchType: Int
) : ItemInfo

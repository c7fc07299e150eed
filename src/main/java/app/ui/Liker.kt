package app.ui

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * A profile that liked the user and got no answer yet, stored in table `liker`. [photoPath] is the
 * main photo's id, [count] how many times the profile liked the user, [timestamp] when it last
 * did, and [answer] the user's answer as a SwipeChoice ordinal (NONE until answered).
 */
@Entity(tableName = "liker")
data class Liker(
    @PrimaryKey
    @ColumnInfo(name = "liker_id")
    val id: String,
    @ColumnInfo(name = "liker_name")
    val name: String,
    @ColumnInfo(name = "liker_age")
    val age: Int,
    @ColumnInfo(name = "liker_photo_path")
    val photoPath: String,
    @ColumnInfo(name = "liker_photos_uri")
    val photoUris: List<String>?,
    @ColumnInfo(name = "liker_description")
    val description: String?,
    @ColumnInfo(name = "liker_count")
    val count: Int,
    @ColumnInfo(name = "liker_timestamp")
    val timestamp: Date,
    @ColumnInfo(name = "liker_answer")
    var answer: Int
)

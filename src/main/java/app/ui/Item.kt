/*
 * A Room table row that holds a use count and an optional next-available time for each id.
 */
package app.ui

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "item")
data class Item(
  @PrimaryKey
  val id: Int,
  var uses: Int,
  var nextAvailableAt: Date?
)

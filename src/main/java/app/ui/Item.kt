package app.ui

import java.util.Date

/**
 * Mutable fields take part in equals and hashCode; changing them breaks lookup in hashed
 * collections.
 */
data class Item(
  val id: Int,
  var uses: Int,
  var nextAvailableAt: Date?
)

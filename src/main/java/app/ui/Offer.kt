/*
 * Defines the Room entity stored in the "offer" table, keyed by id, with the photo list and
 * description kept under renamed columns. Equality, hashing and the text form are all written out
 * by hand, and each covers every constructor property.
 */
package app.ui

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Because response is a var and feeds both equals and hashCode, changing it after an Offer is used
 * as a key in a hash-based map or set changes its hash.
 */
@Entity(tableName = "offer")
class Offer(
    @PrimaryKey
    val id: String,
    override val name: String,
    override val age: Int,
    override val photoUri: String,
    @ColumnInfo(name = "offer_photos_uri")
    override val photoUris: List<String>?,
    @ColumnInfo(name = "offer_description")
    override val description: String?,
    override val distance: Float,
    val offerCause: Int,
    var response: Int,
    val createdAt: Date,
    val fetchType: Int
) : ItemInfo {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Any type other than Offer is unequal, even if it implements ItemInfo with the same
        // values.
        if (other !is Offer) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (age != other.age) return false
        if (photoUri != other.photoUri) return false
        if (photoUris != other.photoUris) return false
        if (description != other.description) return false
        if (distance != other.distance) return false
        if (offerCause != other.offerCause) return false
        if (response != other.response) return false
        if (createdAt != other.createdAt) return false
        if (fetchType != other.fetchType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + age
        result = 31 * result + photoUri.hashCode()
        // A null photo list or description adds 0. For example, with everything else equal, null
        // and an empty list give different hashes, because an empty list hashes to 1.
        result = 31 * result + (photoUris?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + distance.hashCode()
        result = 31 * result + offerCause
        result = 31 * result + response
        result = 31 * result + createdAt.hashCode()
        result = 31 * result + fetchType
        return result
    }

    override fun toString(): String {
        return "Offer(id=$id, name=$name, age=$age, photoUri=$photoUri, photoUris=$photoUris, description=$description, distance=$distance, offerCause=$offerCause, response=$response, createdAt=$createdAt, fetchType=$fetchType)"
    }

    /**
     * Has no members.
     */
    companion object
}

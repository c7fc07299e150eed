package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import fi.jalriria.localdating.pages.PhotoPage
import java.util.Date

/**
 * The stored profile (answer of POST profile, and the profile inside AuthenticationResponse),
 * with the fields register and profile send: JSON {name, birth_date, gender (Gender ordinal),
 * match_gender (Gender ordinal), min_age, max_age, distance (km), email, email_consent,
 * photos (photo ids), description}.
 */
@Keep
data class MatchConfigurationResponse(
    @SerializedName("name")
    val name: String,
    @SerializedName("birth_date")
    val birthDate: Date,
    @SerializedName("gender")
    val gender: Int,
    @SerializedName("match_gender")
    val matchGender: Int,
    @SerializedName("min_age")
    val minAge: Int,
    @SerializedName("max_age")
    val maxAge: Int,
    @SerializedName("distance")
    val distance: Float,
    @SerializedName("email")
    val email: String,
    @SerializedName("email_consent")
    val emailConsent: Boolean,
    @SerializedName("photos")
    val photos: List<String>,
    @SerializedName("description")
    val description: String
) {

    /**
     * Writes the profile under the keys the wizard cards and the workers read, the photos as
     * valid (uploaded) candidates.
     */
    fun save(userDetails: UserDetails) {
        userDetails.putString("name", name)
        userDetails.putDate("birth_date", birthDate)
        userDetails.putBoolean("is_man", gender == Gender.MALE.ordinal)
        userDetails.putBoolean("interested_in_man", matchGender == Gender.MALE.ordinal)
        userDetails.putInt("age_range_min", minAge)
        userDetails.putInt("age_range_max", maxAge)
        userDetails.putFloat("distance_max", distance)
        userDetails.putString("email", email)
        userDetails.putBoolean("accept_email", emailConsent)
        userDetails.putCandidates("profile_images_candidates", photos.map { PhotoPage.PhotoCandidate(it, true) })
        userDetails.putString("description", description)
    }
}

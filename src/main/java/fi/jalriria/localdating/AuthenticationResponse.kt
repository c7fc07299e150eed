package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Answer of login and register for a registered user: JSON {access_token (sent back as
 * X-Access-Token), profile_id, profile (the stored MatchConfigurationResponse)}. Login answers a
 * user without a profile with an error status instead.
 */
@Keep
data class AuthenticationResponse(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("profile_id")
    val profileId: String,
    @SerializedName("profile")
    val profile: MatchConfigurationResponse
) {

    fun save(userDetails: UserDetails) {
        userDetails.putString("access_token", accessToken)
        userDetails.putString("profile_id", profileId)
        profile.save(userDetails)
    }
}

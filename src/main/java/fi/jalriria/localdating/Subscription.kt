/*
 * Holds a subscription's expiry date, read by Gson from expires_at, which may be null.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.Date

@Keep
data class Subscription(@SerializedName("expires_at") val expiresAt: Date?)

package fi.jalriria.localdating

import androidx.annotation.Keep
import java.util.Date

/**
 * expiresAt is nullable, so callers must handle a missing expiry.
 */
@Keep
data class Subscription(@field:v9.c_2("expires_at") val expiresAt: Date?)

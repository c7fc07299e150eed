/*
 * Stand-in for the app's REST server (the real one can't be had here): how the stub server checks
 * what the real server would check with Google, against the project's stand-ins instead: the
 * sign-in stand-in's ID tokens and the billing stand-in's purchases.
 */
package stubserver

import com.android.billingclient.api.StandInBilling
import com.google.firebase.auth.FirebaseUser

/**
 * The uid of a sign-in stand-in ID token (`"standin:" + uid + ":" + email`, see
 * FirebaseUser.getIdToken), or null when the token is not of that form.
 */
fun idTokenUid(idToken: String): String? {
    if (!idToken.startsWith(FirebaseUser.TOKEN_PREFIX)) return null
    val fields = idToken.split(":", limit = 3)
    return fields.getOrNull(1)?.takeIf { fields.size == 3 && it.isNotEmpty() }
}

/** True when the billing stand-in holds a purchase of sku with this token (only a test's own call makes one). */
fun billingHoldsPurchase(sku: String, token: String): Boolean = StandInBilling.isValidToken(token, sku)

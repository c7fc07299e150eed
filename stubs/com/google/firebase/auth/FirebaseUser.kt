// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication, not served here):
// the signed-in account of the auth stand-in FirebaseAuth.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * A signed-in account: its [uid], [email], [displayName] and [photoUrl].
 */
class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String?,
    val photoUrl: Uri?
) {

    /**
     * The user's ID token, which the stub server verifies: `"standin:" + uid + ":" + email`, with
     * an empty email when there is none (split it with limit 3 on ':'). The token does not
     * expire, so [forceRefresh] gives the same token.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        Tasks.forResult(GetTokenResult(TOKEN_PREFIX + uid + ":" + email.orEmpty()))

    override fun toString(): String =
        "FirebaseUser(uid=$uid, email=$email, displayName=$displayName, photoUrl=$photoUrl)"

    companion object {
        /** The start of every stand-in ID token. */
        const val TOKEN_PREFIX = "standin:"
    }
}

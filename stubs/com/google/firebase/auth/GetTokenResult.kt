// Stand-in for com.google.firebase.auth.GetTokenResult (Firebase Authentication, not served here):
// the result of FirebaseUser.getIdToken in the auth stand-in.
package com.google.firebase.auth

/** Holds an ID [token]; see FirebaseUser.getIdToken for its format. */
class GetTokenResult internal constructor(val token: String?)

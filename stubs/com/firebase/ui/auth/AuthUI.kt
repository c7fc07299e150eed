// Stand-in for com.firebase.ui.auth.AuthUI (FirebaseUI auth, which is not served here and needs
// Firebase Authentication's servers). Its sign-in intent opens StandInSignInActivity, a minimal
// screen that signs the user in through the FirebaseAuth stand-in.
package com.firebase.ui.auth

import android.content.Intent
import com.google.firebase.FirebaseApp

/** Builds the sign-in intent for the default [FirebaseApp]. */
class AuthUI private constructor(private val app: FirebaseApp) {

    fun createSignInIntentBuilder(): SignInIntentBuilder = SignInIntentBuilder()

    /** Builds the intent of the sign-in screen: its theme, logo and terms links. */
    inner class SignInIntentBuilder internal constructor() {
        private var theme = 0
        private var logo = 0
        private var termsOfServiceUrl: String? = null
        private var privacyPolicyUrl: String? = null

        fun setTheme(theme: Int): SignInIntentBuilder = apply { this.theme = theme }

        fun setLogo(logo: Int): SignInIntentBuilder = apply { this.logo = logo }

        fun setTosAndPrivacyPolicyUrls(termsOfServiceUrl: String, privacyPolicyUrl: String): SignInIntentBuilder =
            apply {
                this.termsOfServiceUrl = termsOfServiceUrl
                this.privacyPolicyUrl = privacyPolicyUrl
            }

        /** The intent to start for a result: RESULT_OK once signed in, RESULT_CANCELED on back. */
        fun build(): Intent = Intent(app.applicationContext, StandInSignInActivity::class.java)
            .putExtra(StandInSignInActivity.EXTRA_THEME, theme)
            .putExtra(StandInSignInActivity.EXTRA_LOGO, logo)
            .putExtra(StandInSignInActivity.EXTRA_TERMS_URL, termsOfServiceUrl)
            .putExtra(StandInSignInActivity.EXTRA_PRIVACY_URL, privacyPolicyUrl)
    }

    companion object {
        @JvmStatic
        fun getInstance(): AuthUI = AuthUI(FirebaseApp.getInstance())
    }
}

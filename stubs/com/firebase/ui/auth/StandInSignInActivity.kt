// Part of the FirebaseUI auth stand-in (com.firebase.ui.auth; the real sign-in screens need
// Firebase Authentication's servers). A minimal sign-in screen: a name and an email field and a
// sign-in button. Signing in makes the FirebaseAuth stand-in's user (its uid made from the email,
// so one email is always one account) and finishes with RESULT_OK; back finishes with
// RESULT_CANCELED. The layout is src/main/res/layout/standin_sign_in.xml.
package com.firebase.ui.auth

import android.app.Activity
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import fi.jalriria.localdating.R
import com.google.firebase.auth.FirebaseAuth
import java.util.Locale
import java.util.UUID

/** The sign-in screen that AuthUI's intent opens. */
class StandInSignInActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.getIntExtra(EXTRA_THEME, 0).takeIf { it != 0 }?.let { setTheme(it) }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.standin_sign_in)
        setResult(RESULT_CANCELED)

        val logo = findViewById<ImageView>(R.id.standin_sign_in_logo)
        val logoRes = intent.getIntExtra(EXTRA_LOGO, 0)
        if (logoRes != 0) logo.setImageResource(logoRes) else logo.visibility = View.GONE

        val terms = findViewById<TextView>(R.id.standin_sign_in_terms)
        val termsUrl = intent.getStringExtra(EXTRA_TERMS_URL)
        val privacyUrl = intent.getStringExtra(EXTRA_PRIVACY_URL)
        if (termsUrl != null && privacyUrl != null) {
            terms.text = getString(R.string.standin_sign_in_terms, termsUrl, privacyUrl)
        } else {
            terms.visibility = View.GONE
        }

        val name = findViewById<EditText>(R.id.standin_sign_in_name)
        val email = findViewById<EditText>(R.id.standin_sign_in_email)
        findViewById<Button>(R.id.standin_sign_in_button).setOnClickListener {
            val address = email.text.toString().trim()
            if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                email.error = getString(R.string.standin_sign_in_email_error)
                return@setOnClickListener
            }
            FirebaseAuth.getInstance().signInForStandIn(
                uidForEmail(address),
                address,
                name.text.toString().trim().ifEmpty { null }
            )
            setResult(RESULT_OK)
            finish()
        }
    }

    companion object {
        internal const val EXTRA_THEME = "com.firebase.ui.auth.standin.THEME"
        internal const val EXTRA_LOGO = "com.firebase.ui.auth.standin.LOGO"
        internal const val EXTRA_TERMS_URL = "com.firebase.ui.auth.standin.TERMS_URL"
        internal const val EXTRA_PRIVACY_URL = "com.firebase.ui.auth.standin.PRIVACY_URL"

        /** The account id of [email]: the same for every sign-in with that address. */
        fun uidForEmail(email: String): String =
            UUID.nameUUIDFromBytes(email.lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8))
                .toString().replace("-", "")
    }
}

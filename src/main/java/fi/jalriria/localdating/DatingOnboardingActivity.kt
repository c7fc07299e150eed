package fi.jalriria.localdating

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.ui.LogBuffer as AppLog
import app.ui.createAuthUi

/**
 * Shows the onboarding pages. On the first start (firstTime) going on from the last page starts
 * the sign-in screen, and this activity finishes with the sign-in's result; otherwise it finishes
 * with RESULT_OK. Leaving the pages finishes it with RESULT_CANCELED.
 */
class DatingOnboardingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dating_onboarding)

        // A recreated activity keeps the page the fragment manager restored.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.onboarding_container,
                    OnboardingFragment.newInstance(
                        intent.getIntExtra(EXTRA_REFRESH, 1),
                        intent.getIntExtra(EXTRA_NEXT_PAGE, 0),
                        intent.getBooleanExtra(EXTRA_FIRST_TIME, false)
                    ),
                    "onboarding"
                )
                .commit()
        }
    }

    /**
     * Called by OnboardingFragment after its last page; [signIn] on the first start's round.
     */
    fun onOnboardingFinished(signIn: Boolean) {
        if (signIn) {
            AppLog.log("LocalDating", "onboarding done, signing in")
            startActivityForResult(createAuthUi(this).build(), REQUEST_SIGN_IN)
        } else {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Called by OnboardingFragment when the user leaves the pages.
     */
    fun onOnboardingCancelled() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onBackPressed() {
        onOnboardingCancelled()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_SIGN_IN) {
            AppLog.log("LocalDating", "sign-in result $resultCode")
            setResult(resultCode, data)
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        private const val EXTRA_REFRESH = "refresh"
        private const val EXTRA_NEXT_PAGE = "next_page"
        private const val EXTRA_FIRST_TIME = "first_time"
        private const val REQUEST_SIGN_IN = 17391

        /**
         * The extras are OnboardingFragment's arguments: [refresh] pages starting at page
         * [nextPage], and [firstTime] for the sign-in round.
         */
        fun createIntent(context: Context, refresh: Int, nextPage: Int, firstTime: Boolean): Intent =
            Intent(context, DatingOnboardingActivity::class.java)
                .putExtra(EXTRA_REFRESH, refresh)
                .putExtra(EXTRA_NEXT_PAGE, nextPage)
                .putExtra(EXTRA_FIRST_TIME, firstTime)
    }
}

/*
 * Runs a subscription flow whose order of steps is set by the application's subscriptionStrategy,
 * combining a purchase attempt, a buy wall screen and an onboarding screen. onResume starts the
 * first step once, and a flag that survives recreation guards it. Purchase outcomes arrive through
 * the application's resultEvents. When a purchase fails, the activity tries the optional fallback
 * SKU before routing on the strategy. Screen results come back through onActivityResult, which
 * picks the next step or finishes with RESULT_OK or RESULT_CANCELED.
 */
package fi.jalriria.localdating

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.ui.LogBuffer
import fi.jalriria.localdating.MainApplication.Companion.SubscriptionStrategy.*

class SubscribeActivity : AppCompatActivity() {

    // Set once the first step has been launched; onResume runs again each time a child screen
    // returns, so without this flag the flow would start over.
    private var initiated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restores the flag after recreation, so a configuration change does not launch the first
        // step a second time.
        initiated = savedInstanceState?.getBoolean("initiated", false) ?: false

        val app = application as MainApplication

        val fallbackSkuId = intent.getStringExtra(FALLBACK_SKU_ID)

        // Observed with this activity as the lifecycle owner; only the two purchase request codes
        // are acted on, and any other code passes through the when with no action.
        app.resultEvents.observe(this, {
            when (it.requestCode) {
                REQUEST_PURCHASE -> {
                    if (it.success == true) {
                        finishWithResult(true)
                    } else {
                        // A failed main purchase gets one try with the fallback SKU under its own
                        // request code, so that result lands in the branch below and cannot loop
                        // back here.
                        if (fallbackSkuId != null) {
                            app.launchPurchase(fallbackSkuId, REQUEST_FALLBACK_PURCHASE)
                        } else {
                            routeOnState()
                        }
                    }
                }
                REQUEST_FALLBACK_PURCHASE -> {
                    if (it.success == true) {
                        finishWithResult(true)
                    } else {
                        routeOnState()
                    }
                }
            }
        })
    }

    fun finishWithResult(success: Boolean) {
        setResult(if (success) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        finish()
    }

    override fun onResume() {
        super.onResume()

        val subscriptionStrategy = (application as MainApplication).subscriptionStrategy

        if (!initiated) {
            initiated = true
            // Strategies beginning with SUBSCRIBE try the purchase first, while the other two open
            // their first screen directly.
            when (subscriptionStrategy) {
                BUYWALL_HELP -> openBuyWall()
                HELP_BUYWALL -> openOnboarding()
                SUBSCRIBE_BUYWALL,
                SUBSCRIBE_BUYWALL_HELP,
                SUBSCRIBE_HELP_BUYWALL,
                SUBSCRIBE_HELP -> startPurchase()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("initiated", initiated)
        super.onSaveInstanceState(outState)
    }

    // Picks the screen to show after the purchase path has failed; the two strategies without a
    // purchase step only log here, since onResume never starts a purchase for them.
    fun routeOnState() {
        val subscriptionStrategy = (application as MainApplication).subscriptionStrategy
        when (subscriptionStrategy) {
            BUYWALL_HELP,
            HELP_BUYWALL -> {
                // shouldn't happen
                LogBuffer.log("LocalDating", "shouldn't happen")
            }
            SUBSCRIBE_BUYWALL,
            SUBSCRIBE_BUYWALL_HELP -> openBuyWall()
            SUBSCRIBE_HELP,
            SUBSCRIBE_HELP_BUYWALL -> openOnboarding()
        }
    }

    fun startPurchase() {
        // Throws if the starting intent has no SKU extra; newIntent always adds it.
        val skuId = intent.getStringExtra(SKU_ID)!!
        (application as MainApplication).purchaseSubscription(skuId, REQUEST_PURCHASE, true)
    }

    fun openBuyWall() {
        startActivityForResult(BuyWallActivity.newIntent(this), REQUEST_BUYWALL)
    }

    fun openOnboarding() {
        val type = resolveSkuType()

        startActivityForResult(DatingOnboardingActivity.createIntent(this, 3, type, false), REQUEST_ONBOARDING)
    }

    // Maps the fallback SKU to the SKU type passed to the onboarding screen
    fun resolveSkuType(): Int {
        val fallbackSkuId = intent.getStringExtra(FALLBACK_SKU_ID)
        val app = application as MainApplication
        // For example, a fallback equal to app.superLikesSku yields 4, while a fallback that
        // matches none of the three SKUs yields 7.
        return when (fallbackSkuId) {
            app.boostSku -> 5
            app.superLikesSku -> 4
            app.messageSku -> 6
            else -> 7
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        val subscriptionStrategy = (application as MainApplication).subscriptionStrategy

        // The application sees every result first, and when it reports the code as handled, both
        // the routing below and the super call are skipped.
        val handled = (application as MainApplication).handleActivityResult(requestCode, resultCode, data)
        if (handled) {
            return
        }

        // Example for SUBSCRIBE_BUYWALL_HELP: a failed purchase with no fallback opens the buy
        // wall, its result opens onboarding, and onboarding's result code then decides the final
        // result.
        if (requestCode == REQUEST_BUYWALL) {
            when (subscriptionStrategy) {
                BUYWALL_HELP,
                SUBSCRIBE_BUYWALL_HELP -> openOnboarding()
                SUBSCRIBE_BUYWALL,
                SUBSCRIBE_HELP_BUYWALL,
                HELP_BUYWALL -> finishWithResult(resultCode == Activity.RESULT_OK)
                SUBSCRIBE_HELP -> {
                    // shouldn't happen
                    LogBuffer.log("LocalDating", "Shouldn't happen..")
                }
            }
        } else if (requestCode == REQUEST_ONBOARDING) {
            // Onboarding ends the flow for strategies where it is the last screen and leads to the
            // buy wall for strategies where the buy wall comes after it.
            when (subscriptionStrategy) {
                BUYWALL_HELP,
                SUBSCRIBE_BUYWALL_HELP,
                SUBSCRIBE_HELP -> finishWithResult(resultCode == Activity.RESULT_OK)
                HELP_BUYWALL,
                SUBSCRIBE_HELP_BUYWALL -> openBuyWall()
                SUBSCRIBE_BUYWALL -> {
                    // shouldn't be here, lol
                    LogBuffer.log("LocalDating", "shouldn't be here, lol")
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        private const val SKU_ID = "sku_id"
        private const val FALLBACK_SKU_ID = "fallback_sku_id"

        /**
         * Distinct values let onActivityResult and resultEvents tell the four steps apart.
         */
        private const val REQUEST_BUYWALL = 23433
        private const val REQUEST_ONBOARDING = 23434
        private const val REQUEST_PURCHASE = 23432
        private const val REQUEST_FALLBACK_PURCHASE = 23435

        /**
         * The fallback extra is stored only when given, so later reads return null and a failed
         * purchase goes straight to routeOnState.
         */
        fun newIntent(context: Context, skuId: String, fallbackSkuId: String? = null): Intent {
            val intent = Intent(context, SubscribeActivity::class.java)
            intent.putExtra(SKU_ID, skuId)
            if (fallbackSkuId != null) {
                intent.putExtra(FALLBACK_SKU_ID, fallbackSkuId)
            }
            return intent
        }
    }
}

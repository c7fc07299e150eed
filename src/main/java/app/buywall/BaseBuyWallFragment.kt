package app.buywall

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import fi.jalriria.localdating.R
import app.billing.ProductDetails
import fi.jalriria.iap.SubscriptionState

/**
 * A buy wall: the subscription type's icon, title and features, a free-trial button and the
 * monthly and yearly plans with their store prices, the legal links and a close button. Once the
 * user holds a subscription or one of the plans, the wall finishes with success; closing it
 * finishes without.
 */
abstract class BaseBuyWallFragment : Fragment() {

    /**
     * What one subscription type offers and the skus that buy it. Resources are ids.
     */
    interface SubscriptionTypeDetails {
        /** Pairs of a drawable and a string, one per feature. */
        fun getFeatures(): List<Pair<Int, Int>>
        fun getTitle(): Int
        fun getMonthlySku(): String
        fun getYearlySku(): String
        /** The drawable that stands for the type. */
        fun getIcon(): Int
        fun getTrialSku(): String
    }

    /** The user's in-app purchases, sku to purchase token. */
    abstract fun getSkuDetailsMap(skuIds: List<String>): LiveData<Map<String, String>>?

    abstract fun getSubscriptionState(subscriptionTypeDetails: SubscriptionTypeDetails): LiveData<SubscriptionState>?

    /** Buys the plan [productId]. */
    abstract fun subscribe(productId: String)

    abstract fun startFreeTrial(productId: String)

    /** Store details of the subscription [sku]. */
    abstract fun getPurchaseStatus(sku: String): LiveData<ProductDetails>?

    /** Store details of the in-app [sku]. */
    abstract fun getProductDetails(sku: String): LiveData<ProductDetails>?

    abstract fun getSubscriptionTypeDetailsValue(): SubscriptionTypeDetails

    abstract fun getPrivacyUrl(): String

    abstract fun getTermsUrl(): String

    abstract fun finishWithResult(success: Boolean)

    /** Called when the user closes the wall without buying, before it finishes. */
    abstract fun onDismissed()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_base_buy_wall, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val details = getSubscriptionTypeDetailsValue()
        val monthlySku = details.getMonthlySku()
        val yearlySku = details.getYearlySku()
        val trialSku = details.getTrialSku()

        view.findViewById<ImageView>(R.id.buy_wall_icon).setImageResource(details.getIcon())
        view.findViewById<TextView>(R.id.buy_wall_title).setText(details.getTitle())
        val features = view.findViewById<LinearLayout>(R.id.buy_wall_features)
        details.getFeatures().forEach { (icon, text) ->
            val feature = layoutInflater.inflate(R.layout.item_buy_wall_feature, features, false) as TextView
            feature.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
            feature.setText(text)
            features.addView(feature)
        }

        val trial = view.findViewById<Button>(R.id.buy_wall_trial)
        val monthly = view.findViewById<Button>(R.id.buy_wall_monthly)
        val yearly = view.findViewById<Button>(R.id.buy_wall_yearly)
        trial.setOnClickListener { startFreeTrial(trialSku) }
        monthly.setOnClickListener { subscribe(monthlySku) }
        yearly.setOnClickListener { subscribe(yearlySku) }
        // The buttons show the store prices once they are loaded.
        getPurchaseStatus(trialSku)?.observe(viewLifecycleOwner) {
            trial.text = getString(R.string.buy_wall_trial_price, it.price)
        }
        getProductDetails(monthlySku)?.observe(viewLifecycleOwner) {
            monthly.text = getString(R.string.buy_wall_monthly_price, it.price)
        }
        getProductDetails(yearlySku)?.observe(viewLifecycleOwner) {
            yearly.text = getString(R.string.buy_wall_yearly_price, it.price)
        }

        val state = view.findViewById<TextView>(R.id.buy_wall_state)
        getSubscriptionState(details)?.observe(viewLifecycleOwner) {
            state.setText(
                when (it) {
                    SubscriptionState.LOADING -> R.string.buy_wall_state_loading
                    SubscriptionState.SUBSCRIBED -> R.string.buy_wall_state_subscribed
                    else -> R.string.buy_wall_state_not_subscribed
                }
            )
            if (it == SubscriptionState.SUBSCRIBED) finishWithResult(true)
        }
        getSkuDetailsMap(listOf(monthlySku, yearlySku))?.observe(viewLifecycleOwner) { purchases ->
            if (purchases.containsKey(monthlySku) || purchases.containsKey(yearlySku)) finishWithResult(true)
        }

        view.findViewById<TextView>(R.id.buy_wall_privacy).setOnClickListener { openUrl(getPrivacyUrl()) }
        view.findViewById<TextView>(R.id.buy_wall_terms).setOnClickListener { openUrl(getTermsUrl()) }
        view.findViewById<Button>(R.id.buy_wall_close).setOnClickListener {
            onDismissed()
            finishWithResult(false)
        }
    }

    private fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

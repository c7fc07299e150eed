/*
 * Supplies the app-specific parts of a buy wall: its feature rows, title, icon and product ids,
 * plus billing calls that are passed on to MainApplication. Price and purchase lookups return
 * LiveData from the application. Subscription status comes from a MediatorLiveData that watches
 * the application's subscription query for the trial and yearly ids. When the wall closes,
 * finishWithResult either ends a BuyWallActivity with a result code or pops the back stack of any
 * other host.
 */
package app.ui

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import fi.jalriria.localdating.R
import app.billing.ProductDetails
import app.ui.LogBuffer as AppLog
import app.buywall.BaseBuyWallFragment
import app.buywall.BaseBuyWallFragment.SubscriptionTypeDetails
import fi.jalriria.iap.SubscriptionState
import fi.jalriria.localdating.BuyWallActivity
import fi.jalriria.localdating.MainApplication

class BuyWallFragment : BaseBuyWallFragment(), BuyWallContract {
  companion object {
    fun newInstance(): BuyWallFragment = BuyWallFragment()

    private fun updateSubscriptionState(
        mediatorLiveData: MediatorLiveData<SubscriptionState>,
        data: Map<String, String>?) {
      // A null map means no answer has arrived yet, so the state is LOADING. An empty map gives
      // NOT_SUBSCRIBED, and a map with any entry, even a single key, gives SUBSCRIBED.
      val state = data?.let {
        if (it.isEmpty())
          SubscriptionState.NOT_SUBSCRIBED
        else
          SubscriptionState.SUBSCRIBED
      } ?: SubscriptionState.LOADING
      // postValue can be called from any thread, and observers receive the latest posted value on
      // the main thread.
      mediatorLiveData.postValue(state)
    }
  }

  /**
   * Each id getter reads the id from MainApplication. It falls back to a fixed id when no context
   * is attached or when the application returns null.
   */
  private val subscriptionTypeDetails: SubscriptionTypeDetails = object : SubscriptionTypeDetails {
    // Each pair holds a drawable resource id and a string resource id, one pair per feature row,
    // in the listed order.
    override fun getFeatures(): List<Pair<Int, Int>> {
      return listOf(
          R.drawable.ic_feature to R.string.featureFirst,
          R.drawable.ic_favorite to R.string.featureSecond,
          R.drawable.ic_star to R.string.featureThird
      )
    }

    override fun getTitle(): Int {
      return R.string.subscriptionTitle
    }

    override fun getMonthlySku(): String {
      return (context?.applicationContext as MainApplication?)?.oneTimePremiumSku
          ?: "one_time_premium_29_99"
    }

    override fun getYearlySku(): String {
      return (context?.applicationContext as MainApplication?)?.premiumYearlySku
          ?: "one_time_premium_29_99"
    }

    override fun getIcon(): Int {
      return R.drawable.subscriptionIcon
    }

    override fun getTrialSku(): String {
      return (context?.applicationContext as MainApplication?)?.premiumSku
          ?: "premium_monthly_free_trial_11_99_2"
    }
  }

  /**
   * Returns null when the fragment has no context, so callers must handle a missing map.
   */
  override fun getSkuDetailsMap(skuIds: List<String>): LiveData<Map<String, String>>? =
      (context?.applicationContext as MainApplication?)?.queryInApps(skuIds)

  /**
   * Unlike the other lookups, this one uses requireContext, so it throws if called while the
   * fragment is detached.
   */
  override fun getSubscriptionState(subscriptionTypeDetails: SubscriptionTypeDetails): LiveData<SubscriptionState>? = MediatorLiveData<SubscriptionState>().apply {
    // Only the trial id and the yearly id are queried, so ownership of any other id has no effect
    // on this state.
    addSource((requireContext().applicationContext as MainApplication).querySubscriptions(
        listOf(
            subscriptionTypeDetails.getTrialSku(),
            subscriptionTypeDetails.getYearlySku()
        )
    ), Observer<Map<String, String>> {
      updateSubscriptionState(this, it)
    })
  }

  /**
   * Passes -1 as the second argument to launchPurchase, the same value SkuFragment passes when it
   * has no stored position.
   */
  override fun subscribe(productId: String) {
    (context?.applicationContext as MainApplication?)?.launchPurchase(productId, -1)
  }

  /**
   * A free trial goes through subscribe, not launchPurchase.
   */
  override fun startFreeTrial(productId: String) {
    (context?.applicationContext as MainApplication?)?.subscribe(productId)
  }



  /**
   * The toolbar shows the app name as its title, a null second value, a back button and no drawer.
   */
  override fun getToolbarDetails(): BuyWallContract.ToolbarConfig = BuyWallContract.ToolbarConfig(
      getString(R.string.app_name), null,
      shouldCreateDrawer = false, shouldCreateBackButton = true)

  override fun getPurchaseStatus(sku: String): LiveData<ProductDetails>? =
      (context?.applicationContext as MainApplication?)?.getSubscriptionDetails(sku)

  override fun getProductDetails(sku: String): LiveData<ProductDetails>? =
      (context?.applicationContext as MainApplication?)?.getItemDetails(sku)

  override fun getSubscriptionTypeDetailsValue(): SubscriptionTypeDetails = subscriptionTypeDetails

  /**
   * Both URLs are built by formatting a string resource with the full_url string as its argument.
   */
  override fun getPrivacyUrl(): String = getString(R.string.privacyPolicy,
      getString(R.string.full_url))

  override fun getTermsUrl(): String = getString(R.string.tos_url,
      getString(R.string.full_url))

  override fun onAttach(context: Context) {
    super.onAttach(context)
    AppLog.writer.log("BuyWall", "posting toolbarDetails")
  }

  /**
   * Inside a BuyWallActivity, the wall reports RESULT_OK or RESULT_CANCELED and closes the
   * activity. In any other host, the fragment back stack is popped instead.
   */
  override fun finishWithResult(success: Boolean) {
    if (activity is BuyWallActivity) {
      activity?.let {
        it.setResult(if (success) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        it.finish()
      }
    } else {
      (activity as AppCompatActivity?)?.let {
        it.supportFragmentManager?.popBackStack()
      }
    }
  }

  override fun onDismissed() {

  }
}

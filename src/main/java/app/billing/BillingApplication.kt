package app.billing

import android.app.Application
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import fi.jalriria.iap.ProductType
import fi.jalriria.iap.PurchaseResult
import fi.jalriria.iap.QueueEventListeners
import fi.jalriria.iap.TransactionEvent
import java.util.Currency
import playbilling.BillingManager
import playbilling.PriceListener
import playbilling.PurchaseCallbacks
import playbilling.PurchaseInfo
import playbilling.SubscriptionCallbacks
import util.whenReady
import util.runOnLifecycle

/**
 * Base [Application] that connects to the billing client, launches purchase and subscription
 * flows with [launchPurchase] and [launchSubscription] and publishes their results as
 * [PurchaseEvent]s. Subclasses provide the sku lists and the [ActivityProvider].
 */
abstract class BillingApplication: Application(), PurchaseEventSource,
  PurchaseCallbacks, SubscriptionCallbacks, PriceListener {

  private var billingManager: BillingManager? = null

  /**
   * Provides the activity that is used for starting purchase and subscription flows.
   */
  abstract fun activityProvider(): ActivityProvider

  /**
   * Callbacks are registered before billingManager is assigned. Until then, launches show the
   * toast and every ?. call is skipped.
   */
  override fun onCreate() {
    super.onCreate()
    BillingManager(
      this,
      getInAppSkus(),
      getConsumableSkus(),
      getSubscriptionSkus(),
      getLicenseKey(),
      true
    ).apply {
      registerPurchaseCallbacks(this@BillingApplication)
      registerSubscriptionCallbacks(this@BillingApplication)
      connection.registerPriceListener(this@BillingApplication)
      // Assigned before runWhenReady so refreshPurchases finds the client.
      billingManager = this
      runWhenReady()
    }
  }

  /**
   * Refreshes the purchases again once the billing connection is ready.
   */
  open fun retryConnect() {
    runWhenReady()
  }

  /**
   * You have to implement at your subclass to return a constructed [List] of in-app sku ids.
   */
  abstract fun getInAppSkus(): List<String>

  /**
   * You have to implement at your subclass to return a constructed [List] of consumable sku ids
   */
  abstract fun getConsumableSkus(): List<String>

  /**
   * You have to implement at your subclass to return a constructed [List] of subscription sku ids
   */
  abstract fun getSubscriptionSkus(): List<String>

  /**
   * You have to implement at your subclass to return the app's Base64 RSA public key from the
   * store, or an empty string when there is none. With a key, purchases are accepted only when
   * their signature verifies against it.
   */
  abstract fun getLicenseKey(): String

  /**
   * Each sku of each purchase becomes a key, and all keys of one purchase share one value. If a
   * sku repeats, toMap keeps the last. Without a billing client no query is started.
   */
  open fun querySubscriptions(skuIds: List<String>): LiveData<Map<String, String>> =
    fetchLive { liveData ->
      billingManager?.connection?.client?.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder()
          .setProductType("subs")
          .build()
      ) { billingResult, items ->
        liveData.postValue(items.map { purchase ->
          purchase.skus.mapNotNull { sku ->
            sku to purchase.purchaseToken
          }
        }.flatten().toMap())
      }
    }

  /**
   * Same mapping as querySubscriptions, for "inapp" purchases.
   */
  open fun queryInApps(skuIds: List<String>): LiveData<Map<String, String>> = fetchLive { liveData ->
    billingManager?.connection?.client?.queryPurchasesAsync(
      QueryPurchasesParams.newBuilder()
        .setProductType("inapp")
        .build()
    ) { billingResult, items ->
      liveData.postValue(items.map { purchase ->
        purchase.skus.mapNotNull { sku ->
          sku to purchase.purchaseToken
        }
      }.flatten().toMap())
    }
  }

  class PurchaseQueryListener(private val sku: String, private val app: BillingApplication): PurchasesResponseListener {

    class ConsumeListener: ConsumeResponseListener {
      override fun onConsumeResponse(result: BillingResult, purchaseToken: String) {
        Log.d("gplay", "onConsumeResponse $result $purchaseToken")
      }
    }

    override fun onQueryPurchasesResponse(result: BillingResult, purchases: MutableList<Purchase>) {
      Log.d("gplay", "onQueryPurchasesResponse $result $purchases")
      // Only the first purchase containing the sku is consumed. With no match, nothing is
      // consumed.
      purchases.firstOrNull { purchase -> purchase.skus.contains(sku) }?.let { purchase ->
        app.billingManager?.connection?.client?.consumeAsync(
          ConsumeParams.newBuilder()
          .setPurchaseToken(purchase.purchaseToken)
          .build(), ConsumeListener())
      }
    }
  }

  open fun consumePurchase(skuId: String) {
    billingManager?.connection?.client?.queryPurchasesAsync("inapp", PurchaseQueryListener(skuId, this))
  }

  open fun getItemDetails(sku: String): LiveData<ProductDetails> = InAppDetailsLiveData(sku, this)

  class InAppDetailsLiveData(
    private val sku: String,
    private val app: BillingApplication
  ): MutableLiveData<ProductDetails>() {

    class SkuDetailsListener(
      private val sku: String,
      private val liveData: InAppDetailsLiveData
    ): SkuDetailsResponseListener {
      override fun onSkuDetailsResponse(result: BillingResult, list: MutableList<SkuDetails>?) {
        list?.let {
          // A null list, or one without the requested sku, leaves the current value unchanged.
          val details = list.firstOrNull { it.sku == sku } ?: return
          val productSku = details.sku
          val title = details.title
          val description = details.description
          val price = details.price
          val subscriptionPeriod = details.subscriptionPeriod
          val freeTrialPeriod = details.freeTrialPeriod
          // The value is turned into a symbol for the default locale. If Currency.getInstance
          // throws for it, the raw value is kept.
          val currency = details.priceCurrencyCode.let {
            try {
              Currency.getInstance(it).getSymbol() ?: it
            } catch (e: Throwable) {
              it
            }
          }
          val priceAmountMicros = details.priceAmountMicros
          liveData.postValue(ProductDetails(
            productSku,
            title,
            description,
            price,
            subscriptionPeriod,
            freeTrialPeriod,
            currency,
            priceAmountMicros
          ))
        }
      }
    }

    private fun updateSkuDetails() {
      Log.d("gplay", "updateSkuDetails $sku")
      app.billingManager?.connection?.client?.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
        .setSkusList(listOf(sku))
        .setType("inapp")
        .build(), SkuDetailsListener(sku, this))
    }

    // Kept in a field so the same lambda instance is passed to add and remove. A new lambda in
    // onInactive would not match and would stay registered.
    private val listener: (TransactionEvent) -> Unit = {
      Log.d("gplay", "listener fired")
      updateSkuDetails()
    }

    // Registers before the first query, so a transaction during the query triggers another
    // refresh.
    override fun onActive() {
      Log.d("gplay", "onActive")
      app.getTransactionListeners().add(listener)
      updateSkuDetails()
      super.onActive()
    }

    override fun onInactive() {
      Log.d("gplay", "onInactive")
      app.getTransactionListeners().remove(listener)
      super.onInactive()
    }

  }

  open fun getSubscriptionDetails(sku: String): LiveData<ProductDetails> = SubscriptionDetailsLiveData(sku, this)


  class SubscriptionDetailsLiveData(
    private val sku: String,
    private val app: BillingApplication
  ): MutableLiveData<ProductDetails>() {

    class SkuDetailsListener(
      private val sku: String,
      private val liveData: SubscriptionDetailsLiveData
    ): SkuDetailsResponseListener {
      override fun onSkuDetailsResponse(result: BillingResult, list: MutableList<SkuDetails>?) {
        list?.let {
          // Same rule as the in-app listener: no matching sku leaves the value unchanged.
          val details = list.firstOrNull { it.sku == sku } ?: return
          val productSku = details.sku
          val title = details.title
          val description = details.description
          val price = details.price
          val subscriptionPeriod = details.subscriptionPeriod
          val freeTrialPeriod = details.freeTrialPeriod
          val currency = details.priceCurrencyCode.let {
            try {
              Currency.getInstance(it).getSymbol() ?: it
            } catch (e: Throwable) {
              it
            }
          }
          val priceAmountMicros = details.priceAmountMicros
          liveData.postValue(ProductDetails(
            productSku,
            title,
            description,
            price,
            subscriptionPeriod,
            freeTrialPeriod,
            currency,
            priceAmountMicros
          ))
        }
      }
    }

    private fun updateSkuDetails() {
      Log.d("gplay", "updateSkuDetails $sku")
      app.billingManager?.connection?.client?.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
        .setSkusList(listOf(sku))
        .setType("subs")
        .build(), SkuDetailsListener(sku, this))
    }

    private val listener: (TransactionEvent) -> Unit = {
      Log.d("gplay", "listener fired")
      updateSkuDetails()
    }

    override fun onActive() {
      Log.d("gplay", "onActive")
      app.getTransactionListeners().add(listener)
      updateSkuDetails()
      super.onActive()
    }

    override fun onInactive() {
      Log.d("gplay", "onInactive")
      app.getTransactionListeners().remove(listener)
      super.onInactive()
    }

  }

  private var pendingSku: String? = null
  private var pendingType: ProductType? = null

  private val purchaseEvents = QueueEventListeners<PurchaseEvent>()
  abstract fun resultListeners(): QueueEventListeners<ResultEvent>
  override fun getPurchaseEvents(): QueueEventListeners<PurchaseEvent> {
    return purchaseEvents
  }

  override fun onPricesLoaded(iapKeyPrices: Map<String, String>) {
    // The loaded prices are not used here
  }

  fun runWhenReady() = whenReady {
    refreshPurchases()
  }

  fun refreshPurchases() {
    billingManager?.connection?.client?.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
      .setProductType("inapp")
      .build()) { billingResult, purchaseList ->
      // The queried purchases are not used here
    }
    billingManager?.connection?.client?.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
      .setProductType("subs")
      .build()) { billingResult, purchaseList ->
      // The queried purchases are not used here
    }
    // Iterates a copy so a listener can add or remove listeners while being called. The purchase
    // queries above are async, so listeners fire before their results arrive.
    getTransactionListeners().toList().forEach {
      it(TransactionEvent.TRANSACTIONS)
    }
  }


  private val transactionListeners = mutableListOf<(TransactionEvent) -> Unit>()

  override fun getTransactionListeners(): MutableList<(TransactionEvent) -> Unit> {
    return transactionListeners
  }

  override fun onPurchasePending(purchaseInfo: PurchaseInfo) {
    getTransactionListeners().toList().forEach {
      it(TransactionEvent.TRANSACTIONS)
    }
  }

  override fun onPurchaseCancelled(purchaseInfo: PurchaseInfo) {
    getTransactionListeners().toList().forEach {
      it(TransactionEvent.TRANSACTIONS)
    }
  }

  /**
   * Stays -1 until the first launch, so events before any launch carry -1.
   */
  private var pendingRequestCode: Int = -1
  
  /**
   * Launch a purchase flow, any purchases completed will push a [PurchaseEvent] with the same [requestCode] onto
   * the [PurchaseEvent]s.
   *
   * You should then start to listening for [PurchaseEvent] response results with the same [requestCode].
   *
   * @param sku The in-app sku id to purchase.
   * @param requestCode The arbitrary request code used while listening for [PurchaseEvent]s
   *                    with the same purchase [PurchaseEvent.requestCode] identifier.
   */
  override fun launchPurchase(sku: String, requestCode: Int) {
    Log.d("gplay", "purchasing $sku onResume")
    // The request code is replaced before the activity check. If a second launch comes before the
    // first resumes, both flows report the newer code.
    pendingRequestCode = requestCode

    val activity = activityProvider().currentActivity()
    // Only a LifecycleOwner gets the flow. Otherwise nothing starts and no event is pushed, though
    // pendingRequestCode has already changed.
    if (activity is LifecycleOwner) {
      runOnLifecycle(activity) {
        Log.d("gplay", "onResumed, subscribing")
        val manager = billingManager
        if (manager != null) {
          manager.startPurchase(activity, sku)
          // pendingSku and pendingType are set only once a flow has been started in the resumed
          // callback, not when the launch is requested.
          pendingSku = sku
          pendingType = ProductType.ITEM
        } else {
          Toast.makeText(activity, "Try again later..", Toast.LENGTH_LONG).show()
        }
      }
    }

  }

  /**
   * Launch a subscription flow, any subscriptions completed will push a [PurchaseEvent] with the same
   * [requestCode] onto the [PurchaseEvent]s.
   *
   * You should then start to listening for [PurchaseEvent] response results with the same [requestCode].
   *
   * @param sku The subscription sku id to purchase.
   * @param requestCode The arbitrary request code used while listening for [PurchaseEvent]s
   *                    with the same purchase [PurchaseEvent.requestCode] identifier.
   */
  override fun launchSubscription(sku: String, requestCode: Int) {
    // As in launchPurchase, the code is replaced before the flow is known to start.
    pendingRequestCode = requestCode
    Log.d("gplay", "subscribing onResume")
    val activity = activityProvider().currentActivity()
    if (activity is LifecycleOwner) {
      runOnLifecycle(activity) {
        Log.d("gplay", "onResumed, subscribing")
        val manager = billingManager
        if (manager != null) {
          manager.startSubscription(activity, sku)
          pendingSku = sku
          pendingType = ProductType.SUBSCRIPTION
        } else {
          Toast.makeText(activity, "Try again later..", Toast.LENGTH_LONG).show()
        }
      }
    }

  }

  /**
   * Always false: activity results are never consumed here.
   */
  open fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    return false
  }

  /**
   * Every update pushes a failed ResultEvent for the last launched type, and an ERROR
   * PurchaseEvent for each sku of each listed purchase. Both carry the last pendingType and
   * pendingRequestCode, which are never cleared. With no launch yet, pendingType is null, so no
   * ResultEvent is pushed. A null list pushes no PurchaseEvent.
   */
  override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
    when (pendingType) {
      ProductType.ITEM -> {
        resultListeners().publish(ResultEvent(pendingRequestCode, false))
      }
      ProductType.SUBSCRIPTION -> {
        resultListeners().publish(ResultEvent(pendingRequestCode, false))
      }
      else -> {}
    }

    Log.d("gplay", "publishing billing error $billingResult $list")
    list?.forEach { purchase ->
      purchase.skus.forEach { sku ->
        getPurchaseEvents().publish(
          PurchaseEvent(
            pendingType,
            sku,
            null,
            pendingRequestCode,
            PurchaseResult.ERROR
          )
        )
      }
    }
  }

  override fun onProductPurchased(purchaseInfo: PurchaseInfo) {
    Log.d("gplay", "onProductPurchased $purchaseInfo")
    // Tagged with whatever request code was set last, not one tied to this sku. The event is
    // pushed before listeners run, so they see it already queued.
    getPurchaseEvents().publish(
      PurchaseEvent(
        ProductType.ITEM,
        purchaseInfo.sku,
        purchaseInfo.token,
        pendingRequestCode,
        PurchaseResult.SUCCESS
      )
    )
    getTransactionListeners().toList().forEach {
      it(TransactionEvent.TRANSACTIONS)
    }
    Log.d("gplay", "onProductPurchased $purchaseInfo")
  }

  override fun onSubscriptionPurchased(purchaseInfo: PurchaseInfo) {
    Log.d("gplay", "onSubscriptionPurchased $purchaseInfo")
    // Same ordering and request code rule as onProductPurchased.
    getPurchaseEvents().publish(
      PurchaseEvent(
        ProductType.SUBSCRIPTION,
        purchaseInfo.sku,
        purchaseInfo.token,
        pendingRequestCode,
        PurchaseResult.SUCCESS
      )
    )
    getTransactionListeners().toList().forEach {
      it(TransactionEvent.TRANSACTIONS)
    }
    Log.d("gplay", "onSubscriptionPurchased $purchaseInfo")
  }

}

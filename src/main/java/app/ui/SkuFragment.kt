/*
 * Stores an optional product id and list position in the fragment arguments. From them it starts
 * either a one-time purchase or the premium subscription flow through MainApplication.
 */
package app.ui

import android.os.Bundle
import fi.jalriria.localdating.MainApplication

class SkuFragment : BaseFragment() {
  companion object {
    private const val KEY_SKU_ID = "sku_id"
    private const val KEY_SKU_POS = "sku_position"

    /**
     * Null values are left out of the bundle, so hasSkuId sees a null id as absent.
     */
    fun newInstance(skuId: String?, skuPosition: Int?): SkuFragment {
      return SkuFragment().apply {
        val args = Bundle()
        skuId?.let {
          args.putString(KEY_SKU_ID, it)
        }
        skuPosition?.let {
          args.putInt(KEY_SKU_POS, it)
        }
        arguments = args
      }
    }
  }

  override fun hasSkuId(): Boolean {
    return arguments?.containsKey(KEY_SKU_ID) == true &&
        arguments?.getString(KEY_SKU_ID) != null
  }

  override fun purchaseSku() {
    // Throws unless an id was stored, so callers should check hasSkuId first.
    val sku = requireArguments().getString(KEY_SKU_ID)!!
    (context?.applicationContext as MainApplication).launchPurchase(sku, arguments?.getInt(KEY_SKU_POS) ?: -1)
  }

  override fun startSubscriptionFlow() {
    val application = (context?.applicationContext as MainApplication)
    // Subscribes to the premium id and passes along the stored position and the stored id, which
    // may be null.
    application.subscribe(application.premiumSku, arguments?.getInt(KEY_SKU_POS) ?: -1, arguments?.getString(KEY_SKU_ID))
  }
}

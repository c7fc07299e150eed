package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import fi.jalriria.localdating.R

/**
 * A paywall page for one sku. Its buy button, shown only when the page has a sku, buys it; the
 * premium offer of the dialog that hosts the page calls [startSubscriptionFlow]. Either closes
 * the hosting dialog, since the billing flow takes over.
 */
abstract class BaseFragment : Fragment() {

    abstract fun hasSkuId(): Boolean

    abstract fun purchaseSku()

    abstract fun startSubscriptionFlow()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_base, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val buy = view.findViewById<Button>(R.id.base_buy)
        buy.visibility = if (hasSkuId()) View.VISIBLE else View.GONE
        buy.setOnClickListener {
            purchaseSku()
            (parentFragment as? DialogFragment)?.dismiss()
        }
    }
}

package common

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import fi.jalriria.localdating.R
import fi.jalriria.localdating.BuyWallActivity
import fi.jalriria.localdating.MainApplication

/**
 * The buy wall that offers just the premium subscription, with its store price. It finishes with
 * success once a subscription is known, and without when the user closes it: inside
 * BuyWallActivity by setting the result and finishing, elsewhere by leaving the back stack.
 */
class AlternativeBuyWallFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_alternative_buy_wall, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val app = requireContext().applicationContext as MainApplication
        val premiumSku = app.premiumSku

        val subscribe = view.findViewById<Button>(R.id.alternative_buy_wall_subscribe)
        subscribe.setOnClickListener { app.subscribe(premiumSku) }
        app.getSubscriptionDetails(premiumSku).observe(viewLifecycleOwner) {
            subscribe.text = getString(R.string.alternative_buy_wall_subscribe_price, it.price)
        }
        app.querySubscriptions(listOf(premiumSku)).observe(viewLifecycleOwner) { subscriptions ->
            if (subscriptions.isNotEmpty()) finishWithResult(true)
        }
        view.findViewById<Button>(R.id.alternative_buy_wall_close).setOnClickListener {
            finishWithResult(false)
        }
    }

    private fun finishWithResult(success: Boolean) {
        val host = activity
        if (host is BuyWallActivity) {
            host.setResult(if (success) Activity.RESULT_OK else Activity.RESULT_CANCELED)
            host.finish()
        } else {
            parentFragmentManager.popBackStack()
        }
    }

    companion object {
        fun newInstance(): Fragment = AlternativeBuyWallFragment()
    }
}

package common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import fi.jalriria.localdating.R
import app.ui.BaseFragment

/**
 * Presents [content], a paywall page, in a dialog titled by [options]. Show the returned fragment
 * as a dialog (DialogFragment.show).
 */
fun dialogPresenter(content: Fragment, options: PaywallOptions): Fragment =
    PaywallDialogFragment.newInstance(content, options)

/**
 * A paywall dialog: title, description, the page it presents, the premium offer (when the
 * options have one) and a help line. The premium offer starts the page's subscription flow.
 */
class PaywallDialogFragment : DialogFragment() {

    // The page to present, added when the dialog is first created. After a recreation the child
    // fragment manager restores it.
    private var content: Fragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_paywall_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        view.findViewById<TextView>(R.id.paywall_title).text = args.getString(KEY_TITLE)
        view.findViewById<TextView>(R.id.paywall_description).text = args.getString(KEY_DESCRIPTION)
        view.findViewById<TextView>(R.id.paywall_help).text = args.getString(KEY_HELP)

        val premiumOfferTitle = args.getString(KEY_PREMIUM_OFFER_TITLE)
        val premiumOffer = view.findViewById<Button>(R.id.paywall_premium_offer)
        premiumOffer.visibility = if (premiumOfferTitle == null) View.GONE else View.VISIBLE
        premiumOffer.text = premiumOfferTitle
        premiumOffer.setOnClickListener {
            (childFragmentManager.findFragmentById(R.id.paywall_content) as? BaseFragment)?.startSubscriptionFlow()
            dismiss()
        }

        if (savedInstanceState == null) {
            content?.let {
                childFragmentManager.beginTransaction()
                    .replace(R.id.paywall_content, it)
                    .commit()
            }
        }
    }

    companion object {
        private const val KEY_TITLE = "title"
        private const val KEY_DESCRIPTION = "description"
        private const val KEY_PREMIUM_OFFER_TITLE = "premium_offer_title"
        private const val KEY_HELP = "help"

        fun newInstance(content: Fragment, options: PaywallOptions): PaywallDialogFragment =
            PaywallDialogFragment().apply {
                this.content = content
                arguments = Bundle().apply {
                    putString(KEY_TITLE, options.title)
                    putString(KEY_DESCRIPTION, options.description)
                    putString(KEY_PREMIUM_OFFER_TITLE, options.premiumOfferTitle)
                    putString(KEY_HELP, options.help)
                }
            }
    }
}

package fi.jalriria.localdating

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * Onboarding pages: [ARG_REFRESH] pages starting at page [ARG_NEXT_PAGE] of the onboarding_titles
 * and onboarding_texts arrays, ending early at the arrays' end. Page 0 is the welcome of the first
 * start; pages 4 to 7 explain super likes, boost, messages and premium.
 *
 * Going on from the last page (with [ARG_FIRST_TIME], whether this is the first start's round),
 * or leaving, is reported to DatingOnboardingActivity; shown in another activity the fragment just
 * closes.
 */
class OnboardingFragment : Fragment() {

    private var shownPages = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_onboarding, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        shownPages = savedInstanceState?.getInt(STATE_SHOWN_PAGES) ?: 0
        view.findViewById<Button>(R.id.onboarding_next).setOnClickListener { next() }
        view.findViewById<Button>(R.id.onboarding_skip).setOnClickListener { leave() }
        showPage()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_SHOWN_PAGES, shownPages)
    }

    private val titles: Array<String> get() = resources.getStringArray(R.array.onboarding_titles)

    private val page: Int get() = requireArguments().getInt(ARG_NEXT_PAGE) + shownPages

    private val isLastPage: Boolean
        get() = shownPages + 1 >= requireArguments().getInt(ARG_REFRESH) || page + 1 >= titles.size

    private fun showPage() {
        val view = view ?: return
        val index = page.coerceIn(0, titles.size - 1)
        view.findViewById<TextView>(R.id.onboarding_title).text = titles[index]
        view.findViewById<TextView>(R.id.onboarding_text).text =
            resources.getStringArray(R.array.onboarding_texts)[index]
    }

    private fun next() {
        if (isLastPage) {
            val host = activity
            if (host is DatingOnboardingActivity) {
                host.onOnboardingFinished(requireArguments().getBoolean(ARG_FIRST_TIME))
            } else {
                parentFragmentManager.popBackStack()
            }
        } else {
            shownPages++
            showPage()
        }
    }

    private fun leave() {
        val host = activity
        if (host is DatingOnboardingActivity) host.onOnboardingCancelled() else parentFragmentManager.popBackStack()
    }

    companion object {
        private const val ARG_REFRESH = "refresh"
        private const val ARG_NEXT_PAGE = "next_page"
        private const val ARG_FIRST_TIME = "first_time"
        private const val STATE_SHOWN_PAGES = "shown_pages"

        fun newInstance(refresh: Int, nextPage: Int, firstTime: Boolean): OnboardingFragment =
            OnboardingFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_REFRESH, refresh)
                    putInt(ARG_NEXT_PAGE, nextPage)
                    putBoolean(ARG_FIRST_TIME, firstTime)
                }
            }
    }
}

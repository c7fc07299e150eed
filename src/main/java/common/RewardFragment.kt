package common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import fi.jalriria.localdating.R
import com.google.android.gms.ads.OnUserEarnedRewardListener
import fi.jalriria.localdating.MainApplication

/**
 * Offers to hide the ads for a day in exchange for watching a rewarded video. Earning the reward
 * hides the ads for 24 hours and closes the screen; "no thanks" closes it as it is. The screen
 * sits on the "reward_backstack" entry that MainActivity.showRewardScreen adds.
 */
class RewardFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_reward, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val app = requireContext().applicationContext as MainApplication
        view.findViewById<Button>(R.id.reward_watch).setOnClickListener {
            val shown = app.showRewarded(requireActivity(), OnUserEarnedRewardListener {
                app.setHideAdsUntil(System.currentTimeMillis() + HIDE_ADS_MS)
                requireActivity().findViewById<ViewGroup>(R.id.ads_wrapper)?.let { app.removeBanner(it) }
                close()
            })
            // showRewarded has started loading a video when none was ready.
            if (shown == null) {
                Toast.makeText(requireContext(), R.string.reward_not_ready, Toast.LENGTH_LONG).show()
            }
        }
        view.findViewById<Button>(R.id.reward_close).setOnClickListener { close() }
    }

    private fun close() {
        parentFragmentManager.popBackStack("reward_backstack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    companion object {
        private const val HIDE_ADS_MS = 24 * 60 * 60 * 1000L

        fun newInstance(): Fragment = RewardFragment()
    }
}

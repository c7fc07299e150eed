package common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import fi.jalriria.localdating.R
import app.ui.Match
import com.bumptech.glide.Glide
import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.MainApplication
import util.runInBackground
import util.runOnLifecycle

/**
 * The "it's a match" screen MainActivity shows for each new match: the match's photo and name, a
 * button that opens the conversation and one that goes back to swiping.
 */
class MatchFragment : Fragment() {

    companion object {
        private const val ARG_MATCH_ID = "match_id"

        fun newInstance(matchId: String): MatchFragment {
            return MatchFragment().apply {
                arguments = Bundle().apply { putString(ARG_MATCH_ID, matchId) }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_match, container, false)
        val matchId = requireArguments().getString(ARG_MATCH_ID)!!
        val app = requireContext().applicationContext as MainApplication

        val owner = viewLifecycleOwner
        runInBackground {
            val match = app.guideDao.findMatch(matchId)
            if (match != null) {
                runOnLifecycle(owner) { bind(view, app, match) }
            }
        }

        view.findViewById<Button>(R.id.open_conversation_button).setOnClickListener {
            (activity as MainActivity?)?.openConversation(matchId)
        }
        // The match screen was committed on the back stack, so popping it returns to the offers.
        view.findViewById<Button>(R.id.keep_swiping_button).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        return view
    }

    private fun bind(view: View, app: MainApplication, match: Match) {
        view.findViewById<TextView>(R.id.match_name).text = getString(R.string.social_match_with, match.name)
        Glide.with(this)
            .load(app.resolvePhotoUrl(match.photoUri))
            .placeholder(R.drawable.placeholder_portrait)
            .into(view.findViewById<ImageView>(R.id.match_photo))
    }
}

/*
 * The fragment observes the matches from guideDao for the view's lifetime and hands each new list
 * to MatchesAdapter whole. The adapter binds rows through MatchViewHolder and reports taps through
 * onMatchClick, which the fragment points at MainActivity.openConversation. The empty-state text
 * is set from the same observation, so it changes together with the list.
 */
package common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.jalriria.localdating.R
import app.ui.Match
import com.bumptech.glide.Glide
import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.MainApplication

/**
 * The matches list, newest first, with each match's photo and name; a tap opens the conversation.
 * The button above the list takes MainActivity's likers path: the likers for premium users, the
 * purchase flow for others.
 */
class MatchesFragment : Fragment() {

    companion object {
        fun newInstance(): MatchesFragment {
            return MatchesFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_matches, container, false)
        val app = requireContext().applicationContext as MainApplication

        val adapter = MatchesAdapter(app)
        adapter.onMatchClick = { match ->
            (activity as MainActivity?)?.openConversation(match.id)
        }
        val list = view.findViewById<RecyclerView>(R.id.matches_list)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter

        val noMatches = view.findViewById<TextView>(R.id.no_matches_text)
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so the
        // captured noMatches and adapter are not touched after that.
        app.guideDao.getMatches().observe(viewLifecycleOwner) { matches ->
            noMatches.visibility = if (matches.isEmpty()) View.VISIBLE else View.GONE
            adapter.matches = matches
            // The list is replaced rather than diffed, so every row is rebound on each emission,
            // even when nothing changed.
            adapter.notifyDataSetChanged()
        }

        view.findViewById<Button>(R.id.likers_button).setOnClickListener {
            startActivity(MainActivity.createLikersIntent(requireContext()))
        }
        return view
    }

    class MatchesAdapter(private val app: MainApplication) : RecyclerView.Adapter<MatchViewHolder>() {

        /**
         * The fragment's observer replaces this whole list, and rows read it at bind time and at
         * click time.
         */
        var matches: List<Match> = emptyList()
        var onMatchClick: ((Match) -> Unit)? = null

        override fun getItemCount(): Int = matches.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MatchViewHolder {
            val holder = MatchViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_match, parent, false)
            )
            holder.itemView.setOnClickListener {
                // The position is read at click time rather than captured at creation, because a
                // recycled holder shows different rows. getOrNull ignores a tap while the position
                // is NO_POSITION (-1) or past the end of a shrunken list.
                matches.getOrNull(holder.adapterPosition)?.let { onMatchClick?.invoke(it) }
            }
            return holder
        }

        override fun onBindViewHolder(holder: MatchViewHolder, position: Int) {
            holder.bind(app, matches[position])
        }
    }

    class MatchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(app: MainApplication, match: Match) {
            itemView.findViewById<TextView>(R.id.match_name).text = match.name
            // Glide ties the load to this row's view, so when a recycled row is bound again, the
            // new request replaces the previous one for that ImageView.
            Glide.with(itemView)
                .load(app.resolvePhotoUrl(match.photoUri))
                .placeholder(R.drawable.placeholder_portrait)
                .circleCrop()
                .into(itemView.findViewById<ImageView>(R.id.match_photo))
        }
    }
}

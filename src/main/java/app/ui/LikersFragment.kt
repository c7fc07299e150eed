/*
 * Shows the liked-by list as a two-column grid, built from the observed likers list that the DAO
 * returns. Each emission goes to updateLikers, which swaps the adapter's list, chooses between the
 * empty-state group and the grid, and refreshes or diffs the rows. A tap on like or nope goes from
 * the holder's listener through responseRelay to onResponse. That handler stores an answered copy
 * of the liker off the main thread and enqueues a respond worker. A tap elsewhere on the row opens
 * the liker's profile, and the boost button hides the matches before starting the boost purchase.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.LogBuffer as AppLog
import com.bumptech.glide.Glide
import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.ProfileFragment
import fi.jalriria.localdating.RespondToLikerWorker
import fi.jalriria.localdating.SwipeChoice
import java.util.Locale
import kotlin.math.max
import fi.jalriria.localdating.R
import util.runInBackground

class LikersFragment : Fragment() {

    companion object {
        fun newInstance(): LikersFragment {
            return LikersFragment()
        }

        /**
         * Update the [likersAdapter] with a new [likers] list, calculating and updating differences
         */
        private fun updateLikers(likersAdapter: LikersAdapter, view: View, likersList: RecyclerView, likers: List<Liker>) {
            AppLog.log("LocalDating", "likers updated - ${likers.size} $likers")

            // The old list is captured before the swap below, so the diff compares what the
            // adapter showed against the new data.
            val previousList: List<Liker>? = likersAdapter.likers

            val likersPresent = likers.isNotEmpty()

            // The empty-state group and the grid are never both visible: an empty list shows the
            // group and hides the grid.
            view.findViewById<Group>(R.id.no_likers_group)
                .visibility = if (likersPresent) View.GONE else View.VISIBLE
            likersList.visibility = if (likersPresent) View.VISIBLE else View.GONE
            likersAdapter.likers = likers

            // A null previous list (first load) or an empty one gets a full refresh. For example,
            // going from 0 to 3 likers calls notifyDataSetChanged, while going from 3 to 2 runs a
            // diff.
            if (previousList.isNullOrEmpty()) {
                // nothing to diff
                likersAdapter.notifyDataSetChanged()
            } else {
                // calculateDiff runs on the calling thread, here the observer's main thread,
                // before its notifications are dispatched to the adapter.
                val diff = DiffUtil.calculateDiff(LikersDiffCallback(previousList, likers))
                diff.dispatchUpdatesTo(likersAdapter)
            }
        }

        /**
         * On click, hide the matches and start the boost purchase.
         */
        private fun launchActivityForResult(fragment: LikersFragment, app: MainApplication, view: View) {
            // hide the matches
            (fragment.activity as MainActivity?)?.hideMatches()

            app.purchaseSubscriptionOrItem(app.boostSku, 17391)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view =
            LayoutInflater.from(requireContext()).inflate(R.layout.fragment_likers, container, false)

        // Requires the fragment to be attached and the application to be a MainApplication;
        // otherwise this cast throws.
        val app = context?.applicationContext as MainApplication
        val store = app.guideDao

        // setup likers list
        // set up the RecyclerView
        val adapter = LikersAdapter()
        adapter.onResponse = { option, position ->
            // The row is looked up at the tap, on the main thread; a row being removed has no
            // position (-1) and is ignored. A copy with the answer is stored, the shown Liker stays.
            // The enum ordinal is stored, so reordering SwipeChoice changes what stored responses
            // mean.
            val liker = adapter.likers?.getOrNull(position)?.copy(answer = option.ordinal)
            runInBackground {
                // A null liker (stale position) means nothing is stored and no worker is enqueued;
                // otherwise the store write comes before the enqueue.
                liker?.apply {
                    store.updateLiker(this)
                    RespondToLikerWorker.enqueue(this.id)
                }
            }
        }

        val recyclerView = view.findViewById<RecyclerView>(R.id.likers_recycler_view)
        // Two columns, matching the half-width item size set in onCreateViewHolder.
        recyclerView.layoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        // A null liker, from a row that no longer has a position, opens nothing.
        adapter.onLikerClick = { liker ->
            liker?.also {
                (activity as MainActivity?)?.showProfile(liker.id, ProfileFragment.ProfileData.Type.LIKER)
            }
        }

        // The observer is bound to the view lifecycle, so it stops when the view is destroyed and
        // a recreated view registers its own.
        store.getLikers().observe(viewLifecycleOwner) { likers ->
            updateLikers(adapter, view, recyclerView, likers)
        }

        // On user click:
        // 1. hide the matches,
        // 2. start the boost purchase
        view.findViewById<Button>(R.id.boost_btn)
            .setOnClickListener {
                launchActivityForResult(this, app, it)
            }

        // Observe my own boost progress to determine whether to show the boost icon glow or not.
        app.userDetails.listen(viewLifecycleOwner, { details ->
            view.findViewById<ImageView>(R.id.boost_btn_glow)
                .visibility = if (details.getBoostProgress() == -1) View.GONE else View.VISIBLE
        })
        return view
    }

    /**
     * Display [likers] in a [RecyclerView]. Set [onResponse] to listen for a response
     * (like or nope) on Likers. onResponse will be called with the appropriate response
     * and the index of this Liker, so you can get the original data from [likers].
     */
    class LikersAdapter : RecyclerView.Adapter<LikerViewHolder>() {

        /**
         * Stays null until the first update; getItemCount then reports 0.
         */
        var likers: List<Liker>? = null
        var onResponse: ((SwipeChoice, Int) -> Unit)? = null
        var onLikerClick: ((Liker?) -> Unit)? = null

        /**
         * onResponse is read at click time, so a handler set after holders exist still receives
         * the clicks.
         */
        private val responseRelay: (SwipeChoice, Int) -> Unit = { r, i -> onResponse?.invoke(r, i) }

        override fun getItemCount(): Int = likers?.size ?: 0

        override fun onBindViewHolder(holder: LikerViewHolder, position: Int) {
            likers?.get(position)?.let { holder.bind(it) }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LikerViewHolder {

            val holder = LikerViewHolder.create(parent)

            holder.itemView.apply {
                // Size is fixed when the holder is created and kept through recycling. For
                // example, a 1080x1600 parent gives width 540 and height max(dimension, 800).
                layoutParams = ViewGroup.LayoutParams(
                    parent.width / 2,
                    max(
                        parent.context.resources.getDimensionPixelSize(R.dimen.asset_picker_asset_height),
                        parent.height / 2
                    )
                )
                // adapterPosition is -1 while a row is being removed; onResponse's getOrNull then
                // yields null and the tap is dropped.
                findViewById<View>(R.id.nope_button).setOnClickListener {
                    responseRelay(SwipeChoice.NOPE, holder.adapterPosition)
                }
                findViewById<View>(R.id.like_button).setOnClickListener {
                    responseRelay(SwipeChoice.LIKE, holder.adapterPosition)
                }
                setOnClickListener {
                    // getOrNull turns a -1 position into null rather than throwing.
                    onLikerClick?.invoke(likers?.getOrNull(holder.absoluteAdapterPosition))
                }
            }

            return holder
        }
    }

    /**
     * Holds one liker cell inflated from the item layout; create builds it and bind fills it for a
     * given Liker.
     */
    class LikerViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
        companion object {
            fun create(parent: ViewGroup): LikerViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_history_liker, parent, false)
                return LikerViewHolder(view)
            }
        }

        /**
         * Every toggled view is set on each bind, so a recycled holder always shows only the like
         * and nope controls, with the match, passed, badge and chat views hidden.
         */
        fun bind(liker: Liker) {
            val locale = Locale.getDefault()
            val context = itemView.context

            val time = SwipeResultMapper.formatTime(locale, context, liker.timestamp)

            with(itemView) {
                findViewById<TextView>(R.id.liker_name).text = liker.name
                findViewById<TextView>(R.id.timeDescription).text = time
                findViewById<TextView>(R.id.likesCount).text = liker.count.toString()

                findViewById<View>(R.id.match_layout).visibility = View.GONE
                findViewById<View>(R.id.superlike_badge).visibility = View.GONE
                findViewById<View>(R.id.rulesOfDatingIcon).visibility = View.GONE
                findViewById<View>(R.id.nope_button).visibility = View.VISIBLE
                findViewById<View>(R.id.like_button).visibility = View.VISIBLE
                findViewById<View>(R.id.passed_layout).visibility = View.GONE
                findViewById<View>(R.id.chat_btn).visibility = View.GONE
            }

            // Glide ties the request to the item view, so rebinding a recycled holder replaces its
            // earlier load; the placeholder shows until the photo arrives.
            Glide.with(itemView)
                .load(
                    (context.applicationContext as MainApplication)
                        .resolvePhotoUrl(liker.photoPath)
                )
                .placeholder(R.drawable.placeholder_portrait)
                .into(itemView.findViewById(R.id.more_image))
        }
    }
}

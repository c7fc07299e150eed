package fi.jalriria.localdating

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.work.WorkManager
import app.ui.LogBuffer as AppLog
import app.ui.Item
import app.ui.Offer
import app.ui.updateActionBadges
import com.bumptech.glide.Glide
import com.yuyakaido.android.cardstackview.Direction
import common.GuideAwareFragment
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt
import util.runInBackground
import util.runOnUiThread

/**
 * The READY screen. The unanswered offers are shown in the DAO's order and the top one is the
 * card. Swiping the card left or pressing nope passes, right or like likes, and up or super like
 * super likes. An answer is stored on the offer before its work runs, so the card does not come
 * back on the next load.
 *
 * Guide offers (cause GUIDE, id = the GuideStep's name) take only their step's swipe directions,
 * when it has any. Answering one marks its step seen and runs no work.
 *
 * The item actions (message directly, super like, boost, gift) show their stored counts. A tap
 * uses the item when one is left, and otherwise opens the item's paywall.
 */
class MainFragment : Fragment(), GuideAwareFragment {

    private var offers: List<Offer> = emptyList()
    private var items: List<Item> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_main, container, false)

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.main_nope_button).setOnClickListener { answer(Direction.Left) }
        view.findViewById<View>(R.id.main_like_button).setOnClickListener { answer(Direction.Right) }
        view.findViewById<View>(R.id.main_card).setOnTouchListener(SwipeTouchListener())

        val app = requireActivity().application as MainApplication
        onItemTap(R.id.match, 3, { app.messageFragment }) { offers.firstOrNull()?.let { ForceMatchWorker.enqueue(it.id) } }
        onItemTap(R.id.views, 1, { app.superLikesFragment }) { answer(Direction.Top) }
        onItemTap(R.id.extra, 2, { app.boostFragment }) { StartBoostWorker.enqueue() }
        // No gift can be sent from here, so the gift action always sells gifts.
        view.findViewById<View>(R.id.gift).setOnClickListener { showPaywall(app.giftFragment) }
        app.guideDao.getItems().observe(viewLifecycleOwner) {
            items = it
            updateActionBadges(view as ViewGroup, it)
        }

        // Offers are reloaded whenever the offers work changes state, so stored new offers show.
        WorkManager.getInstance(requireContext())
            .getWorkInfosByTagLiveData("offers")
            .observe(viewLifecycleOwner) { loadOffers() }
    }

    override fun onResume() {
        super.onResume()
        loadOffers()
    }

    /**
     * Hiding the guide answers the pending guide offers, so the list is read again.
     */
    override fun onGuideUpdated() {
        loadOffers()
        updateActionBadges(view as ViewGroup?, items)
    }

    /**
     * A tap on the action [id] runs [use] while item [item] is left (hasItem reads Room, so off
     * the main thread), and otherwise shows the item's paywall.
     */
    private fun onItemTap(id: Int, item: Int, paywall: () -> Fragment, use: () -> Unit) {
        requireView().findViewById<View>(id).setOnClickListener {
            val app = requireActivity().application as MainApplication
            runInBackground {
                val hasItem = app.hasItem(item)
                runOnUiThread {
                    if (isAdded) {
                        if (hasItem) use() else showPaywall(paywall())
                    }
                }
            }
        }
    }

    private fun showPaywall(paywall: Fragment) {
        (paywall as DialogFragment).show(requireActivity().supportFragmentManager, "paywall")
    }

    private fun loadOffers() {
        val app = activity?.application as MainApplication? ?: return
        runInBackground {
            val pending = app.guideDao.getOffers().filter { it.response == SwipeChoice.NONE.ordinal }
            runOnUiThread {
                offers = pending
                showTopOffer()
            }
        }
    }

    private fun showTopOffer() {
        val view = view ?: return
        val offer = offers.firstOrNull()
        AppLog.log("LocalDating", "main: ${offers.size} offers, top ${offer?.id}")

        val card = view.findViewById<View>(R.id.main_card)
        resetCard(card)
        card.visibility = if (offer != null) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.main_no_offers).visibility = if (offer == null) View.VISIBLE else View.GONE
        for (id in listOf(R.id.main_nope_button, R.id.main_like_button, R.id.views)) {
            view.findViewById<View>(id).isEnabled = offer != null
        }
        if (offer == null) {
            return
        }

        val cause = OfferCause.values().getOrNull(offer.offerCause) ?: OfferCause.REGULAR
        val causeView = view.findViewById<TextView>(R.id.main_card_cause)
        causeView.setText(cause.textRes)
        // REGULAR has no colour (0), so its label has no background.
        if (cause.colorRes != 0) {
            causeView.setBackgroundColor(ContextCompat.getColor(requireContext(), cause.colorRes))
        } else {
            causeView.background = null
        }

        view.findViewById<TextView>(R.id.main_card_name).text =
            getString(R.string.main_offer_name_age, offer.name, offer.age)
        // Guide offers are nobody's profile, so they have no distance.
        val distance = view.findViewById<TextView>(R.id.main_card_distance)
        distance.text = getString(R.string.main_offer_distance, offer.distance.roundToInt())
        distance.visibility = if (cause == OfferCause.GUIDE) View.GONE else View.VISIBLE

        val app = requireActivity().application as MainApplication
        Glide.with(this)
            .load(app.resolvePhotoUrl(offer.photoUri))
            .placeholder(R.drawable.main_card_placeholder)
            .error(R.drawable.main_card_placeholder)
            .centerCrop()
            .into(view.findViewById<ImageView>(R.id.main_card_photo))
    }

    /**
     * Left is nope, right is like and up is super like. A direction the top guide offer does not
     * take puts the card back.
     */
    private fun answer(direction: Direction) {
        val offer = offers.firstOrNull() ?: return
        val guide = if (offer.offerCause == OfferCause.GUIDE.ordinal) MainActivity.GuideStep.fromName(offer.id) else null
        val choice = when (direction) {
            Direction.Left -> SwipeChoice.NOPE
            Direction.Right -> SwipeChoice.LIKE
            Direction.Top -> SwipeChoice.SUPER_LIKE
            else -> null
        }
        if (choice == null || (guide != null && guide.swipeDirections.isNotEmpty() && direction !in guide.swipeDirections)) {
            view?.findViewById<View>(R.id.main_card)?.let { resetCard(it) }
            return
        }
        AppLog.log("LocalDating", "main: answered ${offer.id} with $choice")

        offer.response = choice.ordinal
        offers = offers.drop(1)
        showTopOffer()

        val app = requireActivity().application as MainApplication
        val mainActivity = activity as MainActivity?
        // The guide step on screen is done once the user has answered.
        mainActivity?.markGuideSeen()
        showInterstitialWhenDue(app)
        runInBackground {
            app.guideDao.updateOffer(offer)
            when {
                guide != null -> app.markGuideSeen(guide)
                choice == SwipeChoice.SUPER_LIKE -> SuperLikeOfferWorker.enqueueSuperLike(offer.id)
                else -> RespondToOfferWorker.enqueue(offer.id)
            }
            runOnUiThread { mainActivity?.updateGuide() }
        }
    }

    /**
     * An interstitial shows once interstitialInterval minutes have passed since the last one, or
     * since the install before the first; for premium users the interval never passes. Ads hidden
     * by the reward screen hide it too.
     */
    private fun showInterstitialWhenDue(app: MainApplication) {
        val since = app.preferences.getLong("interstitial_shown_at_ms", app.installedAtMs)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - since)
        if (app.shouldShowAds && minutes >= app.interstitialInterval && app.showInterstitial(requireActivity()) != null) {
            app.preferences.edit().putLong("interstitial_shown_at_ms", System.currentTimeMillis()).apply()
        }
    }

    private fun resetCard(card: View) {
        card.translationX = 0f
        card.translationY = 0f
        card.rotation = 0f
    }

    /**
     * Drags the card with the finger. Released beyond a quarter of its width sideways, or a quarter
     * of its height upwards, it answers in that direction; otherwise it goes back.
     */
    private inner class SwipeTouchListener : View.OnTouchListener {
        private var downX = 0f
        private var downY = 0f

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    v.parent?.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    v.translationX = event.rawX - downX
                    v.translationY = event.rawY - downY
                    v.rotation = if (v.width > 0) v.translationX / v.width * 15f else 0f
                }
                MotionEvent.ACTION_UP -> {
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    val direction = when {
                        abs(dx) > v.width / 4f && abs(dx) >= abs(dy) -> if (dx < 0) Direction.Left else Direction.Right
                        dy < -v.height / 4f -> Direction.Top
                        else -> null
                    }
                    if (direction != null) answer(direction) else resetCard(v)
                }
                MotionEvent.ACTION_CANCEL -> resetCard(v)
            }
            return true
        }
    }
}

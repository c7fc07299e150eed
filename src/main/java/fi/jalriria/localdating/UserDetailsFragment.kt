/*
 * Drives a profile setup wizard in which a ViewPager shows one card per profile field, all backed
 * by the application's userDetails store. onCreateView seeds the photo candidates, builds the card
 * list, connects WizardAdapter and NextPageListener, and chooses the opening page. A card's
 * forward event passes through WizardAdapter to NextPageListener, which moves to the next page or,
 * on the last card, calls the subclass's onWizardFinished. Back presses and the back button both
 * go back one page. A picked photo is handed to every card that implements ImagePickCallback,
 * together with the slot index that the photo card's callback recorded earlier.
 */
package fi.jalriria.localdating

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.preferences.AgeRangeCard
import app.preferences.AgePickerCard
import app.preferences.BaseCard
import cards.ChoiceCard
import app.preferences.DescriptionCard
import cards.DistanceCard
import app.preferences.EmailCard
import cards.ImagePickCallback
import cards.NameCard
import cards.PageListener
import app.preferences.PickerCallback
import cards.TermsCard
import app.ui.LogBuffer as AppLog
import app.ui.isOutsideUs
import app.ui.logEvent
import com.google.firebase.auth.FirebaseAuth
import listeners.BackPressListener
import fi.jalriria.localdating.pages.PhotoPage
import java.util.Locale

/**
 * Subclasses choose the opening page through getStartPage and decide what follows the last card
 * through onWizardFinished.
 */
abstract class UserDetailsFragment : PhotoPickerFragment(), BackPressListener {
    private var rootView: View? = null
    private var wizardAdapter: WizardAdapter? = null

    /**
     * Holds the cards built in onCreateView and stays null until then. Other classes can read it,
     * but only this class sets it.
     */
    var pages: List<BaseCard>? = null
        private set
    /**
     * Holds the photo slot last chosen on the photo card, which is passed back with the picked
     * image. It is -1 until a slot is chosen.
     */
    var currentIndex: Int = -1

    /**
     * Returns true only when the pager moved back, and false on the first page or when there is no
     * view. If the card being left has isSkippable set, its commit is called before the move.
     */
    private fun goToPreviousPage(): Boolean {
        rootView?.findViewById<DeactivatedViewPager>(R.id.viewPager)?.apply {
            if (currentItem > 0) {
                pages?.getOrNull(currentItem)?.let {
                    if (it.isSkippable) {
                        it.commit()
                    }
                }

                currentItem = currentItem - 1
                return true
            }
        }

        return false
    }

    /**
     * Results for any other request code are ignored.
     */
    override fun onImagePicked(imagePath: Uri?, requestCode: Int) {
        if (requestCode == REQUEST_CODE_PHOTO) {
            (context?.applicationContext as MainApplication).userDetails
            AppLog.log("LocalDating", "onImagePicked imagePath / imageUri $imagePath ${wizardAdapter != null}")
            pages?.forEach {
                if (it is ImagePickCallback) {
                    it.onImagePick(currentIndex, imagePath?.toString())
                }
            }
            // Re-attaching the adapter rebuilds the pages so the picked photo shows up
            val page = rootView?.findViewById<DeactivatedViewPager>(R.id.viewPager)?.currentItem ?: 0
            // The current item is read before the adapter is set again and restored afterwards, so
            // the wizard stays on the same card.
            rootView?.findViewById<DeactivatedViewPager>(R.id.viewPager)?.adapter = wizardAdapter
            rootView?.findViewById<DeactivatedViewPager>(R.id.viewPager)?.currentItem = page
        }
    }

    /**
     * The back press is consumed only when there is a previous page to go to.
     */
    override fun handleBackPress(): Boolean {
        return goToPreviousPage()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        AppLog.log("LocalDating", "creating userDetailsFragment")
        val rootView = LayoutInflater.from(requireContext()).inflate(R.layout.user_details_wizard_layout, container, false)
        this.rootView = rootView
        val viewPager = rootView.findViewById<DeactivatedViewPager>(R.id.viewPager)
        val app = context?.applicationContext as MainApplication
        val userDetails = app.userDetails
        val user = FirebaseAuth.getInstance().currentUser

        // Candidates are seeded only once. The first non-null value among local_profile_image,
        // profile_image and the signed-in account's photo URL becomes the only candidate; if all
        // are null, the list is empty.
        if (!userDetails.contains("profile_images_candidates")) {
            var pic = userDetails.getString("local_profile_image")
            if (pic == null) pic = userDetails.getString("profile_image")
            if (pic == null) pic = user?.photoUrl?.toString()
            userDetails.putCandidates("profile_images_candidates", pic?.let { listOf(PhotoPage.PhotoCandidate(it)) } ?: emptyList())
        }

        // Free mode fixes distance_max at 200, because the distance card that would set it is left
        // out.
        if (app.isFreeMode) userDetails.putFloat("distance_max", 200f)

        // The distance page is left out in free mode
        val pageTypes = listOfNotNull(
                TermsCard(userDetails, "terms", "accept_terms"),
                NameCard(userDetails, "name", user?.displayName ?: ""),
                AgePickerCard(userDetails, "birth_date",  childFragmentManager),
                EmailCard(userDetails, user?.email ?: ""),
                PhotoPage(userDetails, "profile_images_candidates", object : PickerCallback {
                    // Records the chosen slot, then launches the picker with REQUEST_CODE_PHOTO,
                    // the code that onImagePicked checks for.
                    override fun onValueChanged(selectedIndex: Int) {
                        currentIndex = selectedIndex
                        pickImage(REQUEST_CODE_PHOTO);
                    }

                    // Returns false when there is no activity; otherwise the storage permission
                    // check decides.
                    override fun isValid(): Boolean {
                        val mainActivity = activity as MainActivity?
                        return mainActivity != null && mainActivity.checkStoragePermission()
                    }
                }),
                DescriptionCard(userDetails, "description"),
                ChoiceCard(userDetails, R.string.i_am, "is_man"),
                AgeRangeCard(userDetails, R.string.age_range, 18, 60, 8, 30, "age_range_min", "age_range_max", true),
                ChoiceCard(userDetails, R.string.interested_in, "interested_in_man"),
                if (app.isFreeMode) null else DistanceCard(userDetails, "distance_max",
                        if (Locale.getDefault().isOutsideUs()) 12 else 7,
                        if (Locale.getDefault().isOutsideUs()) 500 else 300,
                        if (Locale.getDefault().isOutsideUs()) 200 else 100,
                        if (Locale.getDefault().isOutsideUs()) R.string.distance_selector else R.string.distance_selector_us)
        )

        pages = pageTypes
        // activity!! throws if the fragment is not attached. The pages property and the adapter
        // share this one list.
        wizardAdapter = WizardAdapter(activity!!, pageTypes)
        // The adapter follows the view's lifecycle so it can pause and resume the visible card.
        viewLifecycleOwner.lifecycle.addObserver(wizardAdapter!!)
        // Every card's forward event ends up here, moving the pager on or finishing the wizard.
        wizardAdapter!!.finishListener = NextPageListener(viewPager, wizardAdapter!!, this)

        viewPager.adapter = wizardAdapter
        // With paging disabled, every page change in this class comes from NextPageListener,
        // goToPreviousPage or the restores in this class.
        viewPager.setPagingEnabled(false)

        val progressIndicator = rootView.findViewById<View>(R.id.progressIndicator)
        val backButton = rootView.findViewById<ImageView>(R.id.backButton)
        val pageListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                AppLog.log("LocalDating", "onPageSelected $position")
                context?.let { it.logEvent("wizard_page_$position") }
                val linearLayoutParams = progressIndicator.layoutParams
                if (linearLayoutParams is LinearLayout.LayoutParams) {
                    // The weight runs from 0 on the first card to 1 on the last. With 10 cards,
                    // position 3 gives 3/9, about 0.33.
                    linearLayoutParams.weight = position.toFloat() / (pageTypes.size - 1).toFloat()
                }
                // Setting layoutParams again makes the indicator lay out with the new weight.
                progressIndicator.layoutParams = linearLayoutParams
                // The back button is hidden on the first card, where going back would do nothing.
                backButton.visibility = if (position > 0) View.VISIBLE else View.GONE
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        }

        viewPager.addOnPageChangeListener(pageListener)

        backButton.setOnClickListener {
            goToPreviousPage()
        }

        var startPage = getStartPage()

        // Saved page wins, then the requested start page, else the first incomplete page
        if (savedInstanceState != null && savedInstanceState.containsKey("current_page")) {
            startPage = savedInstanceState.getInt("current_page")
        } else if (startPage == null) {
            startPage = pageTypes.indexOfFirst {
                !it.hasSavedValue()
            }
        }

        // Clamped so a saved or requested index never points past the last card, for example when
        // free mode drops the distance card, and the -1 of all cards complete starts on the first.
        val shownPage = startPage.coerceIn(0, pageTypes.size - 1)
        viewPager.currentItem = shownPage
        // Called directly so that the progress indicator, the back button and the wizard_page
        // event match the page shown first.
        pageListener.onPageSelected(shownPage)

        return rootView
    }

    abstract fun onWizardFinished()

    /**
     * Stores the pager position under current_page, which onCreateView restores ahead of any other
     * start page. The value is 0 when there is no view.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val currentPage = rootView?.findViewById<DeactivatedViewPager>(R.id.viewPager)?.currentItem ?: 0
        outState.putInt("current_page", currentPage)
        super.onSaveInstanceState(outState)
    }

    abstract fun getStartPage(): Int?

    class WizardAdapter(private val activity: Activity, private val pageTypes: List<BaseCard>) : PagerAdapter(), LifecycleObserver {
        // Set by the fragment after the adapter is built. Cards hold forwardListener rather than
        // this field, so whatever value is current when a card calls onNext receives the event.
        var finishListener: PageListener? = null

        private val forwardListener = object : PageListener {
            override fun onNext() {
                finishListener?.onNext()
            }
        }

        override fun getCount(): Int = pageTypes.size

        // Null while currentPosition is still -1, that is, before the first setPrimaryItem.
        private val currentPage: BaseCard?
            get() = pageTypes.getOrNull(currentPosition)

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Only the view is removed. The card stays in pageTypes and builds a fresh view when
            // instantiateItem runs again for that position.
            container.removeView((obj as BaseCard).cardView)
        }

        // Returns the card itself as the page key. Because isViewFromObject compares view.tag with
        // that key, a card's view matches only if its tag is the card.
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val card = pageTypes[position]
            container.addView(card.createView(container))
            card.setForwardListener(forwardListener)
            return card
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view.tag == `object`
        }

        // On the view lifecycle's ON_PAUSE, the current card is told it is hidden, and the
        // keyboard is dismissed only when a focused view supplies a window token.
        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun pause() {
            currentPage?.onHidden()
            AppLog.log("LocalDating", "hiding $currentPosition th page!")
            val windowToken = activity.currentFocus?.windowToken
            if (windowToken != null) {
                AppLog.log("LocalDating", "there's binder - hiding keyboard")
                val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                inputMethodManager?.let {
                    it.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY)
                }
            } else {
                AppLog.log("LocalDating", "there's no focus? - not hiding keyboard")
            }
        }

        // On ON_RESUME, the card at currentPosition is shown again; nothing happens before a
        // primary page is set.
        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun resume() {
            currentPage?.onShown()
            AppLog.log("LocalDating", "showing $currentPosition th page!")
        }

        // Starts at -1, so the first setPrimaryItem always counts as a page change.
        private var currentPosition = -1
        private val handler = Handler()
        // Shows or hides the keyboard once page changes have settled
        private val updateRunnable = object : Runnable {
            override fun run() {
                // Clearing this first lets the next page change schedule a fresh run.
                pendingUpdate = false
                val mgr = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                val wantsKeyboard = currentPage?.wantsKeyboard() ?: false

                AppLog.log("LocalDating", "userDetails postponedUpdate")
                when {
                    wantsKeyboard -> {
                        AppLog.log("LocalDating", "userDetails showing keyboard due to page change")
                        activity.currentFocus?.let { mgr?.showSoftInput(it, InputMethodManager.SHOW_IMPLICIT) }
                    }
                    !wantsKeyboard -> {
                        AppLog.log("LocalDating", "userDetails hiding keyboard due to page change")
                        val binder = activity.currentFocus?.windowToken
                        if (binder != null) {
                            AppLog.log("LocalDating", "userDetails there's binder - hiding keyboard")
                            mgr?.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_IMPLICIT_ONLY)
                        } else {
                            AppLog.log("LocalDating", "userDetails there's no binder - unable to hide  keyboard")
                        }
                    }
                }
            }
        }

        // Stays true from the time a keyboard update is queued until it runs.
        private var pendingUpdate = false

        // ViewPager calls this repeatedly, including for the position already shown, so a page
        // change is detected by comparing with currentPosition.
        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            // Only a card that stops being the shown one is hidden.
            if (position != currentPosition) currentPage?.onHidden()

            // Works as a debounce: while an update is queued, every call pushes it back by 250 ms.
            // For example, calls at 0 ms and 100 ms produce a single run at about 350 ms.
            if (pendingUpdate) {
                handler.removeCallbacks(updateRunnable)
                handler.postDelayed(updateRunnable, 250)
            } else if (position != currentPosition) {
                pendingUpdate = true
                handler.postDelayed(updateRunnable, 250)
            }

            if (position != currentPosition) {
                val card = pageTypes[position]
                AppLog.log("LocalDating", "userDetails showing ${card::class.java}")
                // onShown is called once for each change, paired with the onHidden call above for
                // the card being left.
                card.onShown()
            } else {
                AppLog.log("LocalDating", "userDetails already showing ${currentPage?.javaClass}")
            }

            // Updated before the superclass call so that currentPage refers to the new card from
            // here on.
            currentPosition = position
            super.setPrimaryItem(container, position, obj)
        }
    }

    /**
     * Moves forward one page, or on index count - 1 calls onWizardFinished. With 9 cards, onNext
     * on item 8 finishes the wizard.
     */
    private class NextPageListener(private val pager: DeactivatedViewPager, private val adapter: WizardAdapter, private val fragment: UserDetailsFragment) : PageListener {
        override fun onNext() {
            if (pager.currentItem < adapter.count - 1) {
                pager.currentItem = pager.currentItem + 1
            } else {
                AppLog.log("LocalDating","last item")
                fragment.onWizardFinished()
            }
        }
    }

    companion object {
        /**
         * This is the request code that onImagePicked filters on.
         */
        const val REQUEST_CODE_PHOTO = 7391
    }
}

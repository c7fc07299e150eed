/*
 * Shows the profile photos as a horizontal pager with one photo per page, and lets the user add,
 * replace, rotate and delete them, checking each with a face count. PhotoAdapter owns the list of
 * PhotoCandidate entries. It reads that list once from userDetails as JSON and writes it back
 * after each change. PhotoViewHolder loads each image through Glide into a PhotoTarget, which then
 * runs FaceCountTask and stores the result in the candidate's valid flag. Picking goes out through
 * photoRequester.onValueChanged and comes back through onImagePick, which appends or replaces an
 * entry.
 */
package fi.jalriria.localdating.pages

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast

import androidx.annotation.Keep
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper

import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

import fi.jalriria.localdating.R

import app.preferences.BaseCard
import app.preferences.PickerCallback
import cards.ImagePickCallback
import app.preferences.findSnapPosition

import app.ui.logEvent
import app.ui.FaceCountTask
import com.bumptech.glide.Glide
import app.ui.saveRotatedBitmap
import app.ui.LogBuffer

import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.UserDetails

import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.ViewTarget
import com.bumptech.glide.request.transition.Transition

/**
 * imageKey is only checked for presence in hasSavedValue and logged; the candidates themselves are
 * stored under the profile_images_candidates key.
 */
class PhotoPage(
    private val userDetails: UserDetails,
    private val imageKey: String,
    val photoRequester: PickerCallback
) : BaseCard(), ImagePickCallback {

    /**
     * Shows one page per stored candidate plus one trailing empty page that opens the picker.
     * Edits made to the list returned by getCandidates are exactly what commitCandidates writes.
     */
    class PhotoAdapter(
        val context: Context,
        private val photoRequester: PickerCallback
    ) :
        RecyclerView.Adapter<PhotoViewHolder>() {

        /**
         * Built on first access. A missing application object or string falls back to an empty
         * JSON array, so the list starts empty rather than null. The parsed collection is copied
         * into a mutable list that all later edits change in place.
         */
        private val lazyCandidates: Lazy<MutableList<PhotoCandidate>> = lazy {
            val json =
                (context.applicationContext as MainApplication?)?.userDetails?.getString("profile_images_candidates")
                    ?: "[]"
            LogBuffer.log("LocalDating", "photoPage json $json")
            MainApplication.gson.fromJson<MutableCollection<PhotoCandidate>>(
                json,
                object : TypeToken<MutableCollection<PhotoCandidate>>() {}.type
            ).toMutableList()
        }

        fun getCandidates(): MutableList<PhotoCandidate> = lazyCandidates.value

        /**
         * Serialises the whole current list and overwrites the stored string. It is called after
         * each add, replace, delete, rotation and validity result, so storage follows the
         * in-memory list.
         */
        fun commitCandidates() {
            val json = MainApplication.gson.toJson(getCandidates())
            LogBuffer.log("LocalDating", "commitImages json $json")
            (context.applicationContext as MainApplication?)?.userDetails?.putString(
                "profile_images_candidates",
                json
            )
        }

        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            LogBuffer.log("LocalDating", "photoPage bindViewHolder $position")
            // getOrNull yields null for the trailing slot, which binds the placeholder.
            holder.bind(getCandidates().getOrNull(position))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
            val holder = PhotoViewHolder(parent, photoRequester)
            // The listener captures this holder, so onDelete removes whatever row the holder is
            // bound to at tap time.
            holder.listener = object : PhotoActionListener {
                override fun onChanged() {
                    commitCandidates()
                }

                override fun onDelete() {
                    // The trailing slot has a position equal to size, so this check makes a delete
                    // there do nothing. notifyDataSetChanged follows because a removal shifts
                    // every later row.
                    if (getCandidates().size > holder.position) {
                        getCandidates().removeAt(holder.position)
                        commitCandidates()
                        notifyDataSetChanged()
                    }
                }

            }
            return holder
        }

        override fun getItemCount(): Int {
            val size = getCandidates().size
            LogBuffer.log("LocalDating", "photoPage images.size $size")
            // One extra item is added for the empty slot: with 2 saved photos the pager has 3
            // pages, and page 2 is the placeholder.
            return size + 1
        }

    }

    /**
     * Stored as JSON with the fields image and valid. valid is null until a face count finishes,
     * true when at least one face was found, and false otherwise.
     */
    @Keep
    data class PhotoCandidate(
        @SerializedName("image") var image: String? = null,
        @SerializedName("valid") var valid: Boolean? = null
    )

    override val layoutRes: Int = R.layout.page_photo

    /**
     * Stays true until onShown has opened the picker once for a page with no valid photo, so the
     * picker is not reopened automatically on later shows.
     */
    private var pendingInitialLoad = true

    /**
     * With a saved value the page saves. Otherwise it waits while any candidate still has valid ==
     * null, and if none does it opens the picker for slot 0. For example, one invalid photo and
     * one still being checked give a count of 1, so only the toast is shown.
     */
    private fun onNextClicked(page: PhotoPage, root: View, button: View) {
        if (page.hasSavedValue()) {
            page.save()
        } else {
            val count = page.getCandidates()?.count {
                it.valid == null
            } ?: 0
            if (count > 0) {
                Toast.makeText(
                    root.context,
                    "Photos are still loading.. Please wait..",
                    Toast.LENGTH_LONG
                ).show()
                return
            }
            // Slot 0 is passed even when photos exist; if that index comes back to onImagePick, it
            // replaces the first candidate.
            page.photoRequester.onValueChanged(0)
        }
    }

    override fun onShown() {
        super.onShown()
        if (pendingInitialLoad) {
            // getCandidates is null before createView has run; this counts as zero and opens the
            // picker.
            val count = getCandidates()?.count {
                it.valid == true
            } ?: 0
            if (count == 0) {
                photoRequester.onValueChanged(0)
                pendingInitialLoad = false
            }
        }
    }

    /**
     * Returns false only for a null file, and true otherwise, even when the list view is not built
     * yet. An index at or past the end of the list appends, so the trailing slot (index == size)
     * adds a photo. A smaller index replaces that entry and clears valid, so the new image is
     * face-checked again.
     */
    override fun onImagePick(index: Int, imageFile: String?): Boolean {
        LogBuffer.log("LocalDating", "photoPage onImagePick $index ${userDetails.getCandidates(imageKey)} $imageFile")
        imageFile ?: return false
        cardView?.findViewById<RecyclerView>(R.id.photo_list)?.let { photoList ->
            photoList.adapter?.let { adapter ->
                if (adapter is PhotoAdapter) {
                    val size = adapter.getCandidates().size
                    if (index >= size) {
                        adapter.getCandidates().add(PhotoCandidate(imageFile))
                    } else {
                        val image = adapter.getCandidates()[index]
                        image.image = imageFile
                        image.valid = null
                    }
                    adapter.commitCandidates()
                }
                // Runs for any adapter type, so the list redraws after the change.
                adapter.notifyDataSetChanged()
            }
        }
        return true
    }

    override fun createView(container: ViewGroup): View? {
        LogBuffer.log("LocalDating", "photoPage instantiatePage")
        val v = super.createView(container)

        cardView?.let { rootView ->
            rootView.findViewById<Button>(R.id.next_button).setOnClickListener { button ->
                onNextClicked(this, rootView, button)
            }
            // The ScrollListenableRecyclerView type is needed for setRecyclerViewScrollListener
            // below.
            val photoList = rootView.findViewById<ScrollListenableRecyclerView>(R.id.photo_list)
            val adapter = PhotoAdapter(container.context, photoRequester)
            photoList.adapter = adapter
            // A horizontal layout together with the PagerSnapHelper makes each photo settle as a
            // full page.
            val layoutManager = LinearLayoutManager(container.context, RecyclerView.HORIZONTAL, false)
            photoList.layoutManager = layoutManager
            val snapHelper = PagerSnapHelper()
            val previousView = rootView.findViewById<ImageView>(R.id.previous_photo)
            previousView.setOnClickListener {
                // The arrows step one page from the position findSnapPosition reports, and stop at
                // the first and last item.
                val position = snapHelper.findSnapPosition(photoList)
                if (position > 0) {
                    photoList.smoothScrollToPosition(position - 1)
                }
            }
            val nextView = rootView.findViewById<ImageView>(R.id.next_photo)
            nextView.setOnClickListener {
                val position = snapHelper.findSnapPosition(photoList)
                // adapter.itemCount includes the trailing empty slot, so the next arrow can reach
                // it.
                if (position < adapter.itemCount - 1) {
                    photoList.smoothScrollToPosition(position + 1)
                }
            }
            photoList.setRecyclerViewScrollListener(ScrollAlphaListener(snapHelper, photoList, previousView, nextView, adapter))
            snapHelper.attachToRecyclerView(photoList)
        }

        return v
    }

    /**
     * Null until createView has built the list.
     */
    private fun getCandidates(): MutableList<PhotoCandidate>? = (cardView?.findViewById<RecyclerView>(R.id.photo_list)?.adapter as PhotoAdapter?)?.getCandidates()

    /**
     * Both conditions must hold: the imageKey entry exists in userDetails, and the list holds at
     * least one candidate with valid == true. Before createView, getCandidates is null, the
     * comparison with true fails, and the result is false.
     */
    override fun hasSavedValue(): Boolean {
        return userDetails.contains(imageKey) && getCandidates()?.count { it.valid == true }?.let { it > 0 } == true
    }

    /**
     * Writes the list only if at least one photo passed the face check. Otherwise nothing is
     * stored and false is returned, which also happens when the list view is absent.
     */
    override fun commit(): Boolean {
        (cardView?.findViewById<RecyclerView>(R.id.photo_list)?.adapter as PhotoAdapter?)?.let {
            val count = it.getCandidates().count { it.valid == true }
            if (count > 0) {
                it.commitCandidates()
                return true
            }
        }
        return false
    }

    /**
     * One target is made per load request. The holder marks the old target cancelled when it
     * starts a new load, so a late result for an earlier image is dropped in onResourceReady.
     */
    class PhotoTarget(val photoViewHolder: PhotoViewHolder, val imageView: ImageView) : ViewTarget<View, Bitmap>(imageView) {
        override fun getSize(cb: SizeReadyCallback) {
            // Asks Glide for a bitmap of the display's full width and height instead of the
            // ImageView's measured size.
            val wm = imageView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            cb.onSizeReady(wm.defaultDisplay.width, wm.defaultDisplay.height)
        }

        override fun onLoadStarted(drawable: Drawable?) {
            super.onLoadStarted(drawable)
        }

        override fun onLoadFailed(drawable: Drawable?) {
            super.onLoadFailed(drawable)
            // A failed load shows the placeholder. showValidity is not called, so the loading
            // group stays as bindImage left it.
            imageView.setImageResource(R.drawable.photo_placeholder)
        }

        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            if (!cancelled && !resource.isRecycled) {
                // The bitmap kept here is the source that the rotate buttons read.
                photoViewHolder.bitmap = resource
                LogBuffer.log("LocalDating", "photoPage loaded bitmap imagePath size ${resource.width} ${resource.height}")
                view.context?.let { it.logEvent("image_picked") }
                imageView.setImageBitmap(resource)
                // Stops any face count still running for this holder's earlier image.
                photoViewHolder.faceTask?.cancel(true)

                // A stored result is shown at once; only a null valid starts a new count.
                photoViewHolder.candidate?.valid?.let {
                    photoViewHolder.showValidity(it)
                } ?: run {
                    // A photo is valid when at least one face is found in it. The count is dropped
                    // when the holder shows another image by then (rebound to another row, or the
                    // image replaced), as it belongs to none of them.
                    val checkedImage = photoViewHolder.candidate?.image
                    val task = FaceCountTask(photoViewHolder.itemView.context.applicationContext) { face ->
                        if (photoViewHolder.candidate?.image == checkedImage) {
                            // Any face count above zero marks the photo valid. listener.onChanged
                            // then writes the list through commitCandidates.
                            val isValidated = face > 0
                            photoViewHolder.candidate?.valid = isValidated
                            photoViewHolder.listener?.onChanged()
                            photoViewHolder.showValidity(isValidated)
                        }
                    }
                    photoViewHolder.faceTask = task
                    LogBuffer.log("LocalDating", "start facefindtask")
                    task.execute(resource)
                }
            } else {
                LogBuffer.log("LocalDating", "photoPage cancelled $cancelled or recycled ${resource.isRecycled}")
            }
        }

        var cancelled = false

    }

    /**
     * Holds the load and check state for each row. target is the load in flight, faceTask the
     * running count, and bitmap the decoded image used for rotation; rotating blocks repeat taps
     * until showValidity runs again.
     */
    class PhotoViewHolder(root: ViewGroup,  val photoRequester: PickerCallback) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(root.context).inflate(R.layout.item_photo, root, false)
        ) {
        var listener: PhotoActionListener? = null
        var candidate: PhotoCandidate? = null
            /**
             * candidate is set only through bind, which the adapter calls with the list's own
             * object, so edits to it change the stored list.
             */
            private set
        var target: PhotoTarget? = null
        var faceTask: FaceCountTask? = null
        var bitmap: Bitmap? = null
        var rotating: Boolean = false

        /**
         * Points the candidate at the rotated file, clears valid, persists the list and reloads,
         * so the rotated image gets its own face count.
         */
        fun applyRotatedImage(rotatedImagePath: String) {
            candidate?.image = rotatedImagePath
            // Reset validity since we rotated the image
            candidate?.valid = null
            listener?.onChanged()

            bindImage()
        }

        // Ignores clicks while a rotation is in progress
        private fun onRotateLeftSkip(view: View) {

        }

        // Ignores clicks while a rotation is in progress
        private fun onRotateRightSkip(view: View) {

        }

        /**
         * Ends the loading state once validity is known. It also clears rotating and reattaches
         * the rotate click handlers, which the rotate methods had swapped for the empty skip
         * handlers. The rotate buttons appear only when a bitmap has been loaded.
         */
        fun showValidity(isValid: Boolean) {
            rotating = false
            val rotateLeftView = itemView.findViewById<ImageButton>(R.id.rotate_left)
            val rotateRightView = itemView.findViewById<ImageButton>(R.id.rotate_right)
            val deleteButton = itemView.findViewById<ImageButton?>(R.id.delete_button)
            val contentGroup = itemView.findViewById<Group>(R.id.content_group)
            val loadingGroup = itemView.findViewById<Group>(R.id.loading_group)
            LogBuffer.log("LocalDating", "$isValid isValid")
            loadingGroup?.visibility = View.GONE
            if (isValid) {
                itemView.context?.let { it.logEvent("valid_image") }
            } else {
                itemView.context?.let { it.logEvent("invalid_image") }
                // The content group is shown only for an invalid photo; a valid one leaves it
                // hidden, as bindImage set it.
                contentGroup?.visibility = View.VISIBLE
            }
            deleteButton?.visibility = View.VISIBLE
            deleteButton?.setOnClickListener { onDeleteClicked(it) }
            if (bitmap != null) {
                rotateLeftView?.let { rotate ->
                    rotate.visibility = View.VISIBLE
                    rotate.setOnClickListener { onRotateLeftClicked(rotate, rotateRightView) }
                }
                rotateRightView?.let { rotate ->
                    rotate.visibility = View.VISIBLE
                    rotate.setOnClickListener { onRotateRightClicked(rotateLeftView, rotate) }
                }
            }
        }

        fun onLoadingChanged(isLoading: Boolean) {
        }

        fun bind(candidate: PhotoCandidate?) {
            this.candidate = candidate
            bindImage()
        }

        /**
         * Hides every control before loading, so a recycled holder shows nothing from its previous
         * row.
         */
        private fun bindImage() {
            val image = itemView.findViewById<ImageView>(R.id.photo)
            image.setOnClickListener { onPickClicked(it) }
            val contentGroup = itemView.findViewById<Group>(R.id.content_group)
            val loadingGroup = itemView.findViewById<Group>(R.id.loading_group)
            val rotateLeftView = itemView.findViewById<ImageButton>(R.id.rotate_left)
            val rotateRightView = itemView.findViewById<ImageButton>(R.id.rotate_right)
            val deleteButton = itemView.findViewById<ImageButton>(R.id.delete_button)
            rotateLeftView.visibility = View.GONE
            rotateRightView.visibility = View.GONE
            deleteButton.visibility = View.GONE
            contentGroup.visibility = View.GONE

            // With no image path (the trailing slot or a candidate without an image), no load
            // starts and the placeholder is shown.
            candidate?.image?.let { imagePath ->
                loadingGroup.visibility = View.VISIBLE
                LogBuffer.log("LocalDating", "photoPage loading image imagePath $imagePath")
                onLoadingChanged(false)
                LogBuffer.log("LocalDating", "photoPage cancelling $position")
                // Marks the previous load cancelled before starting a new one, so its late
                // onResourceReady is ignored.
                target?.cancelled = true
                val target = PhotoTarget(this, image)
                LogBuffer.log("LocalDating", "photoPage loading $imagePath ${target.cancelled}")
                // The stored path is passed through resolvePhotoUrl, and skipMemoryCache(true)
                // keeps Glide from serving this load from its memory cache.
                Glide.with(itemView.context).asBitmap().load((itemView.context.applicationContext as MainApplication).resolvePhotoUrl(imagePath)).skipMemoryCache(true).into(target)
                this.target = target
            } ?: run {
                loadingGroup.visibility = View.GONE
                LogBuffer.log("LocalDating", "photoPage not loading image")
                image.setImageResource(R.drawable.photo_placeholder)
            }
        }

        private fun onRotateRightClicked(rotateLeft: ImageButton?, rotateRight: ImageButton) {
            LogBuffer.log("LocalDating", "rotate right clicked")
            LogBuffer.log(
                "LocalDating",
                "rotating $rotating cancelled ${target?.cancelled} recycled ${bitmap?.isRecycled}"
            )
            val source = bitmap
            // Rotation needs a live bitmap from the current load. It stops when there is no
            // bitmap, a rotation is already running, there is no target or it is cancelled, or the
            // bitmap is recycled.
            if (source == null || rotating || target?.cancelled != false || source.isRecycled) {
                return
            }
            itemView.context?.let { it.logEvent("rotate_right") }
            // Only when photoRequester.isValid() returns true are the buttons swapped to the skip
            // handlers and the bitmap turned by 90 degrees. The string form of the result becomes
            // the new image path.
            if (photoRequester.isValid()) {
                rotateLeft?.setOnClickListener { onRotateRightSkip(it) }
                rotateRight.setOnClickListener { onRotateRightSkip(it) }
                rotating = true
                itemView.context?.let { it.logEvent("rotated_right") }
                applyRotatedImage(saveRotatedBitmap(itemView.context, source, 90f).toString())
            }
        }

        private fun onDeleteClicked(it: View) {
            listener?.onDelete()
        }

        /**
         * Works like onRotateRightClicked, but turns the bitmap by -90 degrees.
         */
        private fun onRotateLeftClicked(rotateLeft: ImageButton, rotateRight: ImageButton?) {
            LogBuffer.log("LocalDating", "rotate left clicked")
            LogBuffer.log(
                "LocalDating",
                "rotating $rotating cancelled ${target?.cancelled} recycled ${bitmap?.isRecycled}"
            )
            val source = bitmap
            if (source == null || rotating || target?.cancelled != false || source.isRecycled) {
                return
            }
            itemView.context?.let { it.logEvent("rotate_left") }
            if (photoRequester.isValid()) {
                // Blocks more rotation taps first
                rotating = true
                rotateLeft.setOnClickListener { onRotateLeftSkip(it) }
                rotateRight?.setOnClickListener { onRotateLeftSkip(it) }
                itemView.context?.let { it.logEvent("rotated_left") }
                applyRotatedImage(saveRotatedBitmap(itemView.context, source, -90f).toString())
            }
        }

        private fun onPickClicked(view: View) {
            LogBuffer.log("LocalDating", "photoPage pick image $candidate")
            // Passes the adapter position to the requester. For the trailing slot that position
            // equals the list size, which onImagePick treats as an append.
            photoRequester.onValueChanged(position)
        }

    }

    /**
     * Set by PhotoAdapter: onChanged persists the list, and onDelete removes the holder's row.
     */
    interface PhotoActionListener {
        fun onChanged()

        fun onDelete()
    }

    override val isSkippable: Boolean = false

}

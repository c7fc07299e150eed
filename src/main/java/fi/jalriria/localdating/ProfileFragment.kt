/*
 * Shows another user's profile from a stored row. newInstance puts the id and the type's name into
 * the arguments. onCreateView returns the inflated layout at once while a background task looks
 * the row up, and bind fills the views through runOnLifecycle. When no row is found, the layout
 * stays unfilled.
 */
package fi.jalriria.localdating

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import util.runInBackground
import util.runOnLifecycle

/**
 * Another user's profile, opened by id from a list such as the likers: name and age, description
 * and photos.
 */
class ProfileFragment : Fragment() {

    /**
     * What the profile screen shows, read from the stored row that [Type] names.
     */
    class ProfileData(
        val name: String,
        val age: Int,
        val description: String?,
        val photoUris: List<String>
    ) {
        /**
         * Where the profile's id comes from, and so which table holds it.
         */
        enum class Type {
            LIKER
        }
    }

    companion object {
        private const val ARG_ID = "id"
        private const val ARG_TYPE = "type"

        fun newInstance(id: String, type: ProfileData.Type): ProfileFragment {
            return ProfileFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_ID, id)
                    putString(ARG_TYPE, type.name)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)
        val arguments = requireArguments()
        // Both arguments are required; newInstance always sets them.
        val id = arguments.getString(ARG_ID)!!
        val type = ProfileData.Type.valueOf(arguments.getString(ARG_TYPE)!!)
        val app = requireContext().applicationContext as MainApplication

        // Taken before the background block, so the block hands bind the owner of this view.
        val owner = viewLifecycleOwner
        runInBackground {
            val profile = when (type) {
                // A null photoUris leaves only the main photo; main "a" with others ["b","a"]
                // gives ["a","b"].
                ProfileData.Type.LIKER -> app.guideDao.findLiker(id)?.let {
                    // The main photo leads, followed by the others.
                    ProfileData(it.name, it.age, it.description, (listOf(it.photoPath) + it.photoUris.orEmpty()).distinct())
                }
            }
            if (profile != null) {
                runOnLifecycle(owner) { bind(view, app, profile) }
            }
        }
        return view
    }

    private fun bind(view: View, app: MainApplication, profile: ProfileData) {
        view.findViewById<TextView>(R.id.profile_name).text =
            getString(R.string.social_name_age, profile.name, profile.age)
        view.findViewById<TextView>(R.id.profile_description).text = profile.description

        val photos = view.findViewById<LinearLayout>(R.id.profile_photos)
        // Clears earlier images so a repeated bind does not stack them.
        photos.removeAllViews()
        val height = resources.getDimensionPixelSize(R.dimen.social_profile_photo_height)
        val gap = resources.getDimensionPixelSize(R.dimen.social_profile_photo_gap)
        for (photoUri in profile.photoUris) {
            val image = ImageView(view.context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                // Each photo fills the width at a fixed height, with the gap as a bottom margin
                // below it.
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height).apply {
                    bottomMargin = gap
                }
            }
            photos.addView(image)
            // Glide ties the load to this fragment and shows the placeholder until the photo
            // arrives.
            Glide.with(this)
                .load(app.resolvePhotoUrl(photoUri))
                .placeholder(R.drawable.placeholder_portrait)
                .into(image)
        }
    }
}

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
import app.preferences.AgePickerCard
import com.bumptech.glide.Glide
import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.MainApplication
import java.util.Calendar

/**
 * The own profile, opened from the toolbar: photo, name and age as stored in UserDetails, and a
 * button that opens the update-details wizard. It follows changes to the stored details.
 */
class ProfileOverviewFragment : Fragment() {

    companion object {
        fun newInstance(): ProfileOverviewFragment {
            return ProfileOverviewFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_profile_overview, container, false)
        val app = requireContext().applicationContext as MainApplication

        app.userDetails.listen(viewLifecycleOwner) { details ->
            view.findViewById<TextView>(R.id.overview_name).text = details.getString("name")
            // The age is read back from the stored birth date the way the age card reads it.
            val ageCard = AgePickerCard(details, "birth_date", childFragmentManager)
            val birthDate = Calendar.getInstance().apply { time = details.getDate("birth_date") }
            view.findViewById<TextView>(R.id.overview_age).text =
                getString(R.string.social_age, ageCard.ageFromBirthDate(birthDate))
            Glide.with(this)
                .load(app.profileImageUrl)
                .placeholder(R.drawable.placeholder_portrait)
                .circleCrop()
                .into(view.findViewById<ImageView>(R.id.overview_photo))
        }

        view.findViewById<Button>(R.id.edit_profile_button).setOnClickListener {
            (activity as MainActivity?)?.showUpdateDetails()
        }
        return view
    }
}

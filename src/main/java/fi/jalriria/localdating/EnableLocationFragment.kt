package fi.jalriria.localdating

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.ui.ViewState

/**
 * The screen shown while location permission is missing. Its button starts MainActivity's
 * permission round, which ends in onPermissionsGranted or onPermissionsMissing on the
 * activity's fragments.
 */
class EnableLocationFragment : Fragment(), ViewState {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_enable_location, container, false).apply {
            findViewById<Button>(R.id.enable_location_button).setOnClickListener {
                val rationale = getString(R.string.main_location_rationale)
                (requireActivity() as MainActivity).requestPermissions(
                    mapOf(
                        Manifest.permission.ACCESS_FINE_LOCATION to rationale,
                        Manifest.permission.ACCESS_COARSE_LOCATION to rationale
                    )
                )
            }
        }

    /**
     * Permission granted: a location query starts, and its loading state moves MainActivity on to
     * the next screen.
     */
    override fun onPermissionsGranted(): Boolean {
        (requireActivity().application as MainApplication).startLocationQuery()
        return true
    }

    /**
     * Permission still missing: the user is told why it is needed and the screen stays.
     */
    override fun onPermissionsMissing(): Boolean {
        Toast.makeText(requireContext(), R.string.main_location_required, Toast.LENGTH_LONG).show()
        return true
    }
}

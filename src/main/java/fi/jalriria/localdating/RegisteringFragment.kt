package fi.jalriria.localdating

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import listeners.HidesRefreshing

/**
 * The screen while the "register" work uploads the photos and the profile. It shows its own
 * spinner, so the activity's refresh spinner stays hidden.
 */
class RegisteringFragment : Fragment(), HidesRefreshing {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_registering, container, false)
}

package fi.jalriria.localdating

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import listeners.HidesRefreshing

/**
 * The screen while the user signs in and LoginWorker logs in. It shows its own spinner, so the
 * activity's refresh spinner stays hidden.
 */
class LoggingInFragment : Fragment(), HidesRefreshing {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_logging_in, container, false)
}

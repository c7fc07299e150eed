/*
 * Shows a single back button and, when it is tapped, asks the hosting MainActivity to go back.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import fi.jalriria.localdating.R
import fi.jalriria.localdating.MainActivity

class BackFragment : Fragment() {
  companion object {
    fun newInstance(): BackFragment = BackFragment()

    /**
     * The host is cast to a nullable MainActivity, so when the fragment has no activity the tap
     * does nothing.
     */
    private fun onBackClicked(fragment: BackFragment, view: View) {
      (fragment.activity as MainActivity?)?.onBackPressed()
    }
  }
  override fun onCreateView(inflater: LayoutInflater,
                            container: ViewGroup?,
                            savedInstanceState: Bundle?): View {
    // The view is inflated with attachToRoot false because the fragment manager adds the returned
    // view to the container itself.
    return LayoutInflater.from(requireContext()).inflate(R.layout.fragment_back_ui, container, false).apply {
      findViewById<Button>(R.id.backButton).setOnClickListener {
        onBackClicked(this@BackFragment, it)
      }
    }
  }
}

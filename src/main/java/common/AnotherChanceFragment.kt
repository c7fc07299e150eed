/*
 * Inflates one layout and wires its single button; the fragment keeps no state of its own, so
 * after a recreation it only re-inflates the view and sets the listener again.
 */
package common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import fi.jalriria.localdating.R

/**
 * The another-chance screen that MainActivity.showAnotherChance shows with confetti on its
 * "ANOTHER_CHANCE" back stack entry; continuing leaves that entry.
 */
class AnotherChanceFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_another_chance, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.another_chance_continue).setOnClickListener {
            // Popping by name with POP_BACK_STACK_INCLUSIVE removes the named entry and everything
            // above it, so the screen closes even when other transactions were stacked on top; if
            // no entry has that name, nothing is popped.
            parentFragmentManager.popBackStack("ANOTHER_CHANCE", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    companion object {
        fun newInstance(): Fragment = AnotherChanceFragment()
    }
}

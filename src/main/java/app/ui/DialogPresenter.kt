package app.ui

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Shows dialogs from DialogFactory. A dialog shown for a fragment lives in that fragment's child
 * fragment manager and goes away with it; one shown for an activity lives in the activity's.
 */
object DialogPresenter {
    fun show(dialog: DialogFragment, fragment: Fragment, requestCode: Int) {
        dialog.show(fragment.childFragmentManager, "dialog_$requestCode")
    }

    fun show(dialog: DialogFragment, activity: FragmentActivity) {
        dialog.show(activity.supportFragmentManager, "dialog")
    }
}

package common

/**
 * A fragment that reacts to the guide overlay. MainActivity calls onGuideUpdated on the topmost
 * fragment after every guide change, when a step is shown or hidden.
 */
interface GuideAwareFragment {
    fun onGuideUpdated()
}

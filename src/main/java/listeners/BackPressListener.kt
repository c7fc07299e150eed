package listeners

/**
 * A fragment that handles the back press itself. MainActivity asks its fragments from the topmost
 * down, and the first one that returns true consumes the press.
 */
interface BackPressListener {
    fun handleBackPress(): Boolean
}

package listeners

/**
 * A fragment that handles the toolbar's up button itself. When no fragment returns true, the up
 * press is handled as a back press.
 */
interface NavigateUpListener {
    fun handleNavigateUp(): Boolean
}

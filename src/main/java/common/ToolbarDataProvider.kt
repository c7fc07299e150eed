package common

/**
 * A fragment that decides how MainActivity's toolbar looks while it is on top, and handles clicks
 * on the toolbar's title and logo itself instead of opening the profile overview.
 */
interface ToolbarDataProvider {
    /**
     * Null gives the default toolbar: the app title, visible, no back button, with the banner.
     */
    val toolbarDetails: ToolbarDetails?

    fun onToolbarClicked()
}

/**
 * A null title shows the app title and a null avatarUri shows the own profile image.
 */
data class ToolbarDetails(
    val showBackButton: Boolean,
    val title: String?,
    val toolbarVisible: Boolean,
    val avatarUri: String?,
    val showBanner: Boolean
)

package app.ui

/**
 * What a buy wall tells the activity hosting it.
 */
interface BuyWallContract {
    /**
     * How the host's toolbar looks while the buy wall shows.
     */
    fun getToolbarDetails(): ToolbarConfig

    /**
     * The toolbar's [title] and optional [subtitle], and whether the host opens a navigation
     * drawer or shows a back button for it.
     */
    data class ToolbarConfig(
        val title: String,
        val subtitle: String?,
        val shouldCreateDrawer: Boolean,
        val shouldCreateBackButton: Boolean
    )
}

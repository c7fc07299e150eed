package app.ui

/**
 * The toolbar badge's counts: [matchCount] matches whose conversation was never opened and
 * [chatCount] conversations with received messages not yet seen.
 */
data class UnseenCounts(
    val matchCount: Int,
    val chatCount: Int
)

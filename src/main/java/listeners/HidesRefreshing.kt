package listeners

/**
 * Marks a fragment that shows its own progress. While such a fragment is visible, MainActivity
 * keeps its pull-to-refresh spinner hidden even with work pending.
 */
interface HidesRefreshing

package util

// Touched on the main thread only.
private val readyBlocks = mutableListOf<() -> Unit>()
private var billingReady = false

/**
 * Runs [block] on the main thread once the billing connection is ready: at once when it already
 * is, otherwise when it next becomes ready. Each block runs once.
 */
fun whenReady(block: () -> Unit) {
    runOnUiThread {
        if (billingReady) block() else readyBlocks.add(block)
    }
}

/**
 * Called by the billing connection when it becomes ready, and when a new connection starts or the
 * connection is lost. Becoming ready runs the blocks waiting in [whenReady]; a new connection
 * drops the blocks still waiting for an earlier one.
 */
fun onBillingReady(ready: Boolean) {
    runOnUiThread {
        billingReady = ready
        val blocks = readyBlocks.toList()
        readyBlocks.clear()
        if (ready) blocks.forEach { it() }
    }
}

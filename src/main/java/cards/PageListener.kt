package cards

/**
 * Told by a wizard card when its answer is done and the wizard should go on.
 */
interface PageListener {
    fun onNext()
}

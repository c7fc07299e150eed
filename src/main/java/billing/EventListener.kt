package billing

/** Receives the events of a [fi.jalriria.iap.QueueEventListeners]. */
interface EventListener<T> {
    fun onEvent(t: T)
}

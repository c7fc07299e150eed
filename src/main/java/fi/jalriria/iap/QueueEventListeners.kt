package fi.jalriria.iap

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import billing.EventListener

/**
 * An event stream whose events are delivered on the main thread to every active listener. Events
 * published while no listener is active wait in a queue and go to the next listener that becomes
 * active, so a result published before its screen observes it is not lost. Null is a valid event.
 */
class QueueEventListeners<T> {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<EventListener<T>>()
    private val active = mutableSetOf<EventListener<T>>()
    private val queue = ArrayDeque<T?>()

    /** Publishes from any thread. */
    fun publish(event: T?) = runOnMain { deliver(event) }

    /** Adds a listener that stays active until removed. */
    fun addListener(listener: EventListener<T>) {
        runOnMain {
            listeners.add(listener)
            activate(listener)
        }
    }

    fun removeListener(listener: EventListener<T>) {
        runOnMain {
            listeners.remove(listener)
            active.remove(listener)
        }
    }

    /** Adds a listener that is active while [owner] is started and removed when it is destroyed. */
    fun observe(owner: LifecycleOwner, listener: (T) -> Unit) {
        val eventListener = object : EventListener<T> {
            override fun onEvent(t: T) = listener(t)
        }
        runOnMain {
            listeners.add(eventListener)
            owner.lifecycle.addObserver(LifecycleEventObserver { source, _ ->
                val state = source.lifecycle.currentState
                when {
                    state == Lifecycle.State.DESTROYED -> removeListener(eventListener)
                    state.isAtLeast(Lifecycle.State.STARTED) -> activate(eventListener)
                    else -> active.remove(eventListener)
                }
            })
        }
    }

    private fun activate(listener: EventListener<T>) {
        if (!active.add(listener)) return
        while (queue.isNotEmpty() && listener in active) {
            @Suppress("UNCHECKED_CAST")
            listener.onEvent(queue.removeFirst() as T)
        }
    }

    private fun deliver(event: T?) {
        val receivers = active.toList()
        if (receivers.isEmpty()) {
            queue.addLast(event)
            return
        }
        @Suppress("UNCHECKED_CAST")
        receivers.forEach { it.onEvent(event as T) }
    }

    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}

package app.ui

import android.util.Log
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * The app's log. Every line goes to Logcat and the most recent ones are kept in memory, so that
 * RegisterWorker can send them along with a registration.
 */
object LogBuffer {
    private const val MAX_LINES = 500
    private val lines = ArrayDeque<String>()
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    /** The buffer itself, for callers that keep a reference to the log. */
    val writer: LogBuffer get() = this

    /** A snapshot of the kept lines, oldest first. */
    val logs: List<String>
        get() = synchronized(lines) { lines.toList() }

    fun log(tag: String, message: String) {
        Log.d(tag, message)
        keep("D", tag, message)
    }

    fun logError(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
        keep("E", tag, if (throwable == null) message else "$message: $throwable")
    }

    fun logException(throwable: Throwable) {
        logError("LocalDating", throwable.message ?: throwable.javaClass.name, throwable)
    }

    private fun keep(level: String, tag: String, message: String) {
        synchronized(lines) {
            lines.addLast("${timeFormat.format(Date())} $level/$tag: $message")
            while (lines.size > MAX_LINES) lines.removeFirst()
        }
    }
}

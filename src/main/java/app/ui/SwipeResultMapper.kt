package app.ui

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats when a swipe (a like, a message) happened, for the history rows.
 */
object SwipeResultMapper {

    /**
     * The clock time for a [timestamp] of today, in the device's 12- or 24-hour setting, and the
     * day and month for an earlier one, both in [locale].
     */
    fun formatTime(locale: Locale, context: Context, timestamp: Date): CharSequence {
        val skeleton = when {
            !DateUtils.isToday(timestamp.time) -> "MMMd"
            DateFormat.is24HourFormat(context) -> "Hm"
            else -> "hma"
        }
        return SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, skeleton), locale).format(timestamp)
    }
}

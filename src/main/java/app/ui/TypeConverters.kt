/*
 * Room type converters that turn a Date into epoch milliseconds and back, and a string list into
 * Gson JSON and back. A null input always gives a null output.
 */
package app.ui

import androidx.room.TypeConverter
import com.google.gson.reflect.TypeToken
import fi.jalriria.localdating.MainApplication
import java.util.Date

class TypeConverters {
  @TypeConverter
  fun dateToMillis(date: Date?): Long? =
      date?.time

  @TypeConverter
  fun millisToDate(millis: Long?): Date? =
      millis?.let(::Date)

  @TypeConverter
  fun toJson(list: List<String>?): String? =
      list?.let { MainApplication.gson.toJson(it) }

  @TypeConverter
  fun fromJson(json: String?): List<String>? =
      json?.let {
        // The anonymous TypeToken keeps the List<String> element type, which type erasure would
        // otherwise drop.
        MainApplication.gson.fromJson<List<String>>(it,
            object : TypeToken<List<String>>() {}.type)
      }
}

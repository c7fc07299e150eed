package app.ui

import com.google.gson.reflect.TypeToken
import fi.jalriria.localdating.MainApplication
import java.util.Date

class TypeConverters {
  /**
   * Null maps to null in every converter, in both directions.
   */
  fun dateToMillis(date: Date?): Long? =
      date?.time

  fun millisToDate(millis: Long?): Date? =
      millis?.let(::Date)

  fun toJson(list: List<String>?): String? =
      list?.let { MainApplication.utils.gson.toJson(it) }

  fun fromJson(json: String?): List<String>? =
      json?.let {
        // The anonymous TypeToken subclass keeps the List<String> element type that erasure would
        // otherwise drop.
        MainApplication.utils.gson.fromJson<List<String>>(it,
            object : TypeToken<List<String>>() {}.type)
      }
}

package fi.jalriria.localdating

import androidx.room.Database
import androidx.room.RoomDatabase
import app.ui.Item
import app.ui.Liker
import app.ui.Match
import app.ui.Message
import app.ui.Offer

/**
 * The app's Room database (dating.db). Version 3, reached from version 1 by Migration1To3. Dates
 * and photo lists are stored through app.ui.TypeConverters.
 */
@Database(
    entities = [Offer::class, Match::class, Message::class, Liker::class, Item::class],
    version = 3,
    exportSchema = false
)
@androidx.room.TypeConverters(app.ui.TypeConverters::class)
abstract class DatingDatabase : RoomDatabase() {
    abstract fun getGuideDao(): GuideDao
}

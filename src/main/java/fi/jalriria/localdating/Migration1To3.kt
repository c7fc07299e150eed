/*
 * Room migration from schema version 1 straight to 3. It adds a nullable photos URI column and a
 * description column to each of the match, offer and liker tables.
 */
package fi.jalriria.localdating

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration1To3 : Migration(1, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Existing rows get null in each new column.
        database.execSQL("ALTER TABLE match ADD COLUMN match_photos_uri TEXT DEFAULT null")
        database.execSQL("ALTER TABLE match ADD COLUMN match_description TEXT DEFAULT null")
        database.execSQL("ALTER TABLE offer ADD COLUMN offer_photos_uri TEXT DEFAULT null")
        database.execSQL("ALTER TABLE offer ADD COLUMN offer_description TEXT DEFAULT null")
        database.execSQL("ALTER TABLE liker ADD COLUMN liker_photos_uri TEXT DEFAULT null")
        database.execSQL("ALTER TABLE liker ADD COLUMN liker_description TEXT DEFAULT null")
    }
}

/*
 * Builds the single Room database file ressort.db, which holds the RessortEntity table at schema
 * version 5, and shares it through the companion object. Queries may run on the main thread
 * because allowMainThreadQueries is set.
 */
package pridano.interred.de.datalibrary.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [RessortEntity::class], version = 5, exportSchema = false)
abstract class RessortEntityDatabase : RoomDatabase() {

        companion object {
                @Volatile
                private var instance: RessortEntityDatabase? = null

                fun getInstance(context: Context): RessortEntityDatabase? {
                        if (instance == null) {
                                // The second null check inside the lock means that concurrent
                                // first callers build only one database.
                                synchronized(RessortEntityDatabase::class) {
                                        if (instance == null) instance = Room.databaseBuilder(context, RessortEntityDatabase::class.java, "ressort.db")
                                                .allowMainThreadQueries()
                                                .build()
                                }
                        }
                        return instance
                }

                /**
                 * Only clears the cached reference, so the next getInstance call builds a new
                 * database object.
                 */
                fun destroyInstance() {
                        instance = null
                }
        }


        abstract fun ressortEntityDao(): RessortEntityDao?
}

package elnevo.interred.de.apppublishing.utils.database.regions

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The regions loaded from the regions JSON and their permissions, in regions.db. The schema is
 * kept in DatabaseRegions_Impl.
 */
abstract class DatabaseRegions : RoomDatabase() {

    abstract fun regionsDao(): DaoRegions

    companion object {
        @Volatile
        private var instance: DatabaseRegions? = null

        /**
         * Returns the shared instance, building it on the first call.
         */
        fun getInstance(context: Context): DatabaseRegions? {
            if (instance == null) {
                synchronized(DatabaseRegions::class) {
                    if (instance == null) {
                        // Main-thread queries are allowed, as list items look up their region while
                        // binding.
                        instance = Room.databaseBuilder(context, DatabaseRegions::class.java, "regions.db")
                            .allowMainThreadQueries()
                            .build()
                    }
                }
            }
            return instance
        }

        /**
         * Only drops the cached reference. The next getInstance call builds a new instance.
         */
        fun destroyInstance() {
            instance = null
        }
    }
}

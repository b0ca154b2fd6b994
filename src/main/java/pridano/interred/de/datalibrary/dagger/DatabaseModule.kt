/*
 * Supplies two Room databases to the component, each built from the constructor's Application and
 * kept in its own file, data.db and regions.db.
 */
package pridano.interred.de.datalibrary.dagger

import android.app.Application
import androidx.room.Room
import elnevo.interred.de.apppublishing.utils.database.regions.DatabaseRegions
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard
import dagger.Module
import dagger.Provides
import javax.inject.Inject
import javax.inject.Singleton

@Module
class DatabaseModule @Inject constructor(

    private val application: Application
) {

    @Provides
    @Singleton
    fun provideRoomDatabase(): DatabaseStandard = Room.databaseBuilder(application,
        DatabaseStandard::class.java, "data.db")
        .build()

    @Provides
    @Singleton
    fun provideRegionsDatabase(): DatabaseRegions = Room.databaseBuilder(application,
        DatabaseRegions::class.java, "regions.db")
        .build()
}

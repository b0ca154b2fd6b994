/*
 * Declares storage for the push-screen texts. It has an insert that replaces a conflicting row and
 * a blocking read of at most one row, which gives null when the table is empty.
 */
package pridano.interred.de.datalibrary.database.standard.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import pridano.interred.de.datalibrary.database.standard.entity.EntityPushScreen

@Dao
interface DaoPushScreenTable {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEntityPushScreen(pushScreen: EntityPushScreen)

    @Query("SELECT * FROM push_screen LIMIT 1")
    fun getOneEntityPushScreen(): EntityPushScreen?
}

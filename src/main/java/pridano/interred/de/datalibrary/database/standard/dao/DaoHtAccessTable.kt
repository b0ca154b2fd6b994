/*
 * Declares the Room access to ht_access_table: storing one entry, replacing a conflicting row, and
 * looking up at most one entry by its exact base url.
 */
package pridano.interred.de.datalibrary.database.standard.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import pridano.interred.de.datalibrary.database.standard.entity.EntityHtAccess

@Dao
interface DaoHtAccessTable {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertHtAccess(htAccess: EntityHtAccess)

    /**
     * baseUrl is compared exactly, as scheme and host such as "https://host".
     */
    @Query("SELECT * FROM ht_access_table WHERE base_url = :baseUrl LIMIT 1")
    fun getHtAccessByBaseUrl(baseUrl: String?): EntityHtAccess?
}

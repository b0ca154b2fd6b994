/*
 * Maps feature keys to rows in the urls table, and inserts replace rows with clashing keys.
 */
package pridano.interred.de.datalibrary.database.standard.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import pridano.interred.de.datalibrary.database.standard.entity.EntityUrl

@Dao
interface DaoUrlTable {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEntityUrl(entitiesList: List<EntityUrl>)

    /**
     * Picks the active row for the key with the lowest endpoint, and only the url column is
     * selected.
     */
    @Query("SELECT url FROM urls WHERE feature = :key AND is_active = 1 ORDER BY endpoint ASC LIMIT 1")
    fun getUrlWithKey(key: String): EntityUrl

    @Query("SELECT * FROM urls")
    fun getAllEntitiesUrl(): List<EntityUrl>

    /**
     * Unlike getUrlWithKey, this does not filter on is_active, and it returns every match sorted
     * by endpoint.
     */
    @Query("SELECT url FROM urls WHERE feature IN (:keys) ORDER BY endpoint ASC")
    fun getMultipleEntityUrlWithKeys(keys: Array<String>): List<EntityUrl>
}

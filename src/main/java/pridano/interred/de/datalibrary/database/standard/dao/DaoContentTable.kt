/*
 * Room access to content_table: a bulk insert that replaces rows with clashing keys, a lookup of
 * one row by request_url, and a read of the full table.
 */
package pridano.interred.de.datalibrary.database.standard.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import pridano.interred.de.datalibrary.database.standard.entity.EntityContent

@Dao
interface DaoContentTable {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEntityContent(entitiesList: List<EntityContent>)

    /**
     * LIMIT 1 returns a single row even when several rows share the request URL.
     */
    @Query("SELECT * FROM content_table WHERE request_url = :requestUrl LIMIT 1")
    fun getOneEntityContentWithRequestUrl(requestUrl: String): EntityContent

    @Query("SELECT * FROM content_table")
    fun getAllEntitiesContent(): List<EntityContent>
}

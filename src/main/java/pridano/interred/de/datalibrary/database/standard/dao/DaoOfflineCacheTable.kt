/*
 * Room access to the cached_media table, which is looked up by offline_cached_url_identifier and
 * aged by caching_timestamp. Callers insert or replace entries, read them one at a time or all at
 * once, and prune them by age with a cutoff value.
 */
package pridano.interred.de.datalibrary.database.standard.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import pridano.interred.de.datalibrary.database.standard.entity.EntityOfflineCache

@Dao
interface DaoOfflineCacheTable {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEntitiesOfflineCache(vararg entities: EntityOfflineCache?)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateOneEntityOfflineCache(entity: EntityOfflineCache?)

    @Query("SELECT * FROM cached_media")
    fun getAllEntityOfflineCache(): List<EntityOfflineCache?>?

    @Query("SELECT * FROM cached_media WHERE offline_cached_url_identifier = :offlineUrl")
    fun getOneEntityOfflineCache(offlineUrl: String): EntityOfflineCache

    /**
     * The comparison is strict, so a row stamped exactly at dateLong is not returned; the delete
     * below uses the same condition and so covers these same rows.
     */
    @Query("SELECT * FROM cached_media WHERE caching_timestamp < :dateLong")
    fun getAllEntitiesOfflineCacheOlderThan(dateLong: Long): List<EntityOfflineCache>

    /**
     * A list overload of the vararg insert above; both replace rows whose keys clash.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEntitiesOfflineCache(entities: List<EntityOfflineCache>)

    /**
     * Returns the number of rows deleted.
     */
    @Query("DELETE FROM cached_media WHERE caching_timestamp < :dateLong")
    fun deleteAllEntitiesOfflineCacheOlderThan(dateLong: Long): Int

    @Query("SELECT * FROM cached_media LIMIT 1")
    fun initialiseDatabase(): EntityOfflineCache
}

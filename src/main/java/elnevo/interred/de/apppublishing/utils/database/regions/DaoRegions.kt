/*
 * Room queries and inserts for regions and the permissions of each region. Reads return either one
 * row or a LiveData list that follows the regions table.
 */
package elnevo.interred.de.apppublishing.utils.database.regions

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DaoRegions {

    /**
     * The LiveData re-runs the query when the regions table changes.
     */
    @Query("SELECT * FROM regions")
    fun getAllEntityRegionsLiveData(): LiveData<List<EntityRegionsComplex>>

    /**
     * Null when no region has this id.
     */
    @Query("SELECT * FROM regions WHERE region_id = :regionId LIMIT 1")
    fun getOneEntityRegion(regionId: String): EntityRegionsComplex?

    /**
     * The permissions of the regions go with them.
     */
    @Query("DELETE FROM regions")
    fun deleteAllEntityRegions()

    /**
     * A row that conflicts with a stored one replaces it instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEntitiesRegions(regions: List<EntityRegionsComplex>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEntitiesPermissions(permissions: List<EntityPermissionsForRegionsComplex>)
}

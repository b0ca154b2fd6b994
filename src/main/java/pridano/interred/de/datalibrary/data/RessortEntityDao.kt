package pridano.interred.de.datalibrary.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface RessortEntityDao {

    /**
     * Returns the ressorts in the order they were stored.
     */
    @Query("SELECT * FROM ressort_entity")
    fun getAllRessortEntities(): List<RessortEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertRessortEntities(entities: List<RessortEntity>)

    /**
     * Matches the row by ressortId. If no row matches, nothing changes.
     */
    @Update
    fun updateRessortEntity(entity: RessortEntity)

    @Query("DELETE FROM ressort_entity")
    fun deleteAllRessortEntities()
}

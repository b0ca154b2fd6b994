/*
 * Exposes the permissions table as observable LiveData and replaces clashing rows on insert.
 */
package pridano.interred.de.datalibrary.database.standard.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import pridano.interred.de.datalibrary.database.standard.entity.EntityPermission

@Dao
interface DaoPermissions {

    /**
     * Because of LIMIT 1, each emitted list holds at most one permission, and Room emits again
     * whenever the table changes.
     */
    @Query("SELECT * FROM permissions LIMIT 1")
    fun getPermissions(): LiveData<List<EntityPermission>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(permission: List<EntityPermission>)

}

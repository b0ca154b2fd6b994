package pridano.interred.de.datalibrary.database.standard.dao

import androidx.room.Dao
import androidx.room.Query
import pridano.interred.de.datalibrary.database.standard.entity.EntityKillScreen

@Dao
interface DaoKillScreenTable {

    /**
     * Returns every kill-screen row. An empty table gives an empty list.
     */
    @Query("SELECT * FROM killscreen")
    fun getKillScreenEntity(): List<EntityKillScreen>
}

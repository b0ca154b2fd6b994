/*
 * Reads every row of the killscreen table through a property getter that Room generates.
 */
package pridano.interred.de.datalibrary.database.standard.dao

import androidx.room.Dao
import androidx.room.Query
import pridano.interred.de.datalibrary.database.standard.entity.EntityKillScreen

@Dao
interface DaoKillScreenTable {

    @get:Query("SELECT * FROM killscreen")
    val killScreenEntity: List<EntityKillScreen>
}

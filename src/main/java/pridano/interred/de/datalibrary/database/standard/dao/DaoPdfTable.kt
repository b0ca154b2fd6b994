/*
 * Declares one Room write for pdf_data: a whole list is stored, replacing rows that conflict.
 */
package pridano.interred.de.datalibrary.database.standard.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import pridano.interred.de.datalibrary.database.standard.entity.EntityPdf

@Dao
interface DaoPdfTable {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEntityPdf(entitiesList: List<EntityPdf>)
}

/*
 * Declares the two Room reads of the gdpr_info table: every stored row as a list, or just the
 * first row.
 */
package pridano.interred.de.datalibrary.database.standard.dao;

import androidx.room.Dao;
import androidx.room.Query;

import pridano.interred.de.datalibrary.database.standard.entity.EntityGDPR;

import java.util.List;

@Dao
public interface DaoGdprTable {

    @Query("SELECT * FROM gdpr_info")
    List<EntityGDPR> getAllEntitiesGDPR();

    /**
     * Null when no entry is stored.
     */
    @Query("SELECT * FROM gdpr_info LIMIT 1")
    EntityGDPR getOneEntityGDPR();
}

/*
 * Declares one blocking query that returns every SUPPORTED_SERVERS row as a list.
 */
package pridano.interred.de.datalibrary.database.standard.dao;

import androidx.room.Dao;
import androidx.room.Query;

import pridano.interred.de.datalibrary.database.standard.entity.EntitySupportedServers;

import java.util.List;

@Dao
public interface DaoSupportedServersTable {

    @Query("SELECT * FROM SUPPORTED_SERVERS")
    List<EntitySupportedServers> getAllSupportedServers();
}

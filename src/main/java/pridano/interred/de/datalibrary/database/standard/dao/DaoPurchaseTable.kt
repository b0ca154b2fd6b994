/*
 * Declares two read-only queries, one over PURCHASES and one over ACCESS_GROUPS. Each returns
 * LiveData, so results arrive asynchronously and are refreshed when its table changes.
 */
package pridano.interred.de.datalibrary.database.standard.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import pridano.interred.de.datalibrary.database.standard.entity.EntityAccessGroups
import pridano.interred.de.datalibrary.database.standard.entity.EntityPurchase

@Dao
interface DaoPurchaseTable {

    @Query("SELECT * FROM PURCHASES")
    fun getAllPurchases(): LiveData<List<EntityPurchase>>

    @Query("SELECT * FROM ACCESS_GROUPS")
    fun getAllAccessGroups(): LiveData<List<EntityAccessGroups>>
}

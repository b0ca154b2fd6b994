/*
 * Observes the user table as LiveData holding at most one row, and writes a user, replacing any
 * row with the same primary key.
 */
package pridano.interred.de.datalibrary.database.standard.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import pridano.interred.de.datalibrary.database.standard.entity.EntityUser

@Dao
interface DaoUser {

    @Query("SELECT * FROM user LIMIT 1")
    fun getUser(): LiveData<EntityUser>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertUser(user: EntityUser)

}

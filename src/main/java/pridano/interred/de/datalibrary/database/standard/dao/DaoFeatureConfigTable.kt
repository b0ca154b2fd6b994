package pridano.interred.de.datalibrary.database.standard.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import pridano.interred.de.datalibrary.database.standard.RelationFeatureWithConfig
import pridano.interred.de.datalibrary.database.standard.entity.EntityFeatureConfig

@Dao
interface DaoFeatureConfigTable {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertFeatureConfigs(featureConfig: EntityFeatureConfig)

    /**
     * The feature with all its config rows, or null when no feature has this label.
     */
    @Transaction
    @Query("SELECT * FROM feature WHERE label = :label LIMIT 1")
    fun getFeatureWithConfigWithLabel(label: String): RelationFeatureWithConfig?
}

package pridano.interred.de.datalibrary.database.standard.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import pridano.interred.de.datalibrary.database.standard.entity.EntityFeature

@Dao
interface DaoFeatureTable {

    /**
     * The foreign key of feature_config cascades, so this removes every feature config too.
     */
    @Query("DELETE FROM feature")
    fun deleteAllEntityFeature()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertFeatures(feature: EntityFeature)

    @Query("SELECT * FROM feature WHERE label = :label LIMIT 1")
    fun getFeatureWithLabel(label: String): EntityFeature?

    /**
     * Null when no feature has this label.
     */
    @Query("SELECT enabled FROM feature WHERE label = :label LIMIT 1")
    fun getIsFeatureWithLabelEnabled(label: String): Boolean?
}

/*
 * Room entity holding configuration values as key-value strings, each tagged with the label of the
 * feature it belongs to.
 */
package pridano.interred.de.datalibrary.database.standard.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "feature_configs",
        indices = [
            Index(value = ["key", "value", "feature_label"],
                  unique = true)
        ])
/**
 * Because key is the primary key, a key can appear in only one row and so belong to only one
 * feature.
 */
data class EntityFeatureConfig(
    @PrimaryKey
    @ColumnInfo(name = "key")
    var key: String,
    @ColumnInfo(name = "value")
    var value: String,
    @ColumnInfo(name = "feature_label")
    var featureLabel: String
)

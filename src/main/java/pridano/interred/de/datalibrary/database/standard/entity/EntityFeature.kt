/*
 * Room entity with one row per feature label and its on/off state, which Room stores as 0 or 1.
 */
package pridano.interred.de.datalibrary.database.standard.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "features")
data class EntityFeature(
    @PrimaryKey
    @ColumnInfo(name = "label")
    var label: String,
    @ColumnInfo(name = "enabled")
    var enabled: Boolean = false
)

package pridano.interred.de.datalibrary.database.standard.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "additional_data_sources",
    indices = [
        Index(
            value = ["id", "key"],
            unique = true
        )
    ]
)
/**
 * Both key and value are non-null, so every insert must supply both strings.
 */
data class EntityAdditionalDataSources(
    @ColumnInfo(name ="id")
    @PrimaryKey(autoGenerate = true)
    var id: Int?,

    @ColumnInfo(name ="key")
    var key: String,

    @ColumnInfo(name = "value")
    var value: String,
)

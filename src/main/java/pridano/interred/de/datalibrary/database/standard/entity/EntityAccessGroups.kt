package pridano.interred.de.datalibrary.database.standard.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "access_groups",
        indices = [
            Index(
                value = ["id", "access_group_id"],
                unique = true
            )
        ]
)
/**
 * Passing null as id on insert lets SQLite assign the next row id, which Room treats as unset.
 */
data class EntityAccessGroups(
    @ColumnInfo(name = "id")
    @PrimaryKey(autoGenerate = true)
    var id: Int?,

    @ColumnInfo(name = "access_group_id")
    var accessGroupId: String,

    @ColumnInfo(name = "name")
    var name: String,

    @ColumnInfo(name = "description")
    var description: String?,

    @ColumnInfo(name = "visible")
    var visible: Int,

    @ColumnInfo(name = "deactivated")
    var deactivated: Int,
)

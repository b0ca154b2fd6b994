/*
 * Room entity linking an access group id to a region id, one row per pair; no foreign key is
 * declared, so Room checks neither id.
 */
package pridano.interred.de.datalibrary.database.standard.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "access_group_region_id_mappings")
data class EntityAccessGroupRegionIdMapping(
    @ColumnInfo(name = "id")
    @PrimaryKey(autoGenerate = true)
    var id: Int?,

    @ColumnInfo(name = "access_group_id")
    var accessGroupId: Int,

    @ColumnInfo(name = "region_id")
    var regionId: Int,
)

/*
 * Describes one row of the ressort_entity table, with a string ressortId as primary key, a display
 * label and an active flag.
 */
package pridano.interred.de.datalibrary.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ressort_entity")
data class RessortEntity(
        @PrimaryKey @ColumnInfo(name = "ressortId") var ressortId: String = "",
        @ColumnInfo(name = "label") var label: String,
        @ColumnInfo(name = "active") var active: Boolean)

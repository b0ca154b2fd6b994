/*
 * Room entity holding the texts of a GDPR notice: headline, main text, box text and button text,
 * all nullable, plus a required date.
 */
package pridano.interred.de.datalibrary.database.standard.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "gdpr",
    indices = [
        Index(value = ["id"],
            unique = true)
    ])
/**
 * The date is kept as a plain String, so, unlike the Date in EntityContent, it needs no type
 * converter.
 */
data class EntityGDPR(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Int?,
    @ColumnInfo(name = "headline")
    var headline: String?,
    @ColumnInfo(name = "maintext")
    var maintext: String?,
    @ColumnInfo(name = "boxtext")
    var boxtext: String?,
    @ColumnInfo(name = "buttontext")
    var buttontext: String?,
    @ColumnInfo(name = "date")
    var date: String
)

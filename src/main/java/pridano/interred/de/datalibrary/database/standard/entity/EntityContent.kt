/*
 * Room entity caching a JSON body under the URL it was requested from, stamped with a date.
 */
package pridano.interred.de.datalibrary.database.standard.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "content_table",
        indices = [
            Index(
                value = ["id", "request_url"],
                unique = true
            )
        ]
)
data class
/**
 * Room stores the Date column only through a type converter registered on the database; the
 * default stamps the time the object is built, not the time of insert.
 */
EntityContent(
    @ColumnInfo(name = "id")
    @PrimaryKey(autoGenerate = true)
    var id: Int?,

    @ColumnInfo(name = "request_url")
    var requestUrl: String,

    @ColumnInfo(name = "json")
    var json: String,

    @ColumnInfo(name = "date")
    var date: Date? = Date()
)

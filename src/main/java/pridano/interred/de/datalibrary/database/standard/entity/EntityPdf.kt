/*
 * Data class for one stored PDF record; only id and date accept null.
 */
package pridano.interred.de.datalibrary.database.standard.entity

import java.util.Date

data class EntityPdf(
    var id: Int?,
    var filePath: String,
    var pdfDate: String,
    var pdfRegion: String,
    var pdfHeadline: String,
    var pdfOverline: String,
    var pdfUrl: String,
    var pdfThumbnail: String,
    var date: Date? = Date(),
)

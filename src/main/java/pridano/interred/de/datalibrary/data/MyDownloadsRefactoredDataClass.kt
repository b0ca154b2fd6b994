/*
 * Describes one download entry; every field is nullable, so readers must handle missing values.
 */
package pridano.interred.de.datalibrary.data

import java.util.Date

data class MyDownloadsRefactoredDataClass(

    val onlineUrl: String?,
    val offlineUrl: String?,
    val imageUrl: String?,
    val date: Date?,
    val region: String?,
    val title: String?,
    val subtitle: String?
)

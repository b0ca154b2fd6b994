/*
 * Data class holding one offline-cached item's metadata, with every field nullable.
 */
package pridano.interred.de.datalibrary.database.standard.entity

import java.util.Date

data class EntityOfflineCache(
    var id: Int?,
    var onlineUrl: String?,
    var offlineUrl: String?,
    var imageUrl: String?,
    var title: String?,
    var subtitle: String?,
    var releaseDate: Date?,
    var region: String?,
    var localPath: String?,
    var downloadDate: Date? = Date(),
)

package pridano.interred.de.datalibrary.database.standard.entity

/**
 * Credentials for one scheme and host, such as "https://host". A null id lets SQLite assign one.
 */
data class EntityHtAccess(
        var id: Int?,
        var baseUrl: String,
        var username: String,
        var password: String)

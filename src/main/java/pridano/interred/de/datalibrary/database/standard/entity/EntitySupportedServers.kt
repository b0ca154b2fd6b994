package pridano.interred.de.datalibrary.database.standard.entity

/**
 * A known image server and its salt, which may be null.
 */
data class EntitySupportedServers(
        var id: Int?,
        var serveradress: String,
        var salt: String?)

/*
 * Data class pairing a permission key and source with an optional expiration string.
 */
package pridano.interred.de.datalibrary.database.standard.entity

data class  EntityPermission(
    var id: Int,
    var permission_key: String,
    var permission_source: String,
    var expiration: String?
)

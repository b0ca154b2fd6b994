/*
 * Mutable key/value record with a nullable id; as a data class it compares by value.
 */
package pridano.interred.de.datalibrary.database.standard.entity

data class EntityUrl(
        var id: Int?,
        var key: String,
        var value: String)

/*
 * Mutable user record; as a plain class it compares by reference, unlike EntityUrl.
 */
package pridano.interred.de.datalibrary.database.standard.entity

class EntityUser(var id: Int,
                 var username: String,
                 var hash_id: String,
                 var firstname: String,
                 var lastname: String)

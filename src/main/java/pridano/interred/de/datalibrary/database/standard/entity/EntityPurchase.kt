package pridano.interred.de.datalibrary.database.standard.entity

/**
 * id is the row id; purchaseId is the product id.
 */
data class EntityPurchase(
        var id: Int?,
        var purchaseId: String,
        var name: String,
        var duration: Int?,
        var description: String?,
        var visible: Int?,
        var deactivated: Int?)

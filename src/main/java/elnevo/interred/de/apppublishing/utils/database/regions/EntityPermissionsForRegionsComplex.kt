package elnevo.interred.de.apppublishing.utils.database.regions

/**
 * One permission of a region. Deleting the region deletes its permissions.
 */
data class EntityPermissionsForRegionsComplex(
        var regionId: String,
        var permission: String)

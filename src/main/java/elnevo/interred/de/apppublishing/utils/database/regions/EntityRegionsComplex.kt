package elnevo.interred.de.apppublishing.utils.database.regions

/**
 * One region as loaded from the regions JSON, keyed by its region id.
 */
data class EntityRegionsComplex(
        var regionId: String,
        var label: String?,
        var sublabel: String?,
        var url: String?,
        var aboOrderUrl: String?,
        var baseUrl: String?,
        var kioskUrl: String?,
        var searchUrl: String?,
        var authLoginUrl: String?,
        var authPermissionUrl: String?,
        var authRegisterUrl: String?,
        var authProductBuyUrl: String?,
        var image: String?)

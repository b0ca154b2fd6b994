/*
 * Describes one region's labels, image, permissions and service URLs; Serializable, so the whole
 * set, including the permissions list and hosts map, travels as one object.
 */
package pridano.interred.de.datalibrary.data

import java.io.Serializable

data class RegionData(
    val regionKey: String,
    val regionLabel: String,
    val regionImage: String,
    val regionSubLabel: String,
    val permissions: ArrayList<String>,
    val url: String,
    val hosts: HashMap<String, String>,
    val currSchemeAndHost: String,
    val kioskUrl: String,
    val searchUrl: String,
    val baseUrl: String,
    val authLoginUrl: String,
    val authPermissionUrl: String,
    val authRegisterUrl: String,
    val authProductBuyUrl: String,
    val aboOrderUrl: String
) : Serializable

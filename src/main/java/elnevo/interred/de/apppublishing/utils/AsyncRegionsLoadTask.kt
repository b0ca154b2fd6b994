/*
 * Fetches a regions document with the given payload and turns each region object in it into a
 * RegionData for the caller, an EntityRegionsComplex row and one permission row per permission. If
 * a "regions" array is found, the stored regions are replaced and DatabaseRegions.destroyInstance
 * is called. The list then goes to the listener from onPostExecute. A network failure, an empty
 * body, a body that is not a JSON object or a missing "regions" key each return an empty list and
 * leave the database unchanged.
 */
package elnevo.interred.de.apppublishing.utils

import android.os.AsyncTask

import elnevo.interred.de.apppublishing.exceptions.ServerErrorException
import elnevo.interred.de.apppublishing.utils.database.regions.DatabaseRegions
import elnevo.interred.de.apppublishing.utils.database.regions.EntityPermissionsForRegionsComplex
import elnevo.interred.de.apppublishing.utils.database.regions.EntityRegionsComplex

import pridano.interred.de.datalibrary.data.RegionData

import java.io.IOException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * [AsyncTask] that loads the regions from remote and stores them in the regions database.
 */
class AsyncRegionsLoadTask(
    private val theUrl: String,
    private val requestMethod: String,
    private val databaseRegions: DatabaseRegions?,
    private val listener: ResultInterface,
    private val payload: HashMap<String, String>
) : AsyncTask<Unit, Unit, ArrayList<RegionData>>() {
    /**
     * Gets the parsed regions on the main thread, and an empty list when nothing could be loaded
     * or parsed.
     */
    interface ResultInterface {
        fun message(result: ArrayList<RegionData>)
    }

    override fun doInBackground(vararg params: Unit?): ArrayList<RegionData> {
        val data: ArrayList<RegionData> = arrayListOf()

        var retData: String?

        try {
            retData =
                NetworkUtils.loadJsonFromRemote(theUrl, requestMethod, false, payload)
        } catch (e: ServerErrorException) {
            e.printStackTrace()
            // Both exceptions set the result to "", so the isNullOrEmpty check below treats a
            // failed request like an empty body.
            retData = ""
        } catch (e: IOException) {
            e.printStackTrace()
            retData = ""
        }

        if (!retData.isNullOrEmpty()) {
            // A body that is not a JSON object makes this constructor throw JSONException, in
            // which case the empty list is returned.
            val json = try {
                JSONObject(retData)
            } catch (e: JSONException) {
                e.printStackTrace()
                return data
            }

            // Without a "regions" key nothing is written to the database, and the empty list is
            // returned.
            if (json.has("regions")) {
                val regionsToLoad: ArrayList<EntityRegionsComplex> = arrayListOf()
                val permissionsToLoad: ArrayList<EntityPermissionsForRegionsComplex> = arrayListOf()
                // Expected shape, for example
                // {"regions":[{"r1":{"label":"A"},"r2":{"label":"B"}}]}, gives two regions with
                // ids r1 and r2 from a single array entry.
                val jsonRegionsObj: JSONArray = json.getJSONArray("regions")
                // every entry of the regions array holds region objects keyed by the region id
                for (i in 0 until jsonRegionsObj.length()) {
                    var jsonRegion: JSONObject? = null
                    // entries that are no json objects are skipped
                    try {
                        jsonRegion = jsonRegionsObj.getJSONObject(i)
                    } catch (e: JSONException) {
                    }

                    if (jsonRegion != null) {
                        for (key in jsonRegion.keys()) {
                            val jo = jsonRegion.optJSONObject(key)
                            // Keys whose value is not a JSON object are skipped, so a stray string
                            // or number beside the region objects adds nothing.
                            if (jo == null) continue

                            var regionLabel: String? = null
                            var regionSubLabel: String? = null
                            var regionUrl: String? = null
                            // The region id comes from the object key, not from a field inside the
                            // region object.
                            var regionId: String = key
                            var regionKioskUrl: String? = null
                            var baseUrl: String? = null
                            var currSchemeAndHost: String? = null
                            var searchUrl: String? = null
                            var authLoginUrl: String? = null
                            var authPermissionsUrl: String? = null
                            var authRegisterUrl: String? = null
                            var imgUrl: String? = null
                            var authProductBuyUrl: String? = null
                            var aboOrderUrl: String? = null
                            val permissions: ArrayList<String> = arrayListOf()

                            // Missing fields become empty strings rather than null, so the
                            // RegionData and the entity row always get non-null text for these
                            // values.
                            regionLabel = jo.optString("label", "")
                            regionSubLabel = jo.optString("sublabel", "")

                            val jsonPermissions = jo.optJSONArray("permissions")
                            if ((jsonPermissions != null) && (jsonPermissions.length() > 0)) {
                                // Each permission goes both into the region's own list and into a
                                // separate row keyed by the region id. A permission listed twice
                                // is added twice.
                                for (j in 0 until jsonPermissions.length()) {
                                    val aPermissionString = jsonPermissions.optString(j)
                                    if (aPermissionString != null) {
                                        permissions.add(aPermissionString)
                                        permissionsToLoad.add(
                                            EntityPermissionsForRegionsComplex(
                                                key,
                                                aPermissionString
                                            )
                                        )
                                    }
                                }
                            }

                            regionUrl = jo.optString("url", "")
                            regionKioskUrl = jo.optString("kioskUrl", "")
                            baseUrl = jo.optString("baseUrl", "")
                            val jsonHosts = jo.optJSONObject("hosts")
                            // The hosts are copied with each value read as a string. Only
                            // RegionData receives this map; the entity row has no hosts.
                            val hostsToPrepareForConstructor = hashMapOf<String, String>()
                            if (jsonHosts != null) {
                                for (hKey in jsonHosts.keys()) {
                                    val hValue = jsonHosts.optString(hKey)
                                    if (hValue != null) {
                                        hostsToPrepareForConstructor[hKey] = hValue
                                    }
                                }
                            }

                            currSchemeAndHost = jo.optString("currSchemeAndHost", "")
                            searchUrl = jo.optString("searchUrl", "")
                            authLoginUrl = jo.optString("authLoginUrl", "")
                            authPermissionsUrl = jo.optString("authPermissionUrl", "")
                            authRegisterUrl = jo.optString("authRegisterUrl", "")
                            imgUrl = jo.optString("image", "")
                            authProductBuyUrl = jo.optString("authProductBuyUrl", "")
                            // With no fallback given, org.json's optString still returns an empty
                            // string for a missing key, like the calls above.
                            aboOrderUrl = jo.optString("aboOrderUrl")

                            val aRegion =
                                RegionData(
                                    regionId,
                                    regionLabel,
                                    imgUrl,
                                    regionSubLabel,
                                    permissions,
                                    regionUrl,
                                    hostsToPrepareForConstructor,
                                    currSchemeAndHost,
                                    regionKioskUrl,
                                    searchUrl,
                                    baseUrl,
                                    authLoginUrl,
                                    authPermissionsUrl,
                                    authRegisterUrl,
                                    authProductBuyUrl,
                                    aboOrderUrl
                                )
                            // RegionData holds permissions and hosts, while the entity row below
                            // holds neither. Permissions are stored in their own rows.
                            data.add(aRegion)

                            regionsToLoad.add(
                                EntityRegionsComplex(
                                    regionId,
                                    regionLabel,
                                    regionSubLabel,
                                    regionUrl,
                                    aboOrderUrl,
                                    baseUrl,
                                    regionKioskUrl,
                                    searchUrl,
                                    authLoginUrl,
                                    authPermissionsUrl,
                                    authRegisterUrl,
                                    authProductBuyUrl,
                                    imgUrl
                                )
                            )
                        }
                    }
                }

                // The delete runs even when no valid region object was found, so a "regions" array
                // with no region objects clears the stored regions.
                databaseRegions?.regionsDao()?.deleteAllEntityRegions()
                if (regionsToLoad.isNotEmpty()) {
                    databaseRegions?.regionsDao()?.insertEntitiesRegions(regionsToLoad)
                    // Permission rows come only from parsed regions, so they are only inserted
                    // when at least one region row has been inserted.
                    if (permissionsToLoad.isNotEmpty()) {
                        databaseRegions?.regionsDao()?.insertEntitiesPermissions(permissionsToLoad)
                    }
                }
                // Runs once per response that had a "regions" key, after the writes, and also when
                // databaseRegions is null.
                DatabaseRegions.destroyInstance()
            }
        }

        // Regions are listed in the order of the array entries and, within each entry, in the
        // order its keys were iterated.
        return data
    }

    /**
     * Hands the loaded regions to the [ResultInterface] listener.
     * @param result the regions loaded from remote
     */
    override fun onPostExecute(result: ArrayList<RegionData>) {
        listener.message(result)
    }
}

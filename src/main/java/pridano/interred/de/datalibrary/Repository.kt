package pridano.interred.de.datalibrary

import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import elnevo.interred.de.apppublishing.utils.database.regions.DatabaseRegions
import elnevo.interred.de.apppublishing.utils.database.regions.EntityRegionsComplex
import pridano.interred.de.datalibrary.data.ResponseObject
import pridano.interred.de.datalibrary.data.old.Purchase
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard
import pridano.interred.de.datalibrary.database.standard.entity.EntityAccessGroups
import pridano.interred.de.datalibrary.database.standard.entity.EntityContent
import pridano.interred.de.datalibrary.database.standard.entity.EntityPermission
import pridano.interred.de.datalibrary.database.standard.entity.EntityPurchase
import pridano.interred.de.datalibrary.database.standard.entity.EntityUser
import pridano.interred.de.datalibrary.parser.JSONParser
import pridano.interred.de.datalibrary.webservice.WebService
import java.io.IOException
import java.nio.charset.Charset
import java.util.Date
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Repository combining database and web service access.
 */
@Singleton
class Repository @Inject constructor(
    private val db: DatabaseStandard, private val webService: WebService,
    private val regionsDB: DatabaseRegions
)  {

    suspend fun register(url: String, headers: HashMap<String, String>, postParamPayload: String){
        postAndStoreUser(url, headers, postParamPayload)
    }

    suspend fun login(url: String, headers: HashMap<String, String>, postParamPayload: String){
        postAndStoreUser(url, headers, postParamPayload)
    }

    /**
     * Posts the JSON payload and, if the server answers success, stores what the answer carries:
     * the user (the user name from the payload, plenigoid, firstname and lastname of the answer)
     * if it has a plenigoid, and its permissions.
     */
    private fun postAndStoreUser(url: String, headers: HashMap<String, String>, postParamPayload: String){
        val response = webService.getJsonFromUrl(url, headers, postParamPayload).execute()
        val body = response.body()
        if(response.isSuccessful && body != null){
            val answer = JSONObject(body)
            if(answer.optBoolean("success")){
                if(answer.has("plenigoid")){
                    val username = JSONObject(postParamPayload).optString("username")
                    setUser(EntityUser(1, username, answer.optString("plenigoid"), answer.optString("firstname"), answer.optString("lastname")))
                }
                val permissionKeys = answer.optJSONArray("permissions")
                val permissionList = ArrayList<EntityPermission>()
                for (i in 0 until (permissionKeys?.length() ?: 0)) {
                    permissionList.add(EntityPermission(0, permissionKeys!!.getString(i), url, null))
                }
                applyPermissions(permissionList)
            }
        }
    }

    suspend fun getLoginLayout(){

    }

    val permissions: LiveData<List<EntityPermission>> = db.daoPermissions().getPermissions()
    val inAppPurchases: LiveData<List<EntityPurchase>> = db.daoPurchaseTable().getAllPurchases()
    val user: LiveData<EntityUser> = db.daoUser().getUser()
    val regions: LiveData<List<EntityRegionsComplex>> = this.regionsDB.regionsDao().getAllEntityRegionsLiveData()
    val registerLayout: MutableLiveData<ResponseObject> = MutableLiveData()
    val accessGroups: LiveData<List<EntityAccessGroups>> = db.daoPurchaseTable().getAllAccessGroups()


    /**
     * Stores the given permissions in the database.
     */
    fun applyPermissions(list: List<EntityPermission>){
        db.daoPermissions().insert(list)
    }

    fun applyPermissionsByPurchases(list: List<Purchase>){
    }

    fun setUser(user: EntityUser){
        db.daoUser().insertUser(user)
    }


    suspend fun getContentJson(url: String, header: HashMap<String, String> , postParamPayload: String): ResponseObject? {
        val responseObject = ResponseObject()
        // The base used for the credential lookup is scheme and host, everything before the
        // first '/' after the scheme, or the whole url when it has no path.
        val hostEnd = url.indexOf("/", 8)
        val baseUrl = if (hostEnd >= 0) url.substring(0 , hostEnd) else url
        // set htaccess credentials into header here if needed
        if(!header.containsKey("Authorization")){
            // set htaccess - auth credentials if possible
            // try to get credentials for this base url
            val htAccessCredentials = db.daoHtAccessTable().getHtAccessByBaseUrl(baseUrl)
            if(htAccessCredentials != null){
                val htUser = htAccessCredentials.username
                val htPW = htAccessCredentials.password
                // Basic scheme: username and password joined by a colon, UTF-8 encoded, then
                // Base64.
                val htAuthHeader = htUser + ":" + htPW
                // codierung ist utf 8
                val encodedAuth: String = Base64.encodeToString(htAuthHeader.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP)
                header["Authorization"] = "Basic " + encodedAuth;
            }
        }

        val response = try {
            webService.getJsonFromUrl(url, header, postParamPayload).execute()
        } catch (e: IOException) {
            null
        }
        val body = response?.body()
        if(response != null && response.isSuccessful && body != null){
            // store in database, then parse
            db.daoContentTable().insertEntityContent(listOf(EntityContent(null, url, body, Date())))
            return JSONParser.transformJsonToDataObject(body)
        }

        // A failed request falls back to the cached json, and without one to an empty object.
        val retrievedEntity = db.daoContentTable().getOneEntityContentWithRequestUrl(url)
        if(retrievedEntity != null && retrievedEntity.json != ""){
            return JSONParser.transformJsonToDataObject(retrievedEntity.json)
        }
        return responseObject
    }

    suspend fun getRegisterLayout(){
        // look for cached checksum and DataObject
        // first try to get a key
        // registration layout can be grabbed in 2 different ways.
        // 1. full URL in "registration_layout" key
        // 2. base + relative path in "registration_layout" key
        // without the key a default url is used

        var requestUrl = ""

        val urlEntry = db.daoUrlTable().getUrlWithKey("registration_layout")
        // means a dobject is in place. lets do the work
        if(urlEntry != null){
            // check if we have a full url here
            if(urlEntry.value.startsWith("http")){
                // Matches both http and https values.
                requestUrl = urlEntry.value
            }
            else{
                // else rebuild - case 2
                val baseEntry = db.daoUrlTable().getUrlWithKey("base")
                requestUrl = if(baseEntry != null){
                    buildNetworkUri(baseEntry.value, urlEntry.value).toString()
                } else{
                    // Without a base entry the relative value is requested as it is.
                    urlEntry.value
                }
            }

        } else{
            // fall back to the default layout url
            requestUrl = "https://www.newspaper.example/__app/registration_layout"
        }

        // check if full fetch is needed
        shouldDoFullFetch(requestUrl)
        // Data request with no extra headers and no extra payload keys.
        val response = webService.getJsonFromUrl(
            requestUrl,
            HashMap(),
            buildJsonRequestString(
                false,
                HashMap()
            )
        ).execute()
        // main responseObject - goes into livedata eventually
        val responseObject: ResponseObject
        // A failed request or empty body yields an empty ResponseObject, so observers always
        // receive a non-null value.
        responseObject = if(response.isSuccessful){
            val body = response.body()
            if (body != null) {
                // store in database

                val contentEntry = EntityContent(null, requestUrl, body, null)
                val list = ArrayList<EntityContent>()
                list.add(contentEntry)
                db.daoContentTable().insertEntityContent(list)

                // error cases should be handled here..:)
                JSONParser.transformJsonToDataObject(response.body() ?: "") ?: ResponseObject()

            } else{
                ResponseObject()
            }
        }
        else {
            ResponseObject()
        }

        // todo handle lists and update everything
        withContext(Dispatchers.Main) {
            // LiveData.value may only be set on the main thread.
            registerLayout.value = responseObject
        }
    }

    /**
     * In order to avoid full JSON fetching this service function looks up cached content in the
     * database if availiable and compares it with the new checksum.
     */
    private fun shouldDoFullFetch(requestUrl : String): Boolean{
        // Returns true when nothing is cached, false when the checksum request fails, and
        // otherwise compares the cached and fresh checksums. An unparsable checksum response means
        // a full fetch only if the cache cannot be parsed either.
        val retrievedEntity = db.daoContentTable().getOneEntityContentWithRequestUrl(requestUrl)
        // try to parse the cached content, if there is any
        val objectRetrieved = retrievedEntity?.let {
            // try to parse it
            JSONParser.transformJsonToDataObject(it.json)
        }
        // check checksums
        if(retrievedEntity != null){
            // case b) check checksum - build a temporary request to check the checksum
            val alternateLogin = HashMap<String, String>()
            // Same url, but the body asks for response_type "checksum" instead of "data".
            val checksumResponse = webService.getJsonFromUrl(requestUrl, HashMap(), buildJsonRequestString(
                true,
                alternateLogin
            )).execute()
            if(checksumResponse.isSuccessful){
                val json = checksumResponse.body() ?: ""
                val checksumTestObject = JSONParser.transformJsonToDataObject(json)
                // decide what to do :==)

                return if(checksumTestObject == null){
                    // full fetch only if the cached object could not be parsed either
                    objectRetrieved == null
                }
                else {
                    // i.e. checksums are different. a full fetch must be done
                    objectRetrieved?.headObject?.checksum != checksumTestObject.headObject?.checksum
                }
            }
            // case c) request failed - no full fetch
            return false
        }
        // nothing cached: perform full fetch.
        return true
    }

    private fun buildJsonRequestString(
        isChecksumRequest: Boolean,
        theOtherPayload: HashMap<String, String>
    ): String {
        // build a correct json file for transmission

        val rootJson = JSONObject()
        val headerJson = JSONObject()
        val deviceJson = JSONObject()
        val osJson = JSONObject()
        val dataJson = JSONObject()
        val appVersion = "1.0" // todo get app version
        val deviceType = Build.MODEL // todo check use buildconfig?
        // Milliseconds since the epoch, sent as a string.
        val timestamp = "" + System.currentTimeMillis()
        val osVersion = Build.VERSION.RELEASE // e.g. 13.0
        if (isChecksumRequest) {
            dataJson.put("response_type", "checksum") // checksum, data, optimize...
        } else {
            dataJson.put("response_type", "data") // checksum, data, optimize...
        }
        osJson.put("version", osVersion)
        osJson.put("type", "android")
        osJson.put("sdk_version", Build.VERSION.SDK_INT)
        deviceJson.put("type", deviceType)
        deviceJson.put("app_time", timestamp)
        headerJson.put("device", deviceJson)
        headerJson.put("os", osJson)
        headerJson.put("app_version", appVersion)
        // build json payload
        rootJson.put("header", headerJson)
        // Added before the extra payload keys, so a payload key named "header" or "data" replaces
        // the objects built here.
        rootJson.put("data", dataJson)

        // cool, if thats it we have a fully built JSON datagram
        // lets add user data, if there are some
        for (key in theOtherPayload.keys) {
            // add things like $_POST['login_postfield'], $_POST['password_postfield'] or whatever
            rootJson.put(key, theOtherPayload[key])
        }
        // Result looks like
        // {"header":{"device":{"type":..,"app_time":".."},"os":{"version":..,"type":"android","sdk_version":..},"app_version":"1.0"},"data":{"response_type":"data"}}.
        return rootJson.toString()
    }

    private fun buildNetworkUri(aUrl: String, vararg pathSegments: String): Uri {
        // check if pathFrag begins with '/' and remove it
        // if its not existent nothing happens here
        val mPathSegments: MutableList<String> = pathSegments.toCollection(ArrayList())
        // check for leading slash in path segments. at least the first segment
        // if there is a leading slash in a path segment, rebuild the path segment

        if (mPathSegments.size > 0) {
            val firstPart = mPathSegments[0]
            if (firstPart.startsWith("/")) {
                // Removes one slash only: "//reg" becomes "/reg". Later segments keep their
                // slashes.
                mPathSegments[0] = firstPart.substring(1) // starting from second char, replaces the existing segment
            }
        }
        var uri = Uri.parse(aUrl)
        for (urlFrag in mPathSegments) {
            // appendEncodedPath does not encode the segment again, so it may carry its own
            // slashes.
            uri = uri.buildUpon().appendEncodedPath(urlFrag).build()
        }
        // Uri final disassembling of parameters and rebuilding them
        if (uri.toString().contains("?")) {
            // The query is split on '&' and each pair is re-added; anything after the first '?'
            // counts as query.
            val endPos = uri.toString().indexOf('?')
            val parameterPart = uri.toString().substring(endPos + 1)
            val partsList: Array<String> = parameterPart.split("&").dropLastWhile { it.isEmpty() }.toTypedArray()

            // create a builder that only handles the parameters we have. in any case. if there is only
            // one parameter or no parameter at all it does not do any harm.
            val paramBuilder: Uri.Builder = Uri.parse(uri.toString().substring(0, uri.toString().indexOf("?"))).buildUpon()
            for (i in partsList.indices) {
                // Pairs that do not split into exactly two parts are dropped: "a", "a=" and
                // "a=b=c" all vanish. appendQueryParameter encodes key and value again.
                val keyValueParts: Array<String> = partsList[i].split("=").dropLastWhile{it.isEmpty()}.toTypedArray()
                if (keyValueParts.size == 2) {
                    paramBuilder.appendQueryParameter(keyValueParts[0], keyValueParts[1])
                }
            }
            // write to calling variable
            uri = paramBuilder.build()
        }
        // now, uri is built correctly
        return uri
    }

}

/*
 * Logs a user in on a background thread by posting the credentials, the device SDK level and the
 * app version to a login URL, then maps the JSON reply into a LoginResponse handed to the
 * listener. Extra form fields from the secondary constructor are copied into a fresh map on each
 * call, so the fixed fields overwrite any extra keys with the same name. Socket failures give an
 * empty reply and leave the response at its defaults, while unparsable JSON or a
 * ServerErrorException mark it unsuccessful with a message. Permissions and names are set on the
 * response on every path.
 */
package elnevo.interred.de.apppublishing.utils

import android.content.pm.PackageInfo
import android.os.AsyncTask
import android.os.Build
import android.util.Log

import elnevo.interred.de.apppublishing.exceptions.ServerErrorException

import pridano.interred.de.datalibrary.data.LoginResponse

import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AsyncAuthAdapterLoginTask constructor(private val loginUrl: String, private val username: String, private val password: String, private val pInfo: PackageInfo,
                                                    private val appName: String, private val listener: LoginListener) : AsyncTask<Unit, Unit, LoginResponse>() {

    /**
     * Called once from onPostExecute with the finished response; as a fun interface it can be
     * passed as a lambda.
     */
    fun interface LoginListener {
        fun onFinished(result: LoginResponse)
    }

    /**
     * Extra form fields sent with each login; empty unless the seven-argument constructor fills
     * it.
     */
    private val payload: HashMap<String, String> = HashMap()

    /**
     * Copies the entries, so later changes to the caller's map don't reach this task.
     */
    constructor(loginUrl: String, username: String, password: String, pInfo: PackageInfo, appName: String, listener: LoginListener, payload: HashMap<String, String>) : this(loginUrl, username, password, pInfo, appName, listener) {
        this.payload.putAll(payload)
    }

    override fun doInBackground(vararg params: Unit?): LoginResponse {
        val queryParamsMap = HashMap<String, String>()
        // The payload goes in first so the username, password, systemversion and appversion
        // entries below replace any entries of the same name.
        queryParamsMap.putAll(payload)
        val myJson: String
        val res = LoginResponse()
        val permissions: MutableList<String> = mutableListOf()
        var jObj: JSONObject? = null
        var permissionsJArray: JSONArray
        queryParamsMap["username"] = username.trim()
        queryParamsMap["password"] = password.trim()
        queryParamsMap["systemversion"] = "ANDROID_${Build.VERSION.SDK_INT}"
        // For example, SDK 30 gives "ANDROID_30", and appName "News" with versionCode 12 gives
        // "News_12".
        queryParamsMap["appversion"] = "${appName}_${pInfo.versionCode}"
        var firstname: String? = null
        var lastname: String? = null
        try {
            Log.d("TOMABE", "Going to call login in Endpoint Task")
            myJson = try {
                NetworkUtils.loadJsonFromRemote(loginUrl, "POST", false, queryParamsMap)
            } catch (e: UnknownHostException) {
                ""
            } catch (e: SocketException) {
                ""
            } catch (e: SocketTimeoutException) {
                ""
            }
            // an empty result means the network is down
            if (myJson != "") {
                try {
                    jObj = JSONObject(myJson)
                    // Each field is read only when its key is present, so a missing key leaves
                    // that part of the response unset.
                    if (jObj.has("success")) {
                        res.setSuccess(jObj.getBoolean("success"))
                    }
                    if (jObj.has("message")) {
                        res.setMessage(jObj.getString("message"))
                    }
                    if (jObj.has("plenigoid")) {
                        res.setPlenigoId(jObj.getString("plenigoid"))
                    }
                    if (jObj.has("firstname")) {
                        firstname = jObj.getString("firstname")
                    }
                    if (jObj.has("lastname")) {
                        lastname = jObj.getString("lastname")
                    }
                    if (jObj.has("permissions")) {
                        permissionsJArray = jObj.getJSONArray("permissions")
                        val arrayLength = permissionsJArray.length()
                        for (i in 0 until arrayLength) {
                            permissions.add(permissionsJArray.getString(i))
                        }
                        // Without any permissions, this checks if the server added the "user_is_on_blacklist" property and if this property is set to false
                        // Should that happen the "needsToBeOfferedAbo" flag has to be set to true
                        if (permissionsJArray.length() == 0 && jObj.has("user_is_on_blacklist")) {
                            var userIsOnBlacklist: Boolean? = null
                            // A value that can't be read as a boolean is ignored, leaving null so
                            // that no offer flag is set.
                            try {
                                userIsOnBlacklist = jObj.getBoolean("user_is_on_blacklist")
                            } catch (e: JSONException) {
                            }

                            // Only an explicit false sets the flag; true or an unreadable value
                            // leaves it as it is.
                            if (userIsOnBlacklist != null && userIsOnBlacklist == false) {
                                res.setNeedsToBeOfferedAbo(true)
                            }
                        }
                    }
                    if (jObj.has("remaining_subscription_days")) {
                        var remaining_subscription_days: String? = null
                        try {
                            remaining_subscription_days = jObj.getString("remaining_subscription_days")
                        } catch (e: JSONException) {
                        }

                        if (remaining_subscription_days != null) {
                            // The day count travels as an extra permission entry, for example
                            // "remaining_subscription_days=14", so callers find it in the
                            // permission list.
                            permissions.add("remaining_subscription_days=$remaining_subscription_days")
                        }
                    }
                } catch (e: JSONException) {
                    // Malformed JSON or a wrongly typed field lands here; fields parsed before the
                    // failure stay on res, and permissions and names collected so far are still
                    // attached below.
                    e.printStackTrace()
                    res.setMessage("Server nicht erreichbar.")
                    res.setSuccess(false)
                }
            }
        } catch (e: ServerErrorException) {
            // A ServerErrorException is reported with the same message and failure flag as
            // unparsable JSON.
            res.setMessage("Server nicht erreichbar.")
            res.setSuccess(false)
        }

        // Runs on every path, so an offline or failed login still carries a possibly empty
        // permission list and possibly null names.
        res.setPermission(permissions)
        res.setFirstname(firstname)
        res.setLastname(lastname)
        return res
    }

    /**
     * AsyncTask calls this on the main thread with the result of doInBackground.
     */
    override fun onPostExecute(result: LoginResponse) {
        listener.onFinished(result = result)
    }

}

/*
 * Builds a registration form from the user's fields, the extra payload, the Android SDK level and
 * the app version, posts it to registerUrl on a background thread, and turns the JSON reply into a
 * RegisterResponse. doInBackground does the network call and the parsing, and onPostExecute only
 * hands the result to the listener on the main thread. A network or server failure gives an empty
 * reply, which yields success false, an empty message and no success flag.
 */
package elnevo.interred.de.apppublishing.utils

import android.content.pm.PackageInfo
import android.os.AsyncTask
import android.os.Build

import elnevo.interred.de.apppublishing.exceptions.ServerErrorException

import pridano.interred.de.datalibrary.data.RegisterResponse

import org.json.JSONException
import org.json.JSONObject

import java.io.IOException

class AsyncRegisterTask
(private val username: String,
 private val salutation: String,
 private val firstname: String,
 private val lastname: String,
 private val productshortcut: String,
 private val optinPrivacy: String,
 private val optinNewsletter: String,
 private val pInfo: PackageInfo?,
 private val appName: String,
 private val registerUrl: String,
 private val technicalError: String,
 private val listener: RegisterListener,
 private val payload: HashMap<String, String>) : AsyncTask<Any, Any, RegisterResponse>() {



        // Called once per run, from onPostExecute, with the parsed result; being a fun interface
        // it can be passed as a lambda.
        fun interface RegisterListener {
            fun onFinished(result: RegisterResponse)
        }

        override fun doInBackground(vararg params: Any?): RegisterResponse {
            var success = false
            val postParams = HashMap<String, String>()
            postParams["username"] = username
            postParams["salutation"] = salutation
            postParams["firstname"] = firstname
            postParams["lastname"] = lastname
            postParams["productshortcut"] = productshortcut
            postParams["optin_privacy"] = optinPrivacy
            postParams["optin_newsletter"] = optinNewsletter
            // Payload goes in after the fixed fields, so a payload key such as "username" replaces
            // the user's value, while systemversion and appversion are written afterwards and
            // cannot be overridden by it.
            postParams.putAll(payload)

            postParams["systemversion"] = "ANDROID_" + Build.VERSION.SDK_INT

            // For example appName "Shop" with versionCode 42 gives "Shop_42"; without PackageInfo
            // it gives "Shop_0".
            val appNameAndVersion = appName + "_" + (if (pInfo != null) pInfo.versionCode.toString() else "0")
            postParams["appversion"] = appNameAndVersion

            var jsonString: String
            try {
                jsonString = NetworkUtils.loadJsonFromRemote(registerUrl, "POST", false, postParams)
            } catch (e: ServerErrorException) {
                val code = e.requestCode

                // An empty string marks a failed request so that parsing below is skipped.
                jsonString = ""
            } catch (e: IOException) {
                jsonString = ""
            }

            var hadSuccessFlag = false
            var message = ""

            if (jsonString != "") {
                var jsonObject: JSONObject? = null
                try {
                    jsonObject = JSONObject(jsonString)
                } catch (e: JSONException) {

                }

                // hadSuccessFlag lets callers tell a reply with no "success" key apart from an
                // explicit false.
                if (jsonObject != null && jsonObject.has("success")) {
                    success = jsonObject.getBoolean("success")
                    hadSuccessFlag = true
                }
                // A reply that is not valid JSON or has no "message" key gets the technicalError
                // text instead.
                message = if (jsonObject != null && jsonObject.has("message")) {
                    jsonObject.getString("message")
                } else {
                    technicalError
                }
            }

            // When the request failed, message stays empty rather than technicalError.
            return RegisterResponse(success, message, hadSuccessFlag)
        }

        override fun onPostExecute(result: RegisterResponse) {
            listener.onFinished(result)
        }


}

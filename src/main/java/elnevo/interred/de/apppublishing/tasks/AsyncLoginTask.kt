/*
 * Sends the username and password as a payload to the login url on a background thread and turns
 * the JSON answer into a Message. onPostExecute passes that Message to the handler on the main
 * thread. It carries what 567 and the user data when the answer's success is true; otherwise it
 * carries what 786 and an error text.
 */
package elnevo.interred.de.apppublishing.tasks

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message

import elnevo.interred.de.apppublishing.exceptions.ServerErrorException
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.NetworkUtils

import java.io.IOException
import java.security.NoSuchAlgorithmException

import org.json.JSONException
import org.json.JSONObject

/**
 * Logs the user in. Params: URL, username, password, request method, config checksum. A
 * successful login is answered with 567 (username, the login hash as password, the granted
 * access groups), a refused or failed one with 786 and the server's message.
 */
class AsyncLoginTask(private val handler: Handler) : AsyncTask<String, Void, Message>() {

    override fun doInBackground(vararg params: String?): Message {
        // Missing params become empty strings; the checksum only enters the login hash.
        val url = params[0] ?: ""
        val username = params[1] ?: ""
        val password = params[2] ?: ""
        val requestMethod = params[3] ?: ""
        val checksum = params[4] ?: ""

        val message = Message()
        val bundle = Bundle()

        val payload = HashMap<String, String>()
        payload["username"] = username
        payload["password"] = password

        try {
            val response = JSONObject(NetworkUtils.loadJsonFromRemote(url, requestMethod, false, payload))

            // An answer without success counts as refused.
            if (response.optBoolean("success", false)) {
                val permissions = response.optJSONArray("permissions")
                // Without a permissions array the size is 0, so the lambda runs only when the
                // array exists.
                val accessGroups = Array(permissions?.length() ?: 0) { permissions!!.getString(it) }

                message.what = 567
                bundle.putString("username", username)
                // The password is replaced by a hash of username, password and checksum, so the
                // plain password is not put into the message.
                bundle.putString("password", AppUtils.createLoginHash(username, password, checksum))
                bundle.putStringArray("access_groups", accessGroups)
            } else {
                message.what = 786
                bundle.putString("error_message", response.optString("message", ""))
            }
        } catch (e: ServerErrorException) {
            // Server errors, IO failures and unparsable JSON all produce the same fixed text.
            message.what = 786
            bundle.putString("error_message", "Server nicht erreichbar.")
        } catch (e: IOException) {
            message.what = 786
            bundle.putString("error_message", "Server nicht erreichbar.")
        } catch (e: JSONException) {
            message.what = 786
            bundle.putString("error_message", "Server nicht erreichbar.")
        } catch (e: NoSuchAlgorithmException) {
            message.what = 786
            // Uses the exception's own message, which may be null.
            bundle.putString("error_message", e.message)
        }

        message.data = bundle

        return message
    }

    override fun onPostExecute(result: Message) {
        handler.sendMessage(result)
    }
}

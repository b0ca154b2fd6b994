package elnevo.interred.de.apppublishing.tasks

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message

import elnevo.interred.de.apppublishing.exceptions.ServerErrorException
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.liveData.AccessorLiveDataBuyProduct

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

/**
 * Fetches the permissions of the user named in options (plenigoid, username, HT_ACCESS_*). The
 * handler gets the permissions as an ArrayList under "data". Nothing is sent when the request
 * fails, so the stored permissions stay as they are; a waiting buy flow learns of the failure.
 */
class AsyncPermissionFetcher(private val url: String, private val requestMethod: String,
                             private val options: HashMap<String, String>, private val handler: Handler) : AsyncTask<Unit, Void, ArrayList<String>?>() {

    override fun doInBackground(vararg params: Unit?): ArrayList<String>? {
        return try {
            val response = JSONObject(NetworkUtils.loadJsonFromRemote(url, requestMethod, false, options))
            val permissionsArray = response.getJSONArray("permissions")
            val permissions = ArrayList<String>()

            for (i in 0 until permissionsArray.length()) {
                permissions.add(permissionsArray.getString(i))
            }

            permissions
        } catch (e: ServerErrorException) {
            e.printStackTrace()
            null
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    override fun onPostExecute(result: ArrayList<String>?) {
        if (result != null) {
            val message = Message()
            val bundle = Bundle()

            bundle.putSerializable("data", result)
            message.data = bundle

            handler.sendMessage(message)
        } else {
            AccessorLiveDataBuyProduct.setResult(false)
        }
    }
}

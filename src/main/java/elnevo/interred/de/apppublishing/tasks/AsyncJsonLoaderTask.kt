/*
 * Fetches JSON from a URL on a background thread, parses it into a ResponseObject, and posts both
 * the raw text and the parsed object to a handler. doInBackground stores the raw text in mJson,
 * and onPostExecute later reads it on the main thread. Network errors of the three caught kinds
 * are only printed, which leaves mJson empty. A parse failure or a null parse produces an empty
 * ResponseObject.
 */
package elnevo.interred.de.apppublishing.tasks

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message

import elnevo.interred.de.apppublishing.exceptions.ServerErrorException
import elnevo.interred.de.apppublishing.utils.JSONParser
import elnevo.interred.de.apppublishing.utils.NetworkUtils

import pridano.interred.de.datalibrary.data.ResponseObject

import java.net.SocketException
import java.net.SocketTimeoutException

import org.json.JSONException

class AsyncJsonLoaderTask(val mUrl: String, private val preferredRequestMethod: String, val postParamPayload: HashMap<String, String>, val params: HashMap<String, String>, val handler: Handler) : AsyncTask<String, String, ResponseObject>() {
    /**
     * mJson is shared between doInBackground and onPostExecute. It stays "" when the request
     * throws one of the caught exceptions.
     */
    private var mJson: String = ""

    override fun doInBackground(vararg params: String?): ResponseObject {
        try {
            mJson = NetworkUtils.loadJsonFromRemote(mUrl, preferredRequestMethod, false, postParamPayload)
        } catch (e: ServerErrorException) {
            e.printStackTrace()
        } catch (e: SocketTimeoutException) {
            e.printStackTrace()
        } catch (e: SocketException) {
            e.printStackTrace()
        }

        lateinit var result: ResponseObject

        try {
            // An empty or malformed mJson ends here either as a JSONException or as a null parse
            // result. Both cases become an empty ResponseObject.
            result = JSONParser.transformJsonToDataObject(mJson) ?: ResponseObject()
        } catch (e: JSONException) {
            // fall back to an empty response object if the json could not be parsed
            result = ResponseObject()
        }

        return result
    }

    override fun onPostExecute(result: ResponseObject?) {
        val message = Message()

        message.what = if (result != null) 67 else 563

        val bundle = Bundle()
        bundle.putString("json", mJson)
        bundle.putString("URL", mUrl)
        bundle.putSerializable("data", result)
        // Here params is the constructor's map, not doInBackground's vararg. It is sent unchanged
        // under popup_data.
        bundle.putSerializable("popup_data", params)
        message.data = bundle

        handler.sendMessage(message)

        super.onPostExecute(result)
    }
}

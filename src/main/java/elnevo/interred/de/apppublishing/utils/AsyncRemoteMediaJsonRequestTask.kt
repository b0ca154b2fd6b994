/*
 * Downloads one JSON document per request triple of type, text and URL on a background thread, and
 * flattens each document's key/value pairs into DataObjectRefactored children of a single
 * ResponseObject. Entries whose text contains "_selected" are first removed from requestData,
 * which also changes the caller's list, and serve only to supply the type for "_selected" keys. A
 * Firebase Performance trace runs from onPreExecute until onPostExecute, where the result goes to
 * the listener.
 */
package elnevo.interred.de.apppublishing.utils

import android.os.AsyncTask
import android.util.Log

import elnevo.interred.de.apppublishing.exceptions.ServerErrorException

import pridano.interred.de.datalibrary.data.DataObjectContentRefactored
import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.data.ResponseObject

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

import java.io.IOException
import java.util.ArrayList

import kotlin.Triple
import kotlin.Unit

import org.json.JSONException
import org.json.JSONObject

class AsyncRemoteMediaJsonRequestTask(private val listener: RemoteMediaListener,
                                      private val requestMethod: String,
                                      private val requestData: ArrayList<Triple<Int, String, String>>) : AsyncTask<Unit, Any, ResponseObject>() {
    interface RemoteMediaListener {
        fun message(data: ResponseObject)
    }

    private val TAG = javaClass.simpleName
    /**
     * Null until onPreExecute starts it on the main thread; stopped in onPostExecute before the
     * listener is called.
     */
    private var trace: Trace? = null

    override fun onPreExecute() {
        trace = FirebasePerformance.startTrace("JSON_DOWNLOAD")
    }

    override fun doInBackground(vararg params: Unit?): ResponseObject {
        val result = ArrayList<DataObjectRefactored>()

        // "_selected" entries are not requested themselves, they only supply the type for selected variants
        val selectedList = ArrayList<Triple<Int, String, String>>()
        // Removing through the iterator avoids a ConcurrentModificationException while the list is
        // being walked.
        val requestIterator = requestData.iterator()
        while (requestIterator.hasNext()) {
            val next = requestIterator.next()
            if (next.second.contains("_selected"))  {
                selectedList.add(next)
                requestIterator.remove()
            }
        }
        // A request whose download fails leaves json null and adds nothing, and the remaining
        // requests still run.
        for (request in requestData) {
            val topLevelType = request.first
            val topLevelText = request.second
            val apiUrl = request.third
            var json: String? = null
            try {
                json = NetworkUtils.loadJsonFromRemote(apiUrl, requestMethod, false)
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: ServerErrorException) {
                e.printStackTrace()
            }

            if (json != null) {
                var obj: JSONObject? = null
                try {
                    obj = JSONObject(json)
                } catch (e: JSONException) {
                    Log.e(TAG, "invalid JSON on remote: " + apiUrl)
                }

                if (obj != null) {
                    val keys = obj.keys()
                    while (keys.hasNext()) {
                        val key: String = keys.next()
                        var value: String? = null
                        try {
                            // Each value is stored as a URL string; a value that getString rejects
                            // is logged and skipped.
                            value = obj.getString(key)
                        } catch (e: JSONException) {
                            Log.e(TAG, "invalid value in JSONObject: " + apiUrl + ", key: " + key)
                        }
                        if (value != null) {
                            val dataObject = DataObjectRefactored()
                            dataObject.content = DataObjectContentRefactored()
                            dataObject.content?.url = value
                            // Example: request (3, "logo", url) whose JSON has keys "default" and
                            // "logo_selected", plus a removed entry (7, "logo_selected", ...).
                            // "default" gets type 3 and text "logo", and "logo_selected" gets type
                            // 7 and text "logo_selected". The lookup uses the request text plus
                            // "_selected", not the key itself, and falls back to the request type
                            // if no entry matches.
                            var definitiveType = if (key.contains("_selected")) {
                                val element = selectedList.firstOrNull { it.second == (topLevelText + "_selected")  }

                                if (element != null) {
                                    element.first
                                } else {
                                    topLevelType
                                }
                            } else {
                                topLevelType
                            }

                            dataObject.type = definitiveType
                            dataObject.content?.text = topLevelText + if (key.contains("_selected")) "_selected" else ""
                            result.add(dataObject)
                        }
                    }
                }
            }
        }
        // All objects from every request end up in one flat children list of a fresh root object.
        val responseObject = ResponseObject()
        responseObject.dataObject = DataObjectRefactored()
        responseObject.dataObject.children = result
        return responseObject
    }

    override fun onPostExecute(result: ResponseObject) {
        trace?.stop()
        listener.message(result)
    }
}

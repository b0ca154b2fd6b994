/*
 * Loads JSON from a remote URL with target-specific request headers. When asked to, it compares
 * the "checksum" inside the "header" object with the copy cached in the content provider for the
 * same URL. Changed or unchecked data is inserted back into the cache and returned either as the
 * raw string or as a parsed ResponseObject, depending on returnType. onPostExecute sends the
 * result to the handler together with the URL, the load id and LOAD_TYPE_REMOTE. A server error
 * that carries a code is reported in an extra message sent earlier from the worker thread. When
 * the checksums match, nothing is written, null is returned, and the handler's message has no json
 * entry.
 */
package elnevo.interred.de.apppublishing.tasks

import android.content.ContentResolver
import android.content.ContentValues
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message

import elnevo.interred.de.apppublishing.exceptions.ServerErrorException
import elnevo.interred.de.apppublishing.utils.JSONParser
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.contracts.ContentContract
import elnevo.interred.de.apppublishing.utils.viewModel.ViewModelLoadJson

import pridano.interred.de.datalibrary.data.ResponseObject

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

/**
 * Return values:
 * 0 - just json
 * 1 - json parsed to data object
 *
 */
class AsyncLoadJsonFromRemoteTask(private val handler: Handler, private val remoteUrl: String,
        private val contentResolver: ContentResolver?, private val returnType: Int,
        private val doChecksumCheck: Boolean, private val requestMethod: String,
        private val mTarget: String, private val id: Int, private val appName: String,
        private val payload: HashMap<String, String>): AsyncTask<String, Void, Any?>() {

    override fun doInBackground(vararg params: String?): Any? {
        // Target specific addition to the http request parameters
        val httpParams = HashMap<String, String>()
        // Only the targets "AZ" and "AN" add an x-edition header, whose value is the target
        // itself. Any other target sends no edition header.
        when (mTarget) {
            "AZ" -> httpParams["x-edition"] = mTarget
            "AN" -> httpParams["x-edition"] = mTarget
        }

        // These two headers are sent for every target.
        httpParams["source-type"] = "grid"
        httpParams["HTTP-X-CLIENT"] = "wrapper-app"

        // Get data from remote
        var result: String? = null
        try {
            // If the request throws, result stays null, which skips both the checksum comparison
            // and the database write below.
            result = NetworkUtils.loadJsonFromRemote(remoteUrl, requestMethod, true, payload, httpParams)
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ServerErrorException) {

            // report the error code and proceed with result null
            val bundle = Bundle()
            val msg = Message()
            // The error message is sent only for a request code of 0 or more. It travels under the
            // key meesage_connection_error, from the background thread, before the regular result
            // message.
            if (e.requestCode > -1) {
                bundle.putInt("meesage_connection_error", e.requestCode)
                msg.data = bundle

                handler.sendMessage(msg)
            }
            e.printStackTrace()
        }

        // Check if a checksum validation is wanted
        var isLocalDataEqualToRemoteData = true
        if (result != null && doChecksumCheck) {
            // Load local data, check if there are any data with this request url stored
            val selection = "${ContentContract.ContentData.REQUEST_URL}= ?"
            val selectionArgs = arrayOf(remoteUrl)
            val projection = arrayOf(ContentContract.ContentData.JSON_CONTENT)
            // Cached rows are matched by the exact request URL. Only the JSON_CONTENT column is
            // projected.
            val localDataCursor = contentResolver?.query(ContentContract.ContentData.CONTENT_URI, projection, selection, selectionArgs, null)

            if (localDataCursor != null) {

                // Check if there are any data found
                if (localDataCursor.count > 0) {

                    // Parse the remote data to a jsonobject to be able to get its checksum
                    var remoteJson: JSONObject? = null
                    try {
                        remoteJson = JSONObject(result)
                    } catch (e: JSONException) {
                        // Remote text that is not JSON counts as changed, so it is still written
                        // to the cache.
                        isLocalDataEqualToRemoteData = false
                    }

                    // Check if the remote json has a header field
                    if (remoteJson != null && remoteJson.has("header")) {

                        // Get the header tag
                        var remoteHeader: JSONObject? = null
                        try {
                            remoteHeader = remoteJson.getJSONObject("header")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        // Check if the header is set
                        if (remoteHeader != null) {

                            // Get the checksum
                            var remoteChecksum: String? = null
                            try {
                                remoteChecksum = remoteHeader.getString("checksum")
                            } catch (e: JSONException) {
                                isLocalDataEqualToRemoteData = false
                            }

                            if (remoteChecksum != null) {

                                // Parse the local data to a jsonobject to be able to get its checksum
                                localDataCursor.moveToFirst()
                                // The count check above guarantees that a row exists, and
                                // moveToFirst positions the cursor on it. Only the first matching
                                // row is compared.
                                val localData = localDataCursor.getString( localDataCursor.getColumnIndex(ContentContract.ContentData.JSON_CONTENT) )

                                if (localData != null) {

                                    var localJson: JSONObject? = null
                                    try {
                                        localJson = JSONObject(localData)
                                    } catch (e: JSONException) {
                                        isLocalDataEqualToRemoteData = false
                                    }

                                    if (localJson != null) {

                                        // Check if the local json has a header field
                                        if (localJson.has("header")) {

                                            // Get the header tag
                                            var localHeader: JSONObject? = null
                                            try {
                                                localHeader = localJson.getJSONObject("header")
                                            } catch (e: JSONException) {
                                                isLocalDataEqualToRemoteData = false
                                            }

                                            if (localHeader != null) {

                                                var localChecksum: String? = null
                                                try {
                                                    localChecksum = localHeader.getString("checksum")
                                                } catch (e: JSONException) {
                                                    isLocalDataEqualToRemoteData = false
                                                }
                                                if (localChecksum != null) {

                                                    // Compare local and remote checksums
                                                    if (localChecksum != remoteChecksum) {
                                                        // For example, a local "a1" against a remote "b2"
                                                        // clears the flag, so the row is written and
                                                        // returned. "a1" against "a1" leaves the flag true,
                                                        // so there is no write and null is returned.
                                                        isLocalDataEqualToRemoteData = false
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        isLocalDataEqualToRemoteData = false
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a cached row for this URL the data counts as changed, so the first
                    // download is always stored.
                    isLocalDataEqualToRemoteData = false
                }
                localDataCursor.close()
            } else {
                isLocalDataEqualToRemoteData = false
            }

            // Close the cursor
            localDataCursor?.close()
        }

        // Write the retrieved data back to the database
        if (result != null && !(doChecksumCheck && isLocalDataEqualToRemoteData)) {
            // The write happens when a result exists and either checksum checking is off or the
            // data differs. With doChecksumCheck false, every successful load is inserted.
            val values = ContentValues()
            values.put(ContentContract.ContentData.REQUEST_URL, remoteUrl)
            values.put(ContentContract.ContentData.JSON_CONTENT, result)

            contentResolver?.insert(ContentContract.ContentData.CONTENT_URI, values)

            // A returnType other than the two constants falls through to return null, even though
            // the row was already written.
            when (returnType) {
                ViewModelLoadJson.RETURN_TYPE_STRING -> return result
                // The parsed object may be null, which reaches the handler as a message without a
                // json entry.
                ViewModelLoadJson.RETURN_TYPE_RESPONSE_OBJECT -> return JSONParser.transformJsonToDataObject(result)
            }
        }

        return null
    }

    override fun onPostExecute(result: Any?) {
        val msg = Message()

        val bundle = Bundle()
        // A null result adds no json key. The message still carries download_type, URL and
        // load_id.
        when (result) {
            is String -> bundle.putString("json", result)
            is ResponseObject -> bundle.putSerializable("json", result)
        }

        bundle.putInt("download_type", ViewModelLoadJson.LOAD_TYPE_REMOTE)
        bundle.putString("URL", remoteUrl)

        // load_id lets the handler match this message to the request that started it.
        bundle.putInt("load_id", id)

        msg.data = bundle

        handler.sendMessage(msg)
    }
}

/*
 * Reads the cached JSON for a URL from the content provider on a background thread and hands it to
 * the handler, tagged with LOAD_TYPE_LOCAL, the URL and the load id. A returnType equal to
 * RETURN_TYPE_RESPONSE_OBJECT produces a parsed object; any other value returns the raw string.
 * With no content resolver, no matching row, or a null column, the result is null and the message
 * carries no json entry. The bundle keys are the same ones the remote loader uses, with
 * download_type telling the two sources apart.
 */
package elnevo.interred.de.apppublishing.tasks

import android.content.ContentResolver
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message

import elnevo.interred.de.apppublishing.utils.JSONParser
import elnevo.interred.de.apppublishing.utils.contracts.ContentContract
import elnevo.interred.de.apppublishing.utils.viewModel.ViewModelLoadJson

import pridano.interred.de.datalibrary.data.ResponseObject

/**
 * Return values:
 * 0 - just json
 * 1 - json parsed to data object
 *
 */
class AsyncLoadJsonLocallyTask(private val handler: Handler, private val remoteUrl: String,
        private val contentResolver: ContentResolver?, private val returnType: Int,
        private val id: Int): AsyncTask<String, Void, Any?>() {

    override fun doInBackground(vararg params: String?): Any? {

        // Check if this query was initialized with a contentresolver
        if (contentResolver != null) {

            // Check if we find local data
            val projection = arrayOf(ContentContract.ContentData.JSON_CONTENT)
            val selection = "${ContentContract.ContentData.REQUEST_URL} = ?"
            val selectionArgs = arrayOf(remoteUrl)
            val cursor = contentResolver.query(ContentContract.ContentData.CONTENT_URI, projection, selection, selectionArgs, null)

            var jsonDataFound: String? = null
            // moveToFirst returns false on an empty cursor, so a URL that was never cached leaves
            // jsonDataFound null. Only the first matching row is read.
            if (cursor != null && cursor.moveToFirst()) {
                jsonDataFound = cursor.getString( cursor.getColumnIndex(ContentContract.ContentData.JSON_CONTENT) )
            }

            // The cursor is closed before any parsing, on both the found and the not-found path.
            cursor?.close()

            if (jsonDataFound == null) {
                return null
            }

            when (returnType) {
                // The parse result may itself be null, which the handler receives the same way as
                // a missing row.
                ViewModelLoadJson.RETURN_TYPE_RESPONSE_OBJECT -> return JSONParser.transformJsonToDataObject(jsonDataFound)
                else -> return jsonDataFound
            }
        }

        return null
    }

    override fun onPostExecute(result: Any?) {
        val msg = Message()

        val bundle = Bundle()
        when (result) {
            is String -> bundle.putString("json", result)
            is ResponseObject -> bundle.putSerializable("json", result)
        }

        // LOAD_TYPE_LOCAL marks the message as coming from the cache rather than the network.
        bundle.putInt("download_type", ViewModelLoadJson.LOAD_TYPE_LOCAL)
        bundle.putString("URL", remoteUrl)

        bundle.putInt("load_id", id)

        msg.data = bundle

        handler.sendMessage(msg)
    }

}

package elnevo.interred.de.apppublishing.utils

import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message

import elnevo.interred.de.apppublishing.exceptions.ServerErrorException

import java.io.FileOutputStream
import java.io.IOException

/**
 * Downloads the bitmap at remoteUrl (with the htaccess headers, if given), writes it to a local
 * file and puts it into ImageLoader's cache under remoteUrl. Params: URL, request method, local
 * file. The handler gets 200 with URL, localpath and view_id, or 300 when it failed.
 */
class AsyncRemoteBitmapTask(private val viewId: Int, val remoteUrl: String, private val headers: HashMap<String, String>?) : AsyncTask<String, Void, Boolean>() {

    constructor(viewId: Int, remoteUrl: String) : this(viewId, remoteUrl, null)

    var handler: Handler? = null

    private var localPath: String = ""

    override fun doInBackground(vararg params: String?): Boolean {
        val requestMethod = params.getOrNull(1) ?: ""
        localPath = params.getOrNull(2) ?: ""

        return try {
            val bitmap = if (headers != null) {
                NetworkUtils.loadBitmapFromRemote(remoteUrl, requestMethod, headers)
            } else {
                NetworkUtils.loadBitmapFromRemote(remoteUrl, requestMethod)
            }

            FileOutputStream(localPath).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            }

            ImageLoader.putBitmapToLruCache(remoteUrl, bitmap)
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        } catch (e: ServerErrorException) {
            e.printStackTrace()
            false
        }
    }

    override fun onPostExecute(result: Boolean) {
        handler?.let {
            val message = Message()
            val bundle = Bundle()

            message.what = if (result) 200 else 300
            bundle.putString("URL", remoteUrl)
            bundle.putString("localpath", localPath)
            bundle.putInt("view_id", viewId)
            message.data = bundle

            it.sendMessage(message)
        }
    }
}

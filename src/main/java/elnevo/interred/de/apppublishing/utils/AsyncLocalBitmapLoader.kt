package elnevo.interred.de.apppublishing.utils

import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message

/**
 * Decodes a stored bitmap and puts it into ImageLoader's cache under its URL. Params: local path,
 * URL. The handler gets 400 with URL, localpath and view_id, or 300 when the file could not be
 * decoded.
 */
class AsyncLocalBitmapLoader(val viewId: Int) : AsyncTask<String, Void, Boolean>() {

    var handler: Handler? = null

    var remoteUrl: String? = null
        private set

    private var localPath: String? = null

    override fun doInBackground(vararg params: String?): Boolean {
        localPath = params.getOrNull(0)
        remoteUrl = params.getOrNull(1)

        val bitmap = localPath?.let { BitmapFactory.decodeFile(it) }

        if (bitmap != null && remoteUrl != null) {
            ImageLoader.putBitmapToLruCache(remoteUrl, bitmap)
            return true
        }

        return false
    }

    override fun onPostExecute(result: Boolean) {
        handler?.let {
            val message = Message()
            val bundle = Bundle()

            message.what = if (result) 400 else 300
            bundle.putString("URL", remoteUrl)
            bundle.putString("localpath", localPath)
            bundle.putInt("view_id", viewId)
            message.data = bundle

            it.sendMessage(message)
        }
    }
}

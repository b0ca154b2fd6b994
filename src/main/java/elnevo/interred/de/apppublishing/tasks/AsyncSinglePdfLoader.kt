package elnevo.interred.de.apppublishing.tasks

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message

import elnevo.interred.de.apppublishing.exceptions.ServerErrorException
import elnevo.interred.de.apppublishing.utils.NetworkUtils

import java.io.File
import java.io.IOException

/**
 * Downloads one PDF: the bundle holds the remote URL and the local path. The handler gets one
 * message, 67 with that bundle when the file is written, or 563 when the download failed (a
 * partly written file is deleted then).
 */
class AsyncSinglePdfLoader(private val handler: Handler) : AsyncTask<Bundle, Void, Boolean>() {

    var remoteUrl: String? = null
        private set

    private var data: Bundle = Bundle()

    override fun doInBackground(vararg params: Bundle?): Boolean {
        data = params[0] ?: Bundle()
        remoteUrl = data.getString("URL")

        val file = File(data.getString("localpath", ""))

        return try {
            NetworkUtils.writeFromRemoteToFile(remoteUrl ?: "", file, null)
            true
        } catch (e: IOException) {
            e.printStackTrace()
            file.delete()
            false
        } catch (e: ServerErrorException) {
            e.printStackTrace()
            file.delete()
            false
        }
    }

    override fun onPostExecute(result: Boolean) {
        val message = Message()

        message.what = if (result) 67 else 563
        message.data = data

        handler.sendMessage(message)
    }
}

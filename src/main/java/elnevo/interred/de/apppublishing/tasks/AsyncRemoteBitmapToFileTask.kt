/*
 * Downloads one remote file to local storage off the main thread and reports the outcome through
 * an optional Handler. doInBackground turns each IOException or ServerErrorException into false,
 * and onPostExecute then runs on the main thread with that flag.
 */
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
 * Downloads remoteUrl into file. The handler gets 200 with URL and localpath, or 300 when the
 * download failed; a partly written file is deleted then.
 */
class AsyncRemoteBitmapToFileTask(val remoteUrl: String, private val file: File, private val handler: Handler?) : AsyncTask<Unit, Void, Boolean>() {

    override fun doInBackground(vararg params: Unit?): Boolean {
        return try {
            NetworkUtils.writeFromRemoteToFile(remoteUrl, file, null)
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
        // Without a handler the download still runs but no one is told. Both keys go into the
        // bundle in either case, so a receiver can match a 300 to its request by URL.
        handler?.let {
            val message = Message()
            val bundle = Bundle()

            message.what = if (result) 200 else 300
            bundle.putString("URL", remoteUrl)
            bundle.putString("localpath", file.absolutePath)
            message.data = bundle

            it.sendMessage(message)
        }
    }
}

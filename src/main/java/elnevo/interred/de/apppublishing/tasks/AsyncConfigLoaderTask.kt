package elnevo.interred.de.apppublishing.tasks

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message

import elnevo.interred.de.apppublishing.exceptions.ServerErrorException
import elnevo.interred.de.apppublishing.utils.NetworkUtils

import java.io.IOException

/**
 * Loads the app config. Params: the config URL and the request method. The handler gets what 0
 * with the JSON text under CONFIG_PAYLOAD, or what 1 with the server's code under CONFIG_ERROR,
 * or with CONFIG_CONNECTION_ERROR when the server could not be reached.
 */
class AsyncConfigLoaderTask(private val handler: Handler) : AsyncTask<String, Void, Message>() {

    override fun doInBackground(vararg params: String?): Message {
        val message = Message()
        val bundle = Bundle()

        try {
            // Always a full request; for a checksum request the handler reads only the header.
            val payload = NetworkUtils.loadJsonFromRemote(params[0] ?: "", params[1] ?: "", null, false)

            message.what = 0
            bundle.putString("CONFIG_PAYLOAD", payload)
        } catch (e: ServerErrorException) {
            message.what = 1
            bundle.putInt("CONFIG_ERROR", e.requestCode)
        } catch (e: IOException) {
            message.what = 1
            bundle.putBoolean("CONFIG_CONNECTION_ERROR", true)
        }

        message.data = bundle

        return message
    }

    override fun onPostExecute(result: Message) {
        handler.sendMessage(result)
    }
}

/*
 * Posts a purchase request off the main thread and hands one boolean to the listener on the main
 * thread. doInBackground builds a form payload from args, sends it as POST and reads the success
 * field of the JSON reply; onPostExecute forwards that flag.
 */
package elnevo.interred.de.apppublishing.tasks

import android.os.AsyncTask
import android.os.Bundle

import elnevo.interred.de.apppublishing.exceptions.ServerErrorException
import elnevo.interred.de.apppublishing.utils.NetworkUtils

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

/**
 * Books the products (productshortcut, comma separated) for the user (plenigo_id) at the URL of
 * the args, and tells the listener whether the server reported success.
 */
class AsyncTaskBuyProduct(private val listener: BuyProductInterface, private val args: Bundle) : AsyncTask<Unit, Void, Boolean>() {

    interface BuyProductInterface {
        fun message(data: Boolean)
    }

    override fun doInBackground(vararg params: Unit?): Boolean {
        val payload = HashMap<String, String>()
        // Missing bundle entries are sent as empty strings rather than left out, so both keys are
        // always in the payload.
        payload["productshortcut"] = args.getString("productshortcut") ?: ""
        payload["plenigoid"] = args.getString("plenigo_id") ?: ""

        return try {
            // A missing success field, a failed request and unparsable JSON all yield false, so
            // the listener cannot tell an error from a refused purchase.
            JSONObject(NetworkUtils.loadJsonFromRemote(args.getString("URL") ?: "", "POST", false, payload)).optBoolean("success", false)
        } catch (e: ServerErrorException) {
            false
        } catch (e: IOException) {
            false
        } catch (e: JSONException) {
            false
        }
    }

    override fun onPostExecute(result: Boolean) {
        listener.message(result)
    }
}

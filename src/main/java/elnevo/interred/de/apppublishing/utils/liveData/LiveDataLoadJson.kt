package elnevo.interred.de.apppublishing.utils.liveData

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.tasks.AsyncLoadJsonFromRemoteTask
import elnevo.interred.de.apppublishing.tasks.AsyncLoadJsonLocallyTask
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Live Data which loads Json either from remote or locally
 */

class LiveDataLoadJson(private val applicationContext: Context?): MutableLiveData<Bundle>() {


    // * Handler in order to receive info on load status
    class MyLoadHandler(parent: LiveDataLoadJson): Handler() {
        /**
         * Weak, so a load still running does not keep the LiveData alive after its owner is gone.
         */
        val parent: WeakReference<LiveDataLoadJson> = WeakReference(parent)

        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)

            if(msg != null) {
                val bundle: Bundle? = msg.data

                if(bundle != null) {
                    val parent = parent.get()

                    if (parent != null) {
                        // * Pass the received data on to the observers
                        parent.setTheValue(bundle)
                    }

                    // * Give feedback if something went wrong, e.g. a connection error code
                    // * larger than 200
                    if (msg.data.getInt("meesage_connection_error") > 200) {
                        // Runs even if the LiveData was collected; then the safe call skips the
                        // broadcast. A missing code reads as 0 and reports nothing.
                        parent?.onConfigLoadingError(msg.data.getInt("meesage_connection_error"))
                    }
                }
            }
        }
    }


    private val numberOfCores: Int = Runtime.getRuntime().availableProcessors()
    private val keepAliveTimeUnit: TimeUnit = TimeUnit.SECONDS
    private val keepAliveTime: Int = 30
    private val mLocalTaskQueue = LinkedBlockingQueue<Runnable>()
    /**
     * Same sizing as the other loaders: half the cores as threads, e.g. 8 cores gives 4. The queue
     * is unbounded. The local and remote loads share this pool.
     */
    private val mJsonLocalLoadExecutor = ThreadPoolExecutor(numberOfCores shr 1, numberOfCores, keepAliveTime.toLong(), keepAliveTimeUnit, mLocalTaskQueue)




    /**
     * When offline nothing is started and neither a value nor an error is reported.
     */
    fun loadJsonFromRemote(remoteUrl: String, returnType: Int, _doChecksumCheck: Boolean, id: Int, payload: HashMap<String, String>) {
        val appName: String?

        // * Get app name, from the label resource if set, else from the non localized label
        val label: Int? = applicationContext?.applicationInfo?.labelRes
        // labelRes is 0 when the label is no string resource; then the plain label is used.
        appName = if (label != 0) {
            applicationContext?.getString(label!!)
        } else {
            applicationContext?.applicationInfo?.nonLocalizedLabel?.toString()
        }

        // * Make remote access only if online
        if(AppUtils.isNetworkOnline(applicationContext)) {
            // * Load JSON asynchronously
            val handler = MyLoadHandler(this)
            val resolver = applicationContext?.contentResolver ?: null
            val serverRequestMethodString = applicationContext?.getString(R.string.server_preferred_request_method) ?: ""
            // * Check which target is used for storing
            val target = UserConfigurationManager.getTarget(applicationContext)
            // An unresolved app name is passed as an empty string.
            AsyncLoadJsonFromRemoteTask(handler, remoteUrl, resolver, returnType, _doChecksumCheck, serverRequestMethodString, target, id, appName ?: "", payload).executeOnExecutor(mJsonLocalLoadExecutor)
        }
    }


    fun loadJsonLocally(remoteUrl: String, returnType: Int, id: Int) {


        val handler = MyLoadHandler(this)
        val resolver = applicationContext?.contentResolver ?: null
        AsyncLoadJsonLocallyTask(handler, remoteUrl, resolver, returnType, id).executeOnExecutor(mJsonLocalLoadExecutor)

    }

    /**
     * Loads the locally stored data first, then loads from remote
     */

    fun loadJsonFromRemoteAndLocally(remoteUrl: String, returnType: Int, _doChecksumCheck: Boolean, id: Int, payload: HashMap<String, String>) {
        // * Load local data first
        loadJsonLocally(remoteUrl, returnType, id)

        // Both tasks can run in parallel on the shared pool, so observers must not rely on the
        // local bundle arriving before the remote one.
        loadJsonFromRemote(remoteUrl, returnType, _doChecksumCheck, id, payload)
    }


    /**
     * Sets value directly, so it must be called on the main thread.
     */
    fun setTheValue(data: Bundle) {
        this.value = data
    }

    /**
     * Helper Function which sends a local broadcast reporting a config loading error with its
     * error code.
     */

    private fun onConfigLoadingError(errorCode: Int) {
        // Receivers match the action and read the status string and the int error code from the
        // extras.
        val intent = Intent()
        intent.action = "CONFIG_DOWNLOAD_INTENT"

        val bundle = Bundle()
        bundle.putString("CONFIG_DOWNLOAD_STATUS", "CONFIG_ERROR")
        bundle.putInt("CONFIG_ERROR", errorCode)
        intent.putExtras(bundle)

        // * Only send if the application context is available
        applicationContext?.let { LocalBroadcastManager.getInstance(it) }?.sendBroadcast(intent)
    }


}

/*
 * Shared map from PDF URL to local file path, filled as downloads finish. loadPdfFromRemote
 * records files already on disk directly and otherwise queues a loader task on a one-thread
 * executor. The task reports back through LoadHandler, which calls addItem to store the entry and
 * notify observers.
 */
package elnevo.interred.de.apppublishing.utils.liveData

import android.os.Bundle
import android.os.Handler
import android.os.Message

import androidx.lifecycle.MutableLiveData

import elnevo.interred.de.apppublishing.tasks.AsyncSinglePdfLoader

import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class PdfItemLiveData : MutableLiveData<HashMap<String, String>>() {

    companion object {
        /**
         * Single instance created with the companion and returned by getInstance.
         */
        private var instance = PdfItemLiveData()

        fun getInstance(): PdfItemLiveData {
            return instance
        }
    }

    private val numberOfCores = Runtime.getRuntime().availableProcessors()

    // Sets the amount of time an idle thread waits before terminating
    private val keepAliveTimeUnit = TimeUnit.SECONDS
    private val keepAliveTime: Int = 30
    private val mLocalTaskQueue = LinkedBlockingQueue<Runnable>()
    /**
     * One core and one maximum thread, so downloads run one at a time in queue order.
     */
    private val mPdfDownloadExecutor = ThreadPoolExecutor(1, 1,
            keepAliveTime.toLong(), keepAliveTimeUnit, mLocalTaskQueue)

    private var test = 0

    init {
        // Starts with an empty map so the put calls below have a target.
        setValue(HashMap())
    }

    /**
     * Reassigns the current value to itself so observers fire after the map was changed in place.
     */
    fun <T> MutableLiveData<T>.notifyObserver() {
        this.value = this.value
    }

    fun getTest(): Int {
        return test
    }

    fun addItem(url: String, localPath: String) {
        value?.let {
            value?.put(url, localPath)
        }
        notifyObserver()
    }

    fun loadPdfFromRemote(url: String, localPath: String) {
        val file = File(localPath)
        val data = Bundle()
        data.putString("URL", url)
        data.putString("localpath", localPath)
        // An existing file is put into the map without calling notifyObserver.
        if (file.exists()) {
            value?.let {
                value?.put(url, localPath)
            }
        } else {
            AsyncSinglePdfLoader(LoadHandler(this)).executeOnExecutor(mPdfDownloadExecutor, data)
        }
    }

    fun cancel() {
        // Removes only tasks still waiting; a download already running goes on and may still add
        // its entry.
        mPdfDownloadExecutor.queue.clear()
        mPdfDownloadExecutor.purge()
    }

    fun clearValues() {
        // Empties the map in place without notifying observers.
        value?.clear()
    }

    /**
     * Handler receiving the result of the PDF loader task
     */
    class LoadHandler(liveData: PdfItemLiveData) : Handler() {
        // Holds a weak reference to the owning LiveData
        private var parent: WeakReference<PdfItemLiveData>? = null

        override fun handleMessage(msg: Message?) {
            // Only messages with what 67 are handled; an empty or missing local path adds nothing,
            // and nothing happens once the weakly held LiveData is gone.
            if (msg != null && msg.what == 67) {
                val data = msg.data
                val url = data.getString("URL", "")
                val localpath = data.getString("localpath", "")

                if (localpath != null && localpath != "")
                    parent?.get()?.addItem(url, localpath)
            }

            super.handleMessage(msg)
        }

        init {
            parent = WeakReference(liveData)
        }
    }
}

/*
 * Delivers one Bundle holding "URL" and "localpath" for each requested PDF. A file already on disk
 * is published at once; otherwise a loader task downloads it on a pool, and LoadHandler sets the
 * Bundle from its result message as the value.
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

class PdfLiveData : MutableLiveData<Bundle>() {

    private val numberOfCores = Runtime.getRuntime().availableProcessors()

    // Sets the amount of time an idle thread waits before terminating
    private val keepAliveTimeUnit = TimeUnit.SECONDS
    private val keepAliveTime: Int = 30
    private val mLocalTaskQueue = LinkedBlockingQueue<Runnable>()
    /**
     * With 8 cores the pool keeps 4 core threads and allows up to 8.
     */
    private val mPdfDownloadExecutor = ThreadPoolExecutor(numberOfCores shr 1, numberOfCores,
            keepAliveTime.toLong(), keepAliveTimeUnit, mLocalTaskQueue)

    fun loadPdfFromRemote(url: String, localPath: String) {
        val file = File(localPath)
        val data = Bundle()
        data.putString("URL", url)
        data.putString("localpath", localPath)
        if (file.exists()) {
            // setValue here means loadPdfFromRemote must be called on the main thread when the
            // file exists.
            value = data
        } else {
            AsyncSinglePdfLoader(LoadHandler(this)).executeOnExecutor(mPdfDownloadExecutor, data)
        }
    }

    override fun setValue(value: Bundle?) {
        super.setValue(value)
    }

    /**
     * Handler receiving the result of the PDF loader task
     */
    class LoadHandler(liveData: PdfLiveData) : Handler() {
        // Holds a weak reference to the owning LiveData
        private var parent: WeakReference<PdfLiveData>? = null

        /**
         * Only messages with what 67 and a data Bundle update the value, and only while the weakly
         * held LiveData still exists.
         */
        override fun handleMessage(msg: Message?) {
            if (msg != null && msg.what == 67) {
                val data = msg.data

                if (data != null)
                    parent?.get()?.value = data
            }

            super.handleMessage(msg)
        }

        init {
            parent = WeakReference(liveData)
        }
    }
}

/*
 * Downloads a PDF and its metadata through an AsyncPdfLoaderTask on this object's own thread pool.
 * Every message the task sends becomes the LiveData value. The handler keeps only a weak reference
 * to this object, so messages that arrive after it has been collected are dropped.
 */
package elnevo.interred.de.apppublishing.utils.liveData

import android.os.Handler
import android.os.Message
import android.util.Log
import androidx.lifecycle.MutableLiveData
import elnevo.interred.de.apppublishing.utils.AsyncPdfLoaderTask
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class LiveDataPdfLoader: MutableLiveData<Message>() {
    private val tag = LiveDataPdfLoader::class.java.simpleName

    /**
     * The no-argument Handler constructor binds it to the Looper of the calling thread.
     * downloadPdf should run on the main thread, because setting the value is only allowed there.
     */
    class PdfDownloadHandler(private val parentReference: WeakReference<LiveDataPdfLoader>): Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            val parent = parentReference.get()

            if (parent != null) {
                // * Every received message, interim ones included, is passed on to the LiveData
                parent.value = msg
            }
        }

    }

    private val numberOfCores: Int = Runtime.getRuntime().availableProcessors()

    private val keepAliveTimeUnit: TimeUnit = TimeUnit.SECONDS
    private val keepAliveTime: Int = 30
    private val mLocalTaskQueue = LinkedBlockingQueue<Runnable>()
    private val mPdfDownloadExecutor = ThreadPoolExecutor(numberOfCores shr 1, numberOfCores, keepAliveTime.toLong(), keepAliveTimeUnit, mLocalTaskQueue)




    // * Load PDF from mUrl and save it into mDirToSave
    fun downloadPdf(mUrl: String, mDirToSave: String, publishDate: String, regionId: String, urlToThumbnail: String, pdfHeadline: String, pdfOverline: String, database: DatabaseStandard?) {

        // A null database means the task is never created, and the error is only logged. The same
        // log line appears if executeOnExecutor returns null.
        if(database == null || AsyncPdfLoaderTask(mUrl, mDirToSave, publishDate, regionId, urlToThumbnail, pdfHeadline, pdfOverline, PdfDownloadHandler(WeakReference(this)), database).executeOnExecutor(mPdfDownloadExecutor) == null) {
            Log.e(tag, "Pdf Download Database Error")
        }
    }



}

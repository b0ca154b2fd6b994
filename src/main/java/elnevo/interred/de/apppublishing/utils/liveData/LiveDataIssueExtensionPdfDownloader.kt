package elnevo.interred.de.apppublishing.utils.liveData

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import androidx.lifecycle.MutableLiveData
import elnevo.interred.de.apppublishing.utils.AsyncIssueExtensionPdfDownloaderTask
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard
import com.bumptech.glide.Glide
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Live Data which handles the asynchronous pdf download process and Glide thumbnail preloading
 */

class LiveDataIssueExtensionPdfDownloader: MutableLiveData<Triple<Boolean, String?, String?>?>() {

    /**
     * Holds the LiveData only weakly, so a pending message does not keep it alive; once it is
     * gone, updates are dropped. Handler() binds to the creating thread's looper, and setting
     * value needs the main thread.
     */
    class DownloadHandler(private val parentReference: WeakReference<LiveDataIssueExtensionPdfDownloader>): Handler() {

        override fun handleMessage(msg: Message?) {
            val parent = parentReference.get()

            if (parent != null && msg != null) {
                // * Bundle could be null on a handler - then nothing is reported
                val bundle: Bundle? = msg.data

                if (bundle != null) {
                    // * Get the path we just got
                    val localPath = bundle.getString("localpath")
                            // * Get the progress we just got (empty if missing)
                    val progress = bundle.getString("progress") ?: ""
                    // * Get if the download just started
                    val downloadJustStarted = bundle.getBoolean("startup_autodownload_enabled", false)

                    // * Set the value of this live data of type multiple-return-value
                    parent.value = Triple(downloadJustStarted, progress, localPath)
                }
            }

        }
    }

    private val numberOfCores: Int = Runtime.getRuntime().availableProcessors()
    private var currentTask: AsyncIssueExtensionPdfDownloaderTask? = null
    private var databaseStandard: DatabaseStandard? = null
    private val keepAliveTimeUnit: TimeUnit = TimeUnit.SECONDS
    private val keepAliveTime: Int = 30
    private val mLocalTaskQueue = LinkedBlockingQueue<Runnable>()
    /**
     * Core size is half the cores and max is all of them, e.g. 8 cores gives 4 threads. The
     * unbounded queue means it never grows past core size. With 1 core the core size is 0 and
     * tasks run one at a time.
     */
    private val mIssueDownloadExecutor = ThreadPoolExecutor(numberOfCores shr 1, numberOfCores, keepAliveTime.toLong(), keepAliveTimeUnit, mLocalTaskQueue)

    fun downloadIssue(theOnlineUrl: String, title: String, subTitle: String, region: String, dateLong: Long?, imageUrl: String, imageUrlMaxTextureSize: String, baseUrl: String, preferredRequestMethod: String, cacheDir: String, filesDir: String, database: DatabaseStandard, context: Context) {

        // * Save the database connection


        databaseStandard = database

        // Each call replaces currentTask, so only the latest download can be cancelled.
        this.currentTask = AsyncIssueExtensionPdfDownloaderTask(theOnlineUrl, title, subTitle, region, dateLong, imageUrl, imageUrlMaxTextureSize, baseUrl, preferredRequestMethod, cacheDir, filesDir, DownloadHandler(WeakReference(this)), database)
        // * Start the Asynctask by using custom executor
        currentTask?.executeOnExecutor(mIssueDownloadExecutor)

        // * Start preloading the Glide cover
        Glide.with(context)
                .load(imageUrlMaxTextureSize)
                .preload()

    }

    fun cancelDownload() {
        // Clears the last progress for observers first. Cancelling only sets a flag on the task;
        // nothing is interrupted here.
        value = null

        // * Cancel the running download
        this.currentTask?.hasBeenCancelled = true
    }
}

/*
 * Runs a bound Android service that fetches the remote app configuration and writes each of its
 * sections to content-provider tables, the database or user preferences, and that also performs
 * login and permission requests and downloads issue pages for offline reading. Each network job is
 * an AsyncTask run on the service's own thread pool. Its result comes back through a small static
 * Handler subclass that holds the service weakly and calls one of the private callbacks. Issue
 * downloads share one queue: downloadsInQueue maps an issue URL to its page list,
 * urlOfRunningDownload marks the single issue in progress, and pages are fetched one at a time,
 * each completion clearing its slot and starting the next. Progress and results reach the UI
 * through one notification id, LiveData accessors and local broadcasts, and clients reach the
 * public operations through the binder stub built in init.
 */
package elnevo.interred.de.apppublishing

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.util.Log
import android.util.Pair

import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import elnevo.interred.de.apppublishing.tasks.AsyncConfigLoaderTask
import elnevo.interred.de.apppublishing.tasks.AsyncIssueDownloadTask
import elnevo.interred.de.apppublishing.tasks.AsyncJsonLoaderTask
import elnevo.interred.de.apppublishing.tasks.AsyncLoginTask
import elnevo.interred.de.apppublishing.tasks.AsyncPermissionFetcher
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.ImageLoader
import elnevo.interred.de.apppublishing.utils.JSONParser
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.TrackingManager
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract
import elnevo.interred.de.apppublishing.utils.createPdfThumbnail
import elnevo.interred.de.apppublishing.utils.contracts.ContentContract
import elnevo.interred.de.apppublishing.utils.contracts.ImageContract
import elnevo.interred.de.apppublishing.utils.liveData.AccessorLiveDataBuyProduct
import elnevo.interred.de.apppublishing.utils.liveData.AccessorLiveDataIssueDownloadProgress
import elnevo.interred.de.apppublishing.utils.liveData.PdfItemLiveData

import pridano.interred.de.datalibrary.data.AdObject
import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.data.RegionData
import pridano.interred.de.datalibrary.data.ResponseObject
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard
import pridano.interred.de.datalibrary.database.standard.entity.EntityContent
import pridano.interred.de.datalibrary.database.standard.entity.EntityFeature
import pridano.interred.de.datalibrary.database.standard.entity.EntityFeatureConfig
import pridano.interred.de.datalibrary.database.standard.entity.EntityHtAccess
import pridano.interred.de.datalibrary.database.standard.entity.EntityPushScreen

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.shockwave.pdfium.PdfiumCore

import java.io.File
import java.lang.ref.WeakReference
import java.net.Authenticator
import java.net.PasswordAuthentication
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.plus

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Extends LifecycleService so the service can act as the lifecycle owner passed to
 * PdfItemLiveData.removeObservers, and implements CoroutineScope through scope, whose Job is
 * cancelled in onDestroy.
 */
class ContentService : LifecycleService(), CoroutineScope {
    /**
     * Adding a fresh Job to MainScope replaces the Job element of its context, so cancel() in
     * onDestroy cancels exactly this Job and every coroutine started in this scope.
     */
    private val scope: CoroutineScope = MainScope() + Job()
    /**
     * Created in init and shared by every AsyncTask this service starts: config, login, permission
     * and issue JSON loaders. It is shut down in onDestroy, after which no new task is accepted.
     */
    private val mThreadPoolExecutor: ThreadPoolExecutor
    /**
     * Returned from every onBind. Each stub method forwards straight to the method of the same
     * name on this service, so binder clients see the same behaviour as in-process callers.
     */
    private val mBinder : ContentServiceInterface.Stub

    /**
     * Progress notification of the running issue. updateNotification acts only while this is
     * non-null and sets it back to null after posting the completion or error notice, so later
     * updates for the same issue are ignored until startNextIssueDownloadInQueue builds a new one.
     */
    private var mNotification : Notification? = null

    /**
     * Page total of the running issue, or -1 when no issue is being counted. It is set when an
     * issue starts, and is reset to -1 when the notification reports completion or an error.
     */
    private var totalPagesOfCurrentDownload: Int = -1
    /**
     * Pages counted as finished for the running issue, -1 when idle. handlePageDownloaded turns -1
     * into 0 before incrementing, so the first finished page of a fresh issue gives 1, and
     * startNextIssueDownloadInQueue presets it to the pages already present when resuming.
     */
    private var itemDownloadCounter: Int = -1

    /**
     * Insertion-ordered, so the first key is always the next issue started. Each value holds one
     * (local path, remote URL) pair per page; a finished page's pair is replaced by null instead
     * of being removed, which keeps the page indices held by pending handlers valid.
     */
    private val downloadsInQueue : LinkedHashMap<String, ArrayList<Pair<String?, String?>?>> = LinkedHashMap()
    /**
     * Page total per issue URL. When resuming it can exceed the page list size, because pages
     * already on disk are counted in the total but are not queued.
     */
    private val downloadTotalCounts : HashMap<String, Int> = HashMap()
    /**
     * Key of the issue whose pages are being fetched. While it is non-null,
     * startNextIssueDownloadInQueue starts nothing else; it is cleared by
     * removeCurrentDownloadFromQueue.
     */
    private var urlOfRunningDownload : String? = null
    /**
     * Issues added to the current batch. It is raised by addDownloadToQueue, lowered by
     * cancelDownload and reset to 0 when the queue is found empty; the notification title shows a
     * counter only when this is above 1.
     */
    private var issueDownloadTotal: Int = 0
    /**
     * Position of the running issue within the batch, raised each time
     * startNextIssueDownloadInQueue starts an issue with pages. Example: with issueDownloadTotal
     * 4, the third issue started gives the title suffix 3/4.
     */
    private var currentIssueDownload: Int = 0

    /**
     * Makes the service itself a CoroutineScope backed by scope, so coroutines launched on it end
     * when onDestroy cancels.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    companion object {
        /**
         * Progress, completion and error notices all use this one id, so each replaces the
         * previous one, and cancelDownload can remove whichever is showing.
         */
        private val NOTIFICATION_ID= 343
        private val TAG = ContentService::class.java.simpleName

        /**
         * Channel used on API 26 and later. updateNotification creates it with high importance and
         * startNextIssueDownloadInQueue with low importance, under the same id and texts.
         */
        private const val CHANNEL_ID= "AUTOMATIC DOWNLOAD CHANNEL"
    }

    /**
     * super.onBind lets LifecycleService move its lifecycle forward on bind; its return value is
     * discarded in favour of mBinder.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return mBinder
    }

    /**
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it; all work here is triggered through the binder.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        return Service.START_NOT_STICKY
    }

    /**
     * Returns true for both the running issue and any waiting one, since both remain keys of
     * downloadsInQueue. A relative path is first made absolute with the selected region's scheme
     * and host, matching the keys resumeDownload stores; without a stored region the path is
     * looked up as given.
     */
    fun isDownloadRunning(mUrl: String): Boolean {
        var url = mUrl

        // Any URL beginning with "http", including "https", is treated as already absolute.
        if (!url.startsWith("http")) {
            val selectedRegion = UserConfigurationManager.getPropertySerializable(this, "user_selected_region")

            if (selectedRegion is RegionData) {
                url= NetworkUtils.buildNetworkUri(selectedRegion.currSchemeAndHost, url).toString()
            }
        }

        return downloadsInQueue.containsKey(url)
    }

    /**
     * Reports the failure to the progress LiveData with the caller's URL as given, before that URL
     * is normalised. Removing the running issue resets its state but does not stop its page task
     * in flight. When that task reports, urlOfRunningDownload is null, so startDownloadOfNextPage
     * moves on to the next queued issue; this method starts none itself.
     */
    private fun cancelDownload(mUrl: String) {
        AccessorLiveDataIssueDownloadProgress.downloadFailed(mUrl)
        var url = mUrl
        val selectedRegion = UserConfigurationManager.getPropertySerializable(this, "user_selected_region")

        if (selectedRegion is RegionData) {
            if (!url.startsWith("http")) {
                url = NetworkUtils.buildNetworkUri(selectedRegion.currSchemeAndHost,url).toString()
            }
        }

        // Removes the URL whether it is the running issue or a waiting one; an unknown URL leaves
        // the queue unchanged.
        removeDownloadFromQueueWithUrl(url)

        // The notification is removed only when no issue remains, so cancelling one of several
        // keeps the progress notice of the others.
        if (downloadsInQueue.isEmpty()) {
            val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(NOTIFICATION_ID)
        }

        // Decremented whether or not the URL was found in the queue.
        issueDownloadTotal--
    }

    /**
     * Finished tasks are collected first and removed afterwards, so the spawned-task list is not
     * changed while forEach walks it. BitmapHandler and PdfHandler call this after every message
     * they receive.
     */
    fun cleanUpSpawnedTasks() {
        val toBeRemovedItems = ArrayList<AsyncTask<*,*,*>>()
        ImageLoader.getSpawnedTasks().forEach {spawnedTask ->
            if (spawnedTask.status == AsyncTask.Status.FINISHED) {
                toBeRemovedItems.add(spawnedTask)
            }
        }
        ImageLoader.getSpawnedTasks().removeAll(toBeRemovedItems)
    }

    /**
     * Rebuilds the page list of an issue whose JSON is cached, queueing only the pages whose file
     * is missing, then calls startNextIssueDownloadInQueue. Without a stored region, cached JSON
     * or missing pages, that final call is the only effect.
     */
    private fun resumeDownload(mUrl: String) {
        var contentJson = ""
        var url = mUrl
        val pageDownloadList = ArrayList<Pair<String?, String?>?>()
        var totalValidPagesToDownload = 0
        val selectedRegion = UserConfigurationManager.getPropertySerializable(this, "user_selected_region")

        if (selectedRegion is RegionData) {
            if (!url.startsWith("http")) {
                url = NetworkUtils.buildNetworkUri(selectedRegion.currSchemeAndHost, url).toString()
            }

            // Cached issue JSON is looked up by the absolute request URL, the same key
            // issueDownloaded writes; only the first matching row is read.
            val cursor = contentResolver.query(
                    ContentContract.ContentData.CONTENT_URI,
                    arrayOf(ContentContract.ContentData.JSON_CONTENT),
                    ContentContract.ContentData.REQUEST_URL + " = ?",
                    arrayOf(url),
                    null
            )

            if (cursor != null) {
                // An empty cursor and a null cursor both leave contentJson empty, which skips all
                // page checks below.
                contentJson = if (cursor.count > 0) {
                    cursor.moveToFirst()
                    cursor.getString(cursor.getColumnIndex(ContentContract.ContentData.JSON_CONTENT))
                } else {
                    ""
                }

                cursor.close()
            }

            if (contentJson!="") {
                val responseObject: ResponseObject? = JSONParser.transformJsonToDataObject(contentJson)

                responseObject?.let {responseObject ->
                    responseObject.dataObject?.children?.let { children ->
                        if (children.size> 0) {
                            // Only the first child of the root is read; its own children are the
                            // pages of the issue, and a first child without children gives no
                            // pages.
                            val childObject: DataObjectRefactored? = children[0]

                            var allChildren : ArrayList<DataObjectRefactored> = if (childObject?.children!=null) {
                                children[0].children!!
                            } else {
                                ArrayList<DataObjectRefactored>()
                            }

                            allChildren.forEach {child ->
                                val contentObject = AppUtils.findContentObjectByType(child, 11)

                                contentObject?.url?.let {pictureUrl ->
                                    val isPdfDownloadRequired : Boolean

                                    // Empty URLs are skipped without being counted in
                                    // totalValidPagesToDownload.
                                    if (pictureUrl!="") {
                                        if (!pictureUrl.endsWith(".pdf")) {
                                            // For an image page, the image-table row for its
                                            // original-size URL tells where the file was stored.
                                            val imageCursor = contentResolver.query(
                                                    ImageContract.ImageEntry.CONTENT_URI,
                                                    arrayOf(ImageContract.ImageEntry.IMAGE_LOCAL_PATH),
                                                    ImageContract.ImageEntry.IMAGE_URL + " = ?",
                                                    arrayOf(
                                                            AppUtils.buildUrlForImageWithBaseUrlInOriginalSize(
                                                                    this,
                                                                    pictureUrl,
                                                                    selectedRegion.currSchemeAndHost
                                                            )
                                                    ),
                                                    null
                                            )

                                            // An image must be fetched again when there is no row,
                                            // the stored path is empty, or the path is missing or
                                            // is a directory; a null cursor leaves this false, so
                                            // the page is not queued.
                                            var hasToBeDownloaded = false

                                            if (imageCursor!=null) {
                                                hasToBeDownloaded = if (imageCursor.count > 0) {
                                                    imageCursor.moveToFirst()

                                                    val imagePath = imageCursor.getString(imageCursor.getColumnIndex(ImageContract.ImageEntry.IMAGE_LOCAL_PATH))

                                                    if (""!=imagePath) {
                                                        val imageFile = File(imagePath)

                                                        !imageFile.exists() || imageFile.isDirectory
                                                    } else {
                                                        true
                                                    }

                                                } else {
                                                    true
                                                }

                                                imageCursor.close()
                                            }

                                            isPdfDownloadRequired = hasToBeDownloaded
                                        } else {
                                            // PDF pages are cached in cacheDir under a path
                                            // derived from a hash of the absolute URL, as they are
                                            // queued below. If the hash
                                            // algorithm is unavailable, no path can be derived,
                                            // the page counts as present and is not queued.
                                            val path = try {
                                                AppUtils.getRandomTempFileWithoutCreating(
                                                        if (pictureUrl.startsWith("http")) pictureUrl else NetworkUtils.buildNetworkUri(selectedRegion.currSchemeAndHost, pictureUrl).toString(),
                                                        applicationContext.cacheDir.absolutePath
                                                )
                                            } catch (nsae : NoSuchAlgorithmException) {
                                                nsae.printStackTrace()
                                                null
                                            }

                                            val pdfFile = if (path!=null) {
                                                File(path)
                                            } else {
                                                null
                                            }

                                            if (pdfFile!=null) {
                                                // A PDF counts as present if its cache file exists;
                                                // file length is not checked here, while
                                                // checkIfIssueDownloadIsComplete also requires a
                                                // length above zero.
                                                isPdfDownloadRequired = !pdfFile.exists()
                                            } else {
                                                isPdfDownloadRequired = false
                                            }
                                        }

                                        if (isPdfDownloadRequired) {
                                            // Queued PDF pairs hold the cache file path derived
                                            // from the absolute URL, the same derivation used for
                                            // the existence check above and by
                                            // checkIfIssueDownloadIsComplete.
                                            if (pictureUrl.endsWith(".pdf")) {
                                                var validUrl = Uri.parse(pictureUrl)

                                                if (!validUrl!!.toString().startsWith("http")) {
                                                    validUrl = NetworkUtils.buildNetworkUri(selectedRegion.currSchemeAndHost, pictureUrl)
                                                }

                                                // If hashing fails, the path becomes empty.
                                                // startDownloadOfNextPage skips pairs with an empty
                                                // path, so such a page is never fetched.
                                                val localFilePath = try {
                                                    AppUtils.getRandomTempFileWithoutCreating(
                                                            validUrl!!.toString(),
                                                            cacheDir.absolutePath
                                                    )
                                                } catch (nsae : NoSuchAlgorithmException) {
                                                    ""
                                                }

                                                pageDownloadList.add(Pair(localFilePath, validUrl.toString()))
                                            } else {
                                                // Image pages are queued with filesDir itself as the
                                                // local path, not a file path. getRandomTempFile
                                                // below only decides whether the pair is added: it
                                                // is added when the call does not throw.
                                                val validUrl = NetworkUtils.buildNetworkUri(selectedRegion.currSchemeAndHost, pictureUrl)!!.toString()
                                                val bestUrl: String = AppUtils.buildUrlForImageInOriginalSize(applicationContext, validUrl)

                                                var randomTempPath: String? = null

                                                try {
                                                    randomTempPath = AppUtils.getRandomTempFile(
                                                            bestUrl.substring(bestUrl.indexOf("/", 0), bestUrl.length),
                                                            filesDir.absolutePath
                                                    )
                                                } catch (nsae : NoSuchAlgorithmException) {
                                                    nsae.printStackTrace()
                                                }

                                                if (randomTempPath!=null) {
                                                    pageDownloadList.add(Pair(filesDir.absolutePath, bestUrl))
                                                }
                                            }
                                        }

                                        // Counts every page with a non-empty URL, queued or not,
                                        // so this total minus the queue size is the number of
                                        // pages already on disk.
                                        totalValidPagesToDownload++
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Example: 20 pages with URLs, 5 of them missing. Progress continues at 15 of 20, and
            // the queue stores total 20 with 5 pairs, so startNextIssueDownloadInQueue later
            // presets the counter to 20 - 5 = 15. With nothing missing, nothing is queued and the
            // progress LiveData is not touched.
            if (pageDownloadList.size > 0) {
                AccessorLiveDataIssueDownloadProgress.continueWith(totalValidPagesToDownload, (totalValidPagesToDownload - pageDownloadList.size), url)
                addDownloadToQueue(url, pageDownloadList, totalValidPagesToDownload)
            }
        }

        // Runs even when nothing was queued, so any waiting issue is started if none is running.
        startNextIssueDownloadInQueue()
    }

    /**
     * Returns true when the number of pages with a usable local file equals the number of pages in
     * the cached issue JSON. It returns false when no JSON is cached for the URL.
     */
    fun checkIfIssueDownloadIsComplete(mUrl: String): Boolean {
        var dataJson = ""
        var totalMainPages = -1
        var downloadedMainPages = 0
        var url = mUrl
        var isComplete = false

        val selectedRegion = UserConfigurationManager.getPropertySerializable(this, "user_selected_region")
        // Without a stored region, no page is checked, so downloadedMainPages stays 0. The result
        // is then true only for an issue with zero pages.
        val isRegionIdKnown = selectedRegion is RegionData
        val schemeAndHost = if (selectedRegion is RegionData) selectedRegion.currSchemeAndHost else ""

        if (isRegionIdKnown && !url.startsWith("http")) {
            url = NetworkUtils.buildNetworkUri(schemeAndHost, url).toString()
        }

        // Reads the cached JSON through the database DAO directly, whereas resumeDownload reads
        // the same content through the content provider.
        var db = DatabaseStandard.getInstance(applicationContext)
        val contentEntry: EntityContent? = db?.daoContentTable()?.getOneEntityContentWithRequestUrl(url)

        if (contentEntry!=null) {
            dataJson = contentEntry.json ?: ""
        }

        if (dataJson != "") {
            val responseObject: ResponseObject? = JSONParser.transformJsonToDataObject(dataJson)

            responseObject?.let {responseObject ->
                val children = responseObject.dataObject?.children
                val childObject: DataObjectRefactored? = children?.get(0)

                // A first child without children yields an empty list, so totalMainPages becomes
                // 0.
                val allChildren : ArrayList<DataObjectRefactored> = childObject?.children ?: ArrayList<DataObjectRefactored>()

                // The total includes pages with no type-11 content or an empty URL; such pages are
                // never counted as downloaded, so an issue that has them never reports complete.
                totalMainPages = allChildren.size

                allChildren.forEach {child ->
                    val contentObject = AppUtils.findContentObjectByType(child, 11)

                    contentObject?.url?.let {pictureUrl ->
                        if (""!=pictureUrl) {
                            if (isRegionIdKnown) {

                                if (!pictureUrl.endsWith("pdf")) {
                                    // An image page counts if either of two image-table rows, for
                                    // the max-texture-size URL or the original-size URL, points to
                                    // an existing regular file.
                                    val dirtyUrls : Array<String?> = arrayOfNulls<String?>(2)

                                    dirtyUrls[0] = AppUtils.buildUrlForImageWithMaxTextureSize(
                                            applicationContext,
                                            contentObject.url,
                                            true
                                    )
                                    dirtyUrls[1] = AppUtils.buildUrlForImageWithBaseUrlInOriginalSize(
                                            applicationContext,
                                            contentObject.url,
                                            schemeAndHost
                                    )

                                    val imageEntry = db?.daoImageTable()?.getMultipleEntityImageWithImageUrls(dirtyUrls)

                                    if (imageEntry != null) {
                                        for (entityImage in imageEntry) {
                                            val localPath = entityImage.component3()

                                            if (""!=localPath) {
                                                val imageFile = File(localPath)

                                                if (imageFile.exists()&&!imageFile.isDirectory) {
                                                    // The loop breaks at the first usable row, so a page
                                                    // with both rows present still counts once.
                                                    downloadedMainPages++
                                                    break
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // A PDF page is located the same way it was stored: the
                                    // absolute URL is hashed into a path under cacheDir.
                                    var fileName = contentObject.url

                                    if (!fileName.startsWith("http")) {
                                        fileName = NetworkUtils.buildNetworkUri(schemeAndHost, fileName).toString()
                                    }

                                    var path: String = ""

                                    try {
                                        path = AppUtils.getRandomTempFileWithoutCreating(
                                                fileName,
                                                cacheDir.absolutePath
                                        )
                                    } catch (e: NoSuchAlgorithmException) { }

                                    // If hashing failed, path stays empty and the page is not
                                    // counted. Otherwise the file must exist, be a regular file
                                    // and be longer than zero bytes.
                                    if (""!=path) {
                                        val pdfFile = File(path)
                                        if (pdfFile.exists() && !pdfFile.isDirectory&&pdfFile.length()>0L) {
                                            downloadedMainPages++
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Example: 12 pages in the JSON and 12 usable files gives true; 11 files gives false.
            isComplete = (downloadedMainPages == totalMainPages)
        }

        return isComplete
    }

    /**
     * Copies only the String-to-String entries of the map into popupData, then requests the issue
     * JSON at its offline_url. The reply reaches IssueDownloadHandler, where what 67 leads to
     * issueDownloaded. Without an offline_url nothing is started; a map that is not a HashMap goes
     * to downloadError.
     */
    fun fetchIssueFromRemote(map : Map<*, *>) {
        if (map is HashMap<*, *>) {
            val popupData : HashMap<String,String> = HashMap()

            map.keys.forEach {key ->
                if (key is String) {
                    val inspectedObject = map.get(key)

                    if (inspectedObject is String) {
                        popupData.put(key, inspectedObject)
                    }

                }
            }

            popupData.get("offline_url")?.let { url ->
                val requestUri = if (url.startsWith("http")) {
                    url.indexOf('/', 8).let { if (it >= 0) url.substring(0, it) else url }
                } else {
                    url
                }

                val requestHeaders : HashMap<String,String> = java.util.HashMap()

                // Basic-auth credentials stored for that base by onConfigLoadingSuccess travel to
                // the loader task in the header map; without an entry, the map stays empty.
                val htAccess = DatabaseStandard.getInstance(applicationContext)?.daoHtAccessTable()?.getHtAccessByBaseUrl(requestUri)

                if (htAccess!=null) {
                    requestHeaders["HT_ACCESS_USERNAME"] = htAccess.username
                    requestHeaders["HT_ACCESS_PASSWORD"] = htAccess.password
                }

                val preferredRequestMethod = getString(R.string.server_preferred_request_method)

                // The handler binds to the looper of the thread calling this method; the loader
                // reports back through it.
                val issueDownloadHandler = IssueDownloadHandler(this)

                AsyncJsonLoaderTask(url, preferredRequestMethod, requestHeaders, popupData, issueDownloadHandler)
                        .executeOnExecutor(mThreadPoolExecutor)
            }
        } else {
            downloadError(null)
        }
    }

    /**
     * A maxSize above -1 refreshes the progress text. Once itemDownloadCounter equals
     * totalPagesOfCurrentDownload, it posts the completion notice instead. A maxSize of -1, from
     * offlineDownloadError, posts the error notice. Both branches do nothing while mNotification
     * is null and set it to null after the final notice, so repeated completion or error calls for
     * one issue show only once.
     */
    private fun updateNotification(maxSize: Int) {
        mNotification?.let {
            if (maxSize>-1) {
                val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                val builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)

                // Ensures the channel exists before notifying on API 26 and later; creating it
                // again with the same id on each update is how the code keeps this step simple.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val notificationChannel = NotificationChannel(
                            CHANNEL_ID,
                            applicationContext.getString(R.string.pdf_autodownload_notification_channel_title),
                            NotificationManager.IMPORTANCE_HIGH
                    )

                    notificationChannel.description = this.applicationContext.getString(R.string.pdf_autodownload_notification_channel_description)

                    notificationManager?.createNotificationChannel(notificationChannel)
                }

                builder.setSmallIcon(R.drawable.stat_download_arrow_active)
                builder.priority = 4

                var title = applicationContext.getString(R.string.pdf_autodownload_notification_title)

                // Example: the third of four queued issues gets the title plus " 3/4"; a single
                // issue shows no counter.
                if (issueDownloadTotal>1) {
                    title+= " "+currentIssueDownload+ "/"+issueDownloadTotal
                }

                builder.setContentTitle(title)
                // The German progress text reads from the shared counters, for example "Seite 7
                // von 20 heruntergeladen." for page 7 of 20.
                builder.setContentText("Seite "+itemDownloadCounter+" von "+totalPagesOfCurrentDownload+" heruntergeladen.")

                mNotification = builder.build()

                if (notificationManager != null) {
                    notificationManager.notify(NOTIFICATION_ID, mNotification)

                    // On completion, the PdfItemLiveData observers owned by this service are
                    // removed and its values cleared, and both counters return to -1. The same id
                    // is then posted again with the done icon and the German completion text, so
                    // it replaces the progress notice.
                    if (itemDownloadCounter==totalPagesOfCurrentDownload) {
                        PdfItemLiveData.getInstance().removeObservers(this)
                        PdfItemLiveData.getInstance().clearValues()

                        totalPagesOfCurrentDownload = -1
                        itemDownloadCounter = -1

                        builder.setSmallIcon(R.drawable.stat_sys_download_done_static)
                        builder.setContentTitle("Download abgeschlossen")
                        builder.setContentText("Die neue ePaper-Ausgabe steht ab sofort für Sie zur Verfügung.")
                        builder.setStyle(NotificationCompat.BigTextStyle().bigText("Die neue ePaper-Ausgabe steht ab sofort für Sie zur Verfügung."))

                        mNotification = builder.build()

                        notificationManager.notify(NOTIFICATION_ID, mNotification)

                        mNotification = null
                    }
                }
            } else {
                // Counters are reset before the error notice so the next issue starts from -1. The
                // error notice reuses the notification id, replacing the progress notice.
                totalPagesOfCurrentDownload = -1
                itemDownloadCounter = -1

                val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                val builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val notificationChannel = NotificationChannel(
                            CHANNEL_ID,
                            applicationContext.getString(R.string.pdf_autodownload_notification_channel_title),
                            NotificationManager.IMPORTANCE_HIGH
                    )

                    notificationChannel.description = this.applicationContext.getString(R.string.pdf_autodownload_notification_channel_description)

                    notificationManager?.createNotificationChannel(notificationChannel)
                }

                builder.priority = 4
                builder.setSmallIcon(R.drawable.stat_sys_download_done_static)

                builder.setContentTitle("Download Fehler")
                builder.setContentText("Der Download der Ausgabe konnte nicht abgeschlossen werden. Bitte versuchen Sie es erneut.")
                builder.setStyle(NotificationCompat.BigTextStyle().bigText("Der Download der Ausgabe konnte nicht abgeschlossen werden. Bitte versuchen Sie es erneut."))

                mNotification = builder.build()

                notificationManager?.notify(NOTIFICATION_ID, mNotification)

                mNotification = null
            }
        }
    }

    /**
     * Logs an analytics event, catching and printing an IllegalStateException from it. It then
     * resolves the "base" and "epaper" entries of the config URL table and builds the download URI
     * with the app-output query parameter, before choosing between the issue-download task and
     * initAutoDownload.
     */
    private fun startAutoDownload() {
        try {
            Answers.getInstance().logCustom(CustomEvent("Autodownload Initialized"));
        } catch (ise: IllegalStateException) {
            ise.printStackTrace()
        }

        var localeDownloadUrl: String? = null
        var baseUrl: String? = null

        var cursor = contentResolver.query(
                ConfigContract.UrlEntry.CONTENT_URI,
                arrayOf("VALUE"),
                "KEY = ?",
                arrayOf("base"),
                null
        )

        if (cursor != null) {
            // Only the first row's VALUE is read; a missing row or a null cursor leaves baseUrl
            // null until the resource fallback below.
            baseUrl = if (cursor.count > 0) {
                cursor.moveToFirst()
                cursor.getString(cursor.getColumnIndex("VALUE"))
            } else {
                null
            }

            cursor.close()
        }

        // After this line baseUrl is non-null, taken from the table or else from the base_url
        // resource.
        baseUrl = baseUrl ?: getString(R.string.base_url)

        cursor = contentResolver.query(
                ConfigContract.UrlEntry.CONTENT_URI,
                arrayOf("VALUE"),
                "KEY = ?",
                arrayOf("epaper"),
                null
        )

        if (cursor != null) {
            if ((cursor.count) > 0) {
                cursor.moveToFirst()
                localeDownloadUrl = cursor.getString(cursor.getColumnIndex("VALUE"))
            }

            cursor.close()
        }

        // An absolute epaper URL is used as it stands. A relative or missing one is joined to the
        // base, a missing one being passed as an empty path. Both get the app-output query
        // parameter appended.
        val uri: Uri = if (localeDownloadUrl != null && localeDownloadUrl.startsWith("http")) {
            Uri.parse(localeDownloadUrl).buildUpon()
                    .appendQueryParameter(
                            getString(R.string.server_app_output_param_key),
                            getString(R.string.server_app_output_param_value)
                    )
                    .build()
        } else {
            if (baseUrl != null) {
                NetworkUtils.buildNetworkUri(
                        baseUrl,
                        localeDownloadUrl ?: ""
                )
                        .buildUpon()
                        .appendQueryParameter(
                                getString(R.string.server_app_output_param_key),
                                getString(R.string.server_app_output_param_value)
                        )
                        .build()
            } else {
                Uri.parse(localeDownloadUrl)
            }
        }

        if (UserConfigurationManager.getAutoDownloadActive(applicationContext)&&"flavor_a".contains("flavor_b")) {
            AsyncIssueDownloadTask(applicationContext, applicationContext.resources, DatabaseStandard.getInstance(this), WeakReference(this))
                    .executeOnExecutor(mThreadPoolExecutor)
        } else if(!UserConfigurationManager.getAutoDownloadActive(applicationContext)) {
            // initAutoDownload runs on a new plain Thread rather than on the caller's thread or
            // the pool, with the URI built above.
            object : Thread() {
                override fun run() {
                    AppUtils.initAutoDownload(applicationContext, uri)

                    super.run()
                }
            }.start()
        }
    }

    /**
     * Collects the stored config checksum and the "base" and "authenticate" URLs from the config
     * provider, builds the login URL with the app-output parameter, and passes URL, username,
     * password, request method and checksum as positional arguments to AsyncLoginTask.
     * LoginHandler then routes the reply to onLoginSuccess, onLoginError or onLoginProgress.
     */
    private fun performLogin(username: String, password: String) {
        val loginHandler : LoginHandler = LoginHandler(this)

        val task = AsyncLoginTask(loginHandler)
        var base: String = ""
        var authenticate: String = ""
        var checksum : String = ""

        val checksumCursor = contentResolver.query(
                ConfigContract.CONFIG_URI,
                null,
                null,
                null,
                null
        )

        if (checksumCursor!=null) {
            // The checksum comes from the first row of the config table, the same row
            // onConfigLoadingSuccess writes; it is empty when none is stored.
            checksum = if (checksumCursor.count>0) {
                checksumCursor.moveToFirst()

                checksumCursor.getString(checksumCursor.getColumnIndex("CHECKSUM"))
            } else {
                ""
            }

            checksumCursor.close()
        }

        val baseCursor = contentResolver.query(
                ConfigContract.UrlEntry.CONTENT_URI,
                arrayOf("VALUE"),
                "KEY= ?",
                arrayOf("base"),
                null

        )

        if (baseCursor!=null) {
            base = if (baseCursor.count>0) {
                baseCursor.moveToFirst()

                baseCursor.getString(baseCursor.getColumnIndex("VALUE"))
            } else {
                ""
            }

            baseCursor.close()
        }

        val authenticateCursor = contentResolver.query(
                ConfigContract.UrlEntry.CONTENT_URI,
                arrayOf("VALUE"),
                "KEY= ?",
                arrayOf("authenticate"),
                null
        )

        if (authenticateCursor!=null) {
            if (authenticateCursor.count>0) {
                authenticateCursor.moveToFirst()

                // When no "authenticate" row exists, authenticate stays empty and the login URL is
                // built from base alone.
                authenticate = authenticateCursor.getString(authenticateCursor.getColumnIndex("VALUE"))
            }

            authenticateCursor.close()
        }

        val payloadUrl = NetworkUtils.buildNetworkUri(base, authenticate).buildUpon()
                .appendQueryParameter(getString(R.string.server_app_output_param_key), getString(R.string.server_app_output_param_value))
                .toString()

        task.executeOnExecutor(mThreadPoolExecutor, payloadUrl, username, password, getString(R.string.server_preferred_request_method), checksum)
    }

    /**
     * Deletes cached content rows and image rows whose TIMESTAMP is at or before now minus
     * 604800000 ms, which is seven days. Example: now = 1,000,000,000,000 deletes rows stamped up
     * to 999,395,200,000. Both deletions use the same cut-off string.
     */
    fun collectGarbage() {
        val selectionArgs = arrayOf((System.currentTimeMillis() - 604800000).toString())

        contentResolver.delete(
                ContentContract.ContentData.CONTENT_URI,
                ContentContract.ContentData.TIMESTAMP + " <= ?",
                selectionArgs
        )

        contentResolver.delete(
                ImageContract.ImageEntry.CONTENT_URI,
                ImageContract.ImageEntry.TIMESTAMP+" <= ?",
                selectionArgs
        )
    }

    private fun hasLogin() : Boolean {
        return UserConfigurationManager.hasValidLogin(applicationContext)
    }

    /**
     * Installs a process-wide default Authenticator that answers every challenge with the htaccess
     * resource credentials. It then loads the config from url_app_entry_point, made absolute
     * against base_url when relative, with the app-output parameter added, plus the app-server
     * request parameter when both of its resources exist.
     */
    private fun getConfigFromRemote() {
        Authenticator.setDefault(object : Authenticator() {
            override fun getPasswordAuthentication(): PasswordAuthentication {
                val username = getString(R.string.htaccess_username)
                val password = getString(R.string.htaccess_password).toCharArray()
                return PasswordAuthentication(username, password)
            }
        })

        // With a stored app version below 219, the version is recorded as 219 and the reply is
        // fully processed by onConfigLoadingSuccess. Otherwise the reply is only a checksum check,
        // routed by ConfigHandler to onRemoteConfigChecksumRequest. Example: a fresh install reads
        // 0 and takes the full path; a later start reads 219 and takes the checksum path.
        var needsUpDate = true
        val mSharedPreferences = getSharedPreferences(getString(R.string.shared_prefs_file_name), Context.MODE_PRIVATE)

        val appVersion: Int = mSharedPreferences.getInt("preference_app_version",0)

        if (appVersion< 219) {
            mSharedPreferences.edit().putInt("preference_app_version",219).apply()
            needsUpDate = false
        }

        val handler = ConfigHandler(this, needsUpDate)

        val task = AsyncConfigLoaderTask(handler)

        var payloadUrl = Uri.parse(getString(R.string.url_app_entry_point))

        payloadUrl = if (!payloadUrl.toString().startsWith("http")) {
            Uri.parse(getString(R.string.base_url)).buildUpon()
                    .appendEncodedPath(payloadUrl.toString())
                    .build()
        } else {
            payloadUrl
        }

        payloadUrl = payloadUrl.buildUpon()
                .appendQueryParameter(getString(R.string.server_app_output_param_key), getString(R.string.server_app_output_param_value))
                .build()

        // getIdentifier returns 0 for an absent resource name, so this only reads the two optional
        // strings when the build defines both.
        if (resources.getIdentifier(
                        "app_server_request_param_key",
                        "string", applicationContext.packageName
                ) > 0 &&
                resources.getIdentifier(
                        "app_server_request_param_value",
                        "string", applicationContext.packageName
                ) > 0
        ) {
            payloadUrl = payloadUrl.buildUpon()
                    .appendQueryParameter(
                            getString(R.string.app_server_request_param_key),
                            getString(R.string.app_server_request_param_value)
                    )
                    .build()
        }

        val requestMethod = getString(R.string.server_preferred_request_method)

        // Only Error is caught here; exceptions thrown by executeOnExecutor are passed on to the
        // caller.
        try {
            task.executeOnExecutor(mThreadPoolExecutor, payloadUrl.toString(), requestMethod)
        } catch (error: Error) {
            Log.d("TOMABE", "Failed getting app config")
        }
    }

    /**
     * Parses the config payload and writes each recognised section to its own table, database
     * entity or user property. Each section is read inside its own guards, so a missing or
     * malformed part is skipped and the others still run. CONFIG_SUCCESS is broadcast at the end
     * in every case, even when the payload could not be parsed at all.
     */
    private fun onConfigLoadingSuccess(payload : String) {
        var rootObject: JSONObject? = null
        try {
            rootObject = JSONObject(payload)
        } catch (jsonException: JSONException) {
            jsonException.printStackTrace()
        }

        rootObject?.let {jsonObject ->
            if (jsonObject.has("header")) {
                var header : JSONObject? = null

                try {
                    header = jsonObject.getJSONObject("header")
                } catch (e : JSONException) {
                    e.printStackTrace()
                }

                header?.let {headerObject ->
                    if (headerObject.has("checksum")) {
                        var checksum: String? = null

                        try {
                            checksum = headerObject.getString("checksum")
                        } catch (jsonException: JSONException) {
                            jsonException.printStackTrace()
                        }

                        // The header checksum is stored as the config row that
                        // onRemoteConfigChecksumRequest compares against and performLogin sends
                        // with the login.
                        checksum?.let {checksum ->
                            val uri = ConfigContract.BASE_URI.buildUpon().appendEncodedPath("config").build()

                            val contentValues : ContentValues = ContentValues().apply {
                                put("CHECKSUM", checksum)
                            }

                            contentResolver.insert(uri, contentValues)
                        }
                    }
                }
            }

            if (jsonObject.has("config")) {
                var configObject: JSONObject? = null

                try {
                    configObject = jsonObject.getJSONObject("config")
                } catch (jsonException : JSONException) {
                    jsonException.printStackTrace()
                }

                configObject?.let {configJsonObject ->
                    if (configJsonObject.has("pdf_action")) {
                        var pdfActionObject: JSONObject? = null

                        try {
                            pdfActionObject = configJsonObject.getJSONObject("pdf_action")
                        } catch (jsonException: JSONException) {
                            jsonException.printStackTrace()
                        }

                        // pdf_action fields are stored under the plain property keys "parameter",
                        // "type" and "title". A key that is present but unreadable is stored as an
                        // empty string, and an absent key leaves the old value in place.
                        pdfActionObject?.let {pdfAction ->
                            if (pdfAction.has("parameter")) {
                                val parameterValue = try {
                                    pdfAction.getString("parameter")
                                } catch (jsonException: JSONException) {
                                    jsonException.printStackTrace()
                                    ""
                                }

                                UserConfigurationManager.setProperty(
                                        applicationContext,
                                        "parameter",
                                        parameterValue
                                )
                            }

                            if (pdfAction.has("type")) {
                                val typeValue = try {
                                    pdfAction.getString("type")
                                } catch (jsonException: JSONException) {
                                    jsonException.printStackTrace()
                                    ""
                                }

                                UserConfigurationManager.setProperty(
                                        applicationContext,
                                        "type",
                                        typeValue
                                )
                            }

                            if (pdfAction.has("title")) {
                                val titleValue = try {
                                    pdfAction.getString("title")
                                } catch (jsonException: JSONException) {
                                    jsonException.printStackTrace()
                                    ""
                                }

                                UserConfigurationManager.setProperty(
                                        applicationContext,
                                        "title",
                                        titleValue
                                )
                            }
                        }
                    }

                    if (configJsonObject.has("ad")) {
                        var adArray : JSONArray? = null

                        try {
                            adArray = configJsonObject.getJSONArray("ad")
                        } catch (jsonException : JSONException) {
                            jsonException.printStackTrace()
                        }

                        // Only the first entry of the ad array is used; later entries are ignored.
                        adArray?.let {adJsonArray ->
                            if (adJsonArray.length() > 0) {
                                var firstAdObject : JSONObject? = null

                                try {
                                    firstAdObject = adJsonArray.getJSONObject(0)
                                } catch (jsonException : JSONException) {
                                    jsonException.printStackTrace()
                                }

                                var externalId : String = ""
                                var mLayout: String = ""
                                var mTime: String = ""
                                var mTouches: String = ""
                                var mType: String = ""

                                firstAdObject?.let {adObject ->
                                    val externalJson : JSONObject? = try {
                                        adObject.getJSONObject("external")
                                    } catch (jsonException: JSONException) {
                                        jsonException.printStackTrace()
                                        null
                                    }

                                    // externalId is empty when "external" or its "unit_id" is
                                    // missing or unreadable.
                                    externalId = externalJson?.let {
                                        try {
                                            externalJson.getString("unit_id")
                                        } catch (jsonException: JSONException) {
                                            ""
                                        }
                                    } ?: ""

                                    // the remaining fields are read in order; the first missing one leaves the rest empty
                                    try {
                                        mLayout = adObject.getString("layout")
                                        mTime = adObject.getString("time")
                                        mTouches = adObject.getString("touches")
                                        mType = adObject.getString("type")
                                    } catch (jsonException: JSONException) {
                                    }
                                }

                                // An AdObject is stored even when the first entry could not be
                                // read, with every field left empty.
                                val adObjectRefactored = AdObject(externalId, mLayout, mTime, mTouches, mType)

                                UserConfigurationManager.setPropertySerializable(
                                        applicationContext,
                                        "config_ad",
                                        adObjectRefactored
                                )
                            }
                        }
                    }

                    if (configJsonObject.has("url")) {
                        var urlJsonObject: JSONObject? = null

                        try {
                            urlJsonObject = configJsonObject.getJSONObject("url")
                        } catch (jsonException: JSONException) {
                            jsonException.printStackTrace()
                        }

                        // Every key except "additional_datasources" whose value getString can read
                        // is added as one ContentValues holding that key and its value. All of
                        // them are written in one bulkInsert.
                        urlJsonObject?.let {jsonObject ->
                            val values: ArrayList<ContentValues> = java.util.ArrayList()

                            val keys = jsonObject.keys()

                            while (keys.hasNext()) {
                                val currentKey = keys.next()

                                if (currentKey!="additional_datasources") {
                                    var currentUrl: String? = null

                                    try {
                                        currentUrl = jsonObject.getString(currentKey)
                                    } catch (jsonException: JSONException) {
                                        Log.e(TAG, "JSONException occured, no value to given key.")
                                    }

                                    currentUrl?.let {
                                        val contentValue = ContentValues()

                                        contentValue.put(currentKey, it)
                                        values.add(contentValue)
                                    }
                                }
                            }

                            if (values.size > 0) {
                                contentResolver.bulkInsert(ConfigContract.UrlEntry.CONTENT_URI, values.toTypedArray())
                            }

                            if (jsonObject.has("htaccess")) {
                                var jsonHtAccessObject: JSONObject? = null

                                try {
                                    jsonHtAccessObject = jsonObject.getJSONObject("htaccess")
                                } catch (jsonException: JSONException) {
                                    jsonException.printStackTrace()
                                }

                                // Each key of the htaccess object maps to an object with "user"
                                // and "pass"; an entry is inserted only when both read.
                                jsonHtAccessObject?.let {htAccessJsonObject ->
                                    val mKeys = htAccessJsonObject.keys()

                                    while (mKeys.hasNext()) {
                                        val currentKey = mKeys.next()

                                        var storedObject: JSONObject? = null

                                        try {
                                            storedObject = htAccessJsonObject.getJSONObject(currentKey)
                                        } catch (jsonException: JSONException) {
                                            jsonException.printStackTrace()
                                        }

                                        storedObject?.let {jsonStoredObject ->
                                            var aHtAccessUser: String? = null
                                            var aHtAccessPassword: String? = null

                                            try {
                                                aHtAccessUser = jsonStoredObject.getString("user")
                                            } catch (jSONException: JSONException) {
                                                jSONException.printStackTrace()
                                            }

                                            try {
                                                aHtAccessPassword = jsonStoredObject.getString("pass")
                                            } catch (jSONException: JSONException) {
                                                jSONException.printStackTrace()
                                            }

                                            aHtAccessUser?.let {user ->
                                                aHtAccessPassword?.let {password ->
                                                    val htAccessEntry = EntityHtAccess(
                                                            null,
                                                            currentKey,
                                                            user,
                                                            password
                                                    )

                                                    DatabaseStandard.getInstance(this@ContentService)?.daoHtAccessTable()?.insertHtAccess(htAccessEntry)
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if (jsonObject.has("image_sources")) {
                                var jsonImageSourcesObject: JSONObject? = null

                                try {
                                    jsonImageSourcesObject = jsonObject.getJSONObject("image_sources")
                                } catch (jsonException: JSONException) {
                                    jsonException.printStackTrace()
                                }

                                jsonImageSourcesObject?.let {imageSources ->
                                    val iterator = imageSources.keys()

                                    while (iterator.hasNext()) {
                                        val imageServerUrl = iterator.next()

                                        // Each key is an image server URL and its value the salt
                                        // for that server.
                                        val imageSaltString = try {
                                            imageSources.getString(imageServerUrl)
                                        } catch (jsonException : JSONException) {
                                            jsonException.printStackTrace()
                                            ""
                                        }

                                        val serverValues = ContentValues()

                                        if (""!=imageSaltString&&""!=imageServerUrl) {
                                            val slashIndex = imageServerUrl.lastIndexOf("/")
                                            val serverName = imageServerUrl.substring(0, slashIndex)

                                            serverValues.put("server_adress", serverName)
                                            serverValues.put("salt", imageSaltString)
                                        }

                                        contentResolver.insert(
                                                ConfigContract.SupportedServersEntry.CONTENT_URI,
                                                serverValues
                                        )
                                    }
                                }
                            }

                            if (jsonObject.has("additional_datasources")) {
                                val additionalDataSources : ArrayList<ContentValues> = ArrayList()

                                // String values other than "supported_server" become KEY/VALUE
                                // rows in the additional data sources table; "supported_server"
                                // holds an array of server addresses and is handled next.
                                val additionalSourcesJson : JSONObject? = try {
                                    jsonObject.getJSONObject("additional_datasources")
                                } catch (jsonException: JSONException) {
                                    jsonException.printStackTrace()
                                    null
                                }

                                additionalSourcesJson?.let {additionalSources ->

                                    val iterator = additionalSources.keys()

                                    while (iterator.hasNext()) {
                                        val currentObjectKey = iterator.next()

                                        val currentObjectValue = try {
                                            additionalSources.getString(currentObjectKey)
                                        } catch (jsonException : JSONException) {
                                            ""
                                        }

                                        if ((""!=currentObjectValue)&&("supported_server"!=currentObjectKey)) {
                                            val currentContentData = ContentValues()

                                            currentContentData.put("KEY", currentObjectKey)
                                            currentContentData.put("VALUE", currentObjectValue)

                                            additionalDataSources.add(currentContentData)
                                        }
                                    }

                                    if (additionalDataSources.size > 0) {
                                        contentResolver.bulkInsert(
                                                ConfigContract.AdditionalDataSourcesEntry.CONTENT_URI,
                                                additionalDataSources.toTypedArray()
                                        )
                                    }

                                    if (additionalSources.has("supported_server")) {
                                        var jsonServersArray : JSONArray? = null
                                        val supportedServers : ArrayList<ContentValues> = ArrayList()

                                        try {
                                            jsonServersArray = additionalSources.getJSONArray("supported_server")
                                        } catch (jsonException : JSONException) {
                                            Log.e(TAG, "JSON Constant: supported_server not found.")
                                        }

                                        jsonServersArray?.let {arry ->
                                            for (i in 0 until arry.length()) {
                                                var serverUrl : String? = null

                                                try {
                                                    serverUrl = arry.getString(i)
                                                } catch (jsonException : JSONException) {
                                                    Log.e(TAG, "Supported Server in JSON not readable")
                                                }

                                                serverUrl?.let {
                                                    if (""!=it) {
                                                        val currentCvServer = ContentValues()

                                                        currentCvServer.put("server_adress", serverUrl)

                                                        // When the url object has image_sources, salts come
                                                        // from there and these rows carry no salt column.
                                                        // Otherwise each server takes the salt at its own
                                                        // position in the built-in server and salts arrays,
                                                        // or an empty salt if it is not listed. Example: a
                                                        // server at index 2 of R.array.server takes
                                                        // R.array.salts[2].
                                                        if (!jsonObject.has("image_sources")) {
                                                            val mSupportedServers = applicationContext.resources.getStringArray(R.array.server).toList()

                                                            if (!mSupportedServers.isEmpty()) {
                                                                val fixedSaltPosition = mSupportedServers.indexOf(it)

                                                                if (fixedSaltPosition != -1) {
                                                                    currentCvServer.put("salt", applicationContext.resources.getStringArray(R.array.salts)[fixedSaltPosition])
                                                                }
                                                            }

                                                            if (!currentCvServer.containsKey("salt")) {
                                                                currentCvServer.put("salt", "")
                                                            }
                                                        }

                                                        supportedServers.add(currentCvServer)
                                                    }
                                                }
                                            }
                                        }

                                        if (supportedServers.size>0) {
                                            contentResolver.bulkInsert(ConfigContract.SupportedServersEntry.CONTENT_URI, supportedServers.toTypedArray())
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Filled while parsing purchases, mapping each purchase id to its access group
                    // ids. After the purchases are inserted, it is used to build the purchase to
                    // access-group mapping rows.
                    val tempMapAccessGroupRegionId = HashMap<String, ArrayList<String>>()

                    if (configJsonObject.has("user")) {
                        var userJsonObject: JSONObject? = null

                        try {
                            userJsonObject = configJsonObject.getJSONObject("user")
                        } catch (jsonException: JSONException) {
                            jsonException.printStackTrace()
                        }

                        userJsonObject?.let {jsonUserObject ->
                            if (jsonUserObject.has("region_mapping")) {
                                var regionMappingArray: JSONArray? = null

                                try {
                                    regionMappingArray = jsonUserObject.getJSONArray("region_mapping")
                                } catch (jsonException: JSONException) {
                                    jsonException.printStackTrace()
                                }

                                // Each array entry is an object whose first key is a custom id,
                                // with a region id as its value. The array passed to bulkInsert
                                // keeps a null slot for each entry that could not be read.
                                regionMappingArray?.let {jsonArray ->
                                    val mappingValues = arrayOfNulls<ContentValues>(jsonArray.length())

                                    for (i in 0 until jsonArray.length()) {
                                        var jsonMappingObject : JSONObject? = null

                                        try {
                                            jsonMappingObject = jsonArray.getJSONObject(i)
                                        } catch (jsonException : JSONException) {
                                            jsonException.printStackTrace()
                                        }

                                        jsonMappingObject?.let {mappingObject ->
                                            val customID = mappingObject.keys().next().toString()
                                            var regionID : String? = null

                                            try {
                                                regionID = mappingObject.getString(customID)
                                            } catch (jsonException: JSONException) {
                                                jsonException.printStackTrace()
                                            }

                                            regionID?.let {
                                                mappingValues[i] = ContentValues()
                                                mappingValues[i]!!.put("KEY", customID)
                                                mappingValues[i]!!.put("VALUE", regionID)
                                            }
                                        }
                                    }

                                    contentResolver.bulkInsert(ConfigContract.RegionIdEntry.CONTENT_URI, mappingValues)
                                }
                            }
                        }
                    }

                    // All feature rows are deleted and rebuilt from this object. Each feature gets
                    // its enabled flag, false when absent, plus one config row per sub-key storing
                    // the value and the parent feature key.
                    if (configJsonObject.has("features")) {
                        configJsonObject.optJSONObject("features")?.let { features ->
                            DatabaseStandard.getInstance(applicationContext)?.let { db ->
                                db.daoFeatureTable().deleteAllEntityFeature()

                                features.keys().forEach {key ->
                                    val currentFeatureObject = features.optJSONObject(key)
                                    val isEnabledBool = currentFeatureObject.optBoolean("enabled", false)
                                    val currentFeature = EntityFeature(key, isEnabledBool)

                                    db.daoFeatureTable().insertFeatures(currentFeature)

                                    currentFeatureObject.optJSONObject("config")?.let { config ->
                                        config.keys().forEach {configKey ->
                                            val subFeatureValue = config.optString(configKey)

                                            val currentFeatureConfig = EntityFeatureConfig(configKey, subFeatureValue, key)

                                            db.daoFeatureConfigTable().insertFeatureConfigs(currentFeatureConfig)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Every access-group region-id link is deleted before the groups are inserted
                    // again. A group without an id is skipped; missing fields default to visible
                    // true, deactivated false and empty name and description.
                    if (configJsonObject.has("access_groups")) {
                        var accessGroupsArray : JSONArray? = null

                        try {
                            accessGroupsArray = configJsonObject.getJSONArray("access_groups")
                        } catch (jsonException: JSONException) {
                            Log.e(TAG, "NO ACCESSGROUPS FOUND!")
                        }

                        accessGroupsArray?.let { accessArray ->
                            contentResolver.delete(
                                    ConfigContract.AccessGroupsEntry.CONTENT_URI.buildUpon().appendPath("region_ids").build(),
                                    null,
                                    null
                            )

                            for (i in 0 until accessArray.length()) {
                                var accessGroupJson: JSONObject? = null
                                try {
                                    accessGroupJson = accessArray.getJSONObject(i)
                                } catch (jsonException: JSONException) {
                                    jsonException.printStackTrace()
                                }

                                accessGroupJson?.let {accessObject ->
                                    var id : String = ""
                                    try {
                                        id = accessObject.getString("id")
                                    } catch (jsonException : JSONException) {}

                                    if (""!=id) {
                                        var visible: Boolean = true
                                        try {
                                            visible = accessObject.getBoolean("visible")
                                        } catch (jsonException: JSONException) {}

                                        var name: String = ""
                                        try {
                                            name = accessObject.getString("name")
                                        } catch (jsonException: JSONException) {}

                                        var description: String = ""
                                        try {
                                            description = accessObject.getString("description")
                                        } catch (jsonException: JSONException) {}

                                        var isDeactivated : Boolean = false;
                                        try {
                                            isDeactivated = accessObject.getBoolean("deactivated")
                                        } catch (jsonException: JSONException) {}

                                        val values = ContentValues()

                                        values.put("id", id)
                                        values.put("name", name)
                                        values.put("description", description)
                                        values.put("visible", visible)
                                        values.put("deactivated", isDeactivated)

                                        contentResolver.insert(
                                                ConfigContract.AccessGroupsEntry.CONTENT_URI,
                                                values
                                        )

                                        if (accessObject.has("region_ids")) {
                                            var regionIdsJsonArray: JSONArray? = null

                                            try {
                                                regionIdsJsonArray = accessObject.getJSONArray("region_ids")
                                            } catch (jsonException: JSONException) {
                                                jsonException.printStackTrace()
                                            }

                                            regionIdsJsonArray?.let {regionIdsArray ->
                                                for (j in 0 until regionIdsArray.length()) {
                                                    var regionId: String? = null

                                                    try {
                                                        regionId = regionIdsArray.getString(j)
                                                    } catch (jsonException: JSONException) {
                                                        jsonException.printStackTrace()
                                                    }

                                                    // Each region id is linked by inserting with no
                                                    // values into the path /<group
                                                    // id>/region_ids/<region id> under the access-group
                                                    // URI, so the link is carried entirely by the URI.
                                                    regionId?.let {regionStringId ->
                                                        val existingRegionIds = ConfigContract.AccessGroupsEntry.CONTENT_URI
                                                                .buildUpon()
                                                                .appendPath(id.toString())
                                                                .appendPath("region_ids")
                                                                .appendPath(regionStringId)
                                                                .build()

                                                        contentResolver.insert(existingRegionIds, null)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Only the "android" array of purchases is read. Items without an id are
                    // skipped, duration is stored only when above zero, deactivated defaults to
                    // false and visible to true.
                    if (configJsonObject.has("purchases")) {
                        var purchasesJson: JSONObject? = null

                        try {
                            purchasesJson = configJsonObject.getJSONObject("purchases")
                        } catch (jsonException: JSONException) {
                            jsonException.printStackTrace()
                        }

                        purchasesJson?.let {purchasesObject ->
                            if (purchasesObject.has("android")) {
                                var androidPurchasesJson: JSONArray? = null

                                try {
                                    androidPurchasesJson = purchasesObject.getJSONArray("android")
                                } catch (jsonException: JSONException) {
                                    jsonException.printStackTrace()
                                }

                                androidPurchasesJson?.let {jsonArray ->
                                    val cvArray = ArrayList<ContentValues>()

                                    for (i in 0 until jsonArray.length()) {
                                        var androidPurchaseJson : JSONObject? = null

                                        try {
                                            androidPurchaseJson = jsonArray.getJSONObject(i)
                                        } catch (jsonException: JSONException) {
                                            jsonException.printStackTrace()
                                        }

                                        androidPurchaseJson?.let {jsonPurchaseItem ->
                                            val cvPurchaseItem = ContentValues()

                                            val id : String? = try {
                                                jsonPurchaseItem.getString("id")
                                            } catch (jsonException : JSONException) {
                                                Log.e(TAG, "JSON Constant: id not found.")
                                                null
                                            }

                                            id?.let {contentId ->
                                                cvPurchaseItem.put("id", contentId)

                                                var name: String = ""
                                                try {
                                                    name = jsonPurchaseItem.getString("name")
                                                } catch (jsonException: JSONException) {
                                                }
                                                cvPurchaseItem.put("name", name)

                                                var description: String = ""
                                                try {
                                                    description = jsonPurchaseItem.getString("description")
                                                } catch (jsonException: JSONException) {
                                                }
                                                cvPurchaseItem.put("description", description)

                                                var purchaseDuration : Int = -1
                                                try {
                                                    purchaseDuration = jsonPurchaseItem.getInt("duration")
                                                } catch (jsonException: JSONException) {
                                                }

                                                if (purchaseDuration > 0) {
                                                    cvPurchaseItem.put("duration", purchaseDuration)
                                                }

                                                try {
                                                    cvPurchaseItem.put("deactivated", jsonPurchaseItem.getBoolean("deactivated"))
                                                } catch (jsonException: JSONException) {
                                                    cvPurchaseItem.put("deactivated", false)
                                                }

                                                try {
                                                    cvPurchaseItem.put("visible", jsonPurchaseItem.getBoolean("visible"))
                                                } catch (jsonException: JSONException) {
                                                    cvPurchaseItem.put("visible", true)
                                                }

                                                if (jsonPurchaseItem.has("access_groups")) {
                                                    var jsonGroups : JSONArray? = null

                                                    try {
                                                        jsonGroups = jsonPurchaseItem.getJSONArray("access_groups")
                                                    } catch (jsonException : JSONException) {
                                                        jsonException.printStackTrace()
                                                    }

                                                    jsonGroups?.let {mJsonGroups ->
                                                        val mArray = ArrayList<String>()
                                                        for (k in 0 until mJsonGroups.length()) {
                                                            var purchaseAccessGroupId : String? = null

                                                            try {
                                                                purchaseAccessGroupId = mJsonGroups.getString(k)
                                                            } catch (jsonException : JSONException) {
                                                                jsonException.printStackTrace()
                                                            }

                                                            purchaseAccessGroupId?.let {
                                                                mArray.add(it)
                                                            }
                                                        }

                                                        tempMapAccessGroupRegionId.put(contentId, mArray)
                                                    }
                                                }

                                                cvArray.add(cvPurchaseItem)
                                            }
                                        }
                                    }

                                    // Purchases are inserted first, because each mapping row needs
                                    // the purchase's database _id, read back below by its id.
                                    contentResolver.bulkInsert(ConfigContract.PurchaseEntry.CONTENT_URI, cvArray.toTypedArray())

                                    val accessGroupsIds = tempMapAccessGroupRegionId.keys
                                    val mapArray = ArrayList<ContentValues>()

                                    // Example: purchase "p1" stored with _id 5 and access groups
                                    // ["g1","g2"] gives two mapping rows, (5, g1) and (5, g2).
                                    accessGroupsIds.forEach {purchaseId ->

                                        var dataBaseId = -1
                                        val cursorDatabaseId = contentResolver.query(
                                                ConfigContract.PurchaseEntry.CONTENT_URI,
                                                arrayOf("_id"),
                                                "id = ?",
                                                arrayOf(purchaseId),
                                                null
                                        )

                                        if (cursorDatabaseId!=null) {
                                            if (cursorDatabaseId.count>0) {
                                                cursorDatabaseId.moveToFirst()

                                                dataBaseId = cursorDatabaseId.getInt(cursorDatabaseId.getColumnIndex("_id"))
                                            }

                                            cursorDatabaseId.close()
                                        }

                                        // A purchase whose row is not found keeps _id -1 and gets
                                        // no mapping rows.
                                        if (dataBaseId>0) {
                                            tempMapAccessGroupRegionId.get(purchaseId)?.let {
                                                it.forEach {accessGroupId ->
                                                    var mapEntry = ContentValues()
                                                    mapEntry.put(ConfigContract.PurchaseAccessGroupMappingEntry.PURCHASE_ID, dataBaseId)
                                                    mapEntry.put(ConfigContract.PurchaseAccessGroupMappingEntry.ACCESSGROUP_ID, accessGroupId)

                                                    mapArray.add(mapEntry)
                                                }
                                            }
                                        }
                                    }

                                    contentResolver.bulkInsert(ConfigContract.PurchaseAccessGroupMappingEntry.CONTENT_URI, mapArray.toTypedArray())
                                }
                            }
                        }
                    }
                }

                // media is read from the root object, beside header and config. Its two levels,
                // type then name then checksum, are flattened into rows of name, checksum and
                // type; when media is unreadable, an empty array is still passed to bulkInsert.
                if (jsonObject.has("media")) {
                    var mediaJsonObject: JSONObject? = null

                    try {
                        mediaJsonObject = jsonObject.getJSONObject("media")
                    } catch (jsonException: JSONException) {
                        Log.e(TAG, "Couldn't read media from JSON.")
                    }

                    val mMediaContentValues : ArrayList<ContentValues> = ArrayList()

                    mediaJsonObject?.let {mediaObject ->
                        val mediaTypes = mediaObject.keys()

                        while (mediaTypes.hasNext()) {
                            val currentMediaType = mediaTypes.next()
                            var currentMediaJsonObject: JSONObject? = null

                            try {
                                currentMediaJsonObject = mediaObject.getJSONObject(currentMediaType)
                            } catch (jsonException: JSONException) {
                                jsonException.printStackTrace()
                            }

                            currentMediaJsonObject?.let {mediaTypeObject ->
                                val mKeys = mediaTypeObject.keys()

                                while (mKeys.hasNext()) {
                                    val currentKey = mKeys.next()

                                    var currentChecksumValue: String? = null

                                    try {
                                        currentChecksumValue = mediaTypeObject.getString(currentKey)
                                    } catch (jsonException: JSONException) {
                                        jsonException.printStackTrace()
                                    }

                                    currentChecksumValue?.let {checksumValue ->
                                        val currentContentValues = ContentValues()

                                        currentContentValues.put("name", currentKey)
                                        currentContentValues.put("checksum", checksumValue)
                                        currentContentValues.put("type", currentMediaType)

                                        mMediaContentValues.add(currentContentValues)
                                    }
                                }
                            }
                        }
                    }

                    contentResolver.bulkInsert(ConfigContract.MediaEntry.CONTENT_URI, mMediaContentValues.toTypedArray())
                }

                // The remaining config sections are handled in a second pass over the same config
                // object, after media.
                configObject?.let {configJsonObject ->
                    if (configJsonObject.has("version_blacklist")) {
                        var mJsonArray : JSONArray? = null
                        try {
                            mJsonArray = configJsonObject.getJSONArray("version_blacklist")
                        } catch(exception: JSONException) {
                            Log.e(TAG, "version_blacklist not in JSON.")
                        }

                        mJsonArray?.let {jsonArray ->
                            val mValues = ArrayList<ContentValues>()

                            for (i in 0 until jsonArray.length()) {
                                var mJsonObject : JSONObject? = null

                                try {
                                    mJsonObject = jsonArray.getJSONObject(i)
                                } catch (jsonException : JSONException) {
                                    Log.e(TAG,"No json Object in JSONArray")
                                }

                                mJsonObject?.let {jsonObject ->
                                    var mLink_Url_Android : String = ""

                                    try {
                                        mLink_Url_Android = jsonObject.getString("link_url_android")
                                    } catch (jsonException : JSONException) {}

                                    var mLink_Title : String = ""

                                    try {
                                        mLink_Title = jsonObject.getString("link_title")
                                    } catch (jsonException : JSONException) {}

                                    var mText : String = ""

                                    try {
                                        mText = jsonObject.getString("text")
                                    } catch (jsonException : JSONException) {}

                                    var mLink : Boolean = false

                                    try {
                                        mLink = jsonObject.getBoolean("link")
                                    } catch (jsonException : JSONException) {}

                                    var mDeactivate : Boolean = false
                                    try {
                                        mDeactivate = jsonObject.getBoolean("deactivate_app")
                                    } catch(jsonException: JSONException) {}

                                    var mJsonArrayVersions : JSONArray? = null

                                    try {
                                        mJsonArrayVersions = jsonObject.getJSONArray("version")
                                    } catch (jsonException : JSONException) {
                                        Log.e(TAG,"No versions in Killscreen found.")
                                    }

                                    mJsonArrayVersions?.let {jsonArrayVersions ->
                                        for (j in 0 until jsonArrayVersions.length()) {
                                            var mCurrentVersion : String? = null

                                            try {
                                                mCurrentVersion = jsonArrayVersions.getString(j)
                                            } catch (jsonException : JSONException) {
                                                Log.e(TAG,"No mJsonArrayVersions found.")
                                            }

                                            mCurrentVersion?.let {currentVersion ->
                                                val currentCV = ContentValues()

                                                currentCV.put("version", currentVersion)
                                                currentCV.put("link_title", mLink_Title)
                                                currentCV.put("link_text", mText)
                                                currentCV.put("link_url", mLink_Url_Android)
                                                currentCV.put("deactivate_app", mDeactivate)
                                                currentCV.put("link_active", mLink)

                                                mValues.add(currentCV)
                                            }
                                        }
                                    }
                                }
                            }

                            contentResolver.bulkInsert(ConfigContract.KillScreenEntry.CONTENT_URI, mValues.toTypedArray())
                        }
                    }

                    // Each key/value pair of every array entry becomes its own row, inserted with
                    // a separate insert call.
                    if (configJsonObject.has("newsticker_target_urls")) {
                        var mJsonArray : JSONArray? = null

                        try {
                            mJsonArray = configJsonObject.getJSONArray("newsticker_target_urls")
                        } catch (jsonException : JSONException) {
                            jsonException.printStackTrace()
                        }

                        mJsonArray?.let {jsonArray ->
                            for (i in 0 until jsonArray.length()) {
                                var mJsonObject : JSONObject? = null

                                try {
                                    mJsonObject = jsonArray.getJSONObject(i)
                                } catch (jsonException : JSONException) {
                                    jsonException.printStackTrace()
                                }

                                mJsonObject?.let {jsonObject ->
                                    val iterator = jsonObject.keys()

                                    while (iterator.hasNext()) {
                                        val currentKey = iterator.next()
                                        var currentValue: String? = null

                                        try {
                                            currentValue = jsonObject.getString(currentKey)
                                        } catch (jsonException : JSONException) {
                                            jsonException.printStackTrace()
                                        }

                                        currentValue?.let {
                                            val contentValues = ContentValues()

                                            contentValues.put("key", currentKey)
                                            contentValues.put("value", it)

                                            contentResolver.insert(
                                                    ConfigContract.NewsTickerTargetUrlsEntry.CONTENT_URI,
                                                    contentValues
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Stores one search row, with "set" going into the my_set column; missing
                    // fields are stored as empty strings.
                    if (configJsonObject.has("search")) {
                        var jsonSearchConfigObject: JSONObject? = null

                        try {
                            jsonSearchConfigObject = configJsonObject.getJSONObject("search")
                        } catch (jsonException: JSONException) {
                        }

                        jsonSearchConfigObject?.let {jsonSearchObject ->
                            var mSourceType : String = ""

                            try {
                                mSourceType = jsonSearchObject.getString("source_type")
                            } catch (jsonException : JSONException) {}


                            var mSearchTemplate : String = ""

                            try {
                                mSearchTemplate = jsonSearchObject.getString("template")
                            } catch (jsonException : JSONException) {}

                            var mSearchSet = ""

                            try {
                                mSearchSet = jsonSearchObject.getString("set")
                            } catch (jsonException : JSONException) {}

                            val mCurrentContentValue = ContentValues()

                            mCurrentContentValue.put("source_type", mSourceType)
                            mCurrentContentValue.put("template", mSearchTemplate)
                            mCurrentContentValue.put("my_set", mSearchSet)

                            contentResolver.insert(
                                    ConfigContract.SearchEntry.CONTENT_URI,
                                    mCurrentContentValue
                            )
                        }
                    }

                    // Every string key/value pair of every ressort object becomes a KEY/VALUE row,
                    // written together in one bulkInsert.
                    if (configJsonObject.has("ressorts")) {
                        var mJsonArray: JSONArray? = null

                        try {
                            mJsonArray = configJsonObject.getJSONArray("ressorts")
                        } catch (jsonException : JSONException) {
                        }

                        mJsonArray?.let {jsonArray ->
                            val contentValuesRessorts = ArrayList<ContentValues>()

                            for (i in 0 until jsonArray.length()) {
                                var mJsonObject : JSONObject? = null

                                try {
                                    mJsonObject = jsonArray.getJSONObject(i)
                                } catch (jsonException : JSONException) {
                                }

                                mJsonObject?.let {ressortObject ->
                                    val iterator = ressortObject.keys()

                                    while (iterator.hasNext()) {
                                        val currentKey = iterator.next()

                                        var currentValue: String? = null

                                        try {
                                            currentValue = ressortObject.getString(currentKey)
                                        } catch (jsonException: JSONException) {
                                        }

                                        currentValue?.let {
                                            val contentValue = ContentValues()

                                            contentValue.put("KEY", currentKey)
                                            contentValue.put("VALUE", it)

                                            contentValuesRessorts.add(contentValue)
                                        }
                                    }
                                }
                            }

                            if (contentValuesRessorts.size>0) {
                                contentResolver.bulkInsert(ConfigContract.RessortEntry.CONTENT_URI, contentValuesRessorts.toTypedArray())
                            }
                        }
                    }

                    // Stores one data-protection row; any missing text, or the date, is stored as
                    // an empty string.
                    if (configJsonObject.has("data_protection")) {
                        var mJsonObject: JSONObject? = null

                        try {
                            mJsonObject = configJsonObject.getJSONObject("data_protection")
                        } catch (jsonException : JSONException) {
                        }

                        mJsonObject?.let {jsonObject ->
                            var mHeadline : String = ""

                            try {
                                mHeadline = jsonObject.getString("text_headline")
                            } catch (jsonException : JSONException) {}

                            var mMainTextString : String = ""

                            try {
                                mMainTextString = jsonObject.getString("text_main")
                            } catch (jsonException : JSONException) {}

                            var mBoxText : String = ""

                            try {
                                mBoxText = jsonObject.getString("text_box")
                            } catch (jsonException : JSONException) {}

                            var mButtonText : String = ""

                            try {
                                mButtonText = jsonObject.getString("button_accept")
                            } catch (jsonException : JSONException) {}

                            var mDateText : String = ""

                            try {
                                mDateText = jsonObject.getString("date")
                            } catch (jsonException : JSONException) {}


                            val contentValues = ContentValues()

                            contentValues.put("headline", mHeadline)
                            contentValues.put("buttontext", mButtonText)
                            contentValues.put("maintext", mMainTextString)
                            contentValues.put("boxtext", mBoxText)
                            contentValues.put("date", mDateText)

                            contentResolver.insert(
                                    ConfigContract.DataProtectionEntry.CONTENT_URI,
                                    contentValues
                            )
                        }
                    }

                    // optString gives an empty string for a missing key, so missing push-screen
                    // texts are stored as empty strings in the new entry.
                    if (configJsonObject.has("push_screen")) {
                        configJsonObject.optJSONObject("push_screen")?.let { pushObject ->
                            val headLine : String? = pushObject.optString("text_headline")
                            val message : String? = pushObject.optString("text_main")
                            val agreeButtonText : String? = pushObject.optString("button_accept")
                            val disagreeButtonText : String? = pushObject.optString("button_deny")

                            if ((headLine!=null)&&(message!=null)&&(agreeButtonText!=null)&&(disagreeButtonText!=null)) {
                                val newPushScreenEntry = EntityPushScreen(
                                        headLine,
                                        message,
                                        agreeButtonText,
                                        disagreeButtonText
                                )

                                DatabaseStandard.getInstance(applicationContext)?.daDaoPushScreenTable()?.insertEntityPushScreen(newPushScreenEntry)
                            }
                        }
                    }

                    // grid_definition, grid_layout and grid_set are each stored as their JSON text
                    // under a KEY naming the section.
                    if (configJsonObject.has("grid_definition")) {
                        var mJsonObject: JSONObject? = null

                        try {
                            mJsonObject = configJsonObject.getJSONObject("grid_definition")
                        } catch(jsonException: JSONException) {
                            jsonException.printStackTrace()
                        }

                        mJsonObject?.let {jsonObject ->
                            val mString = try {
                                jsonObject.toString()
                            } catch (jsonException : JSONException) {
                                jsonException.printStackTrace()
                                null
                            }

                            mString?.let {string ->
                                val contentValues = ContentValues()

                                contentValues.put("KEY", "grid_definition")
                                contentValues.put("VALUE", string)

                                contentResolver.insert(
                                        ConfigContract.GridEntry.CONTENT_URI,
                                        contentValues
                                )
                            }
                        }
                    }

                    if (configJsonObject.has("grid_layout")) {
                        var mJsonObject: JSONObject? = null

                        try {
                            mJsonObject = configJsonObject.getJSONObject("grid_layout")
                        } catch(jsonException: JSONException) {
                            jsonException.printStackTrace()
                        }

                        mJsonObject?.let {jsonObject ->
                            val mString = try {
                                jsonObject.toString()
                            } catch (jsonException : JSONException) {
                                jsonException.printStackTrace()
                                null
                            }

                            mString?.let {string ->
                                val contentValues = ContentValues()

                                contentValues.put("KEY", "grid_layout")
                                contentValues.put("VALUE", string)

                                contentResolver.insert(
                                        ConfigContract.GridEntry.CONTENT_URI,
                                        contentValues
                                )
                            }
                        }
                    }

                    if (configJsonObject.has("grid_set")) {
                        var mJsonObject: JSONObject? = null

                        try {
                            mJsonObject = configJsonObject.getJSONObject("grid_set")
                        } catch(jsonException: JSONException) {
                            jsonException.printStackTrace()
                        }

                        mJsonObject?.let {jsonObject ->
                            val mString = try {
                                jsonObject.toString()
                            } catch (jsonException : JSONException) {
                                jsonException.printStackTrace()
                                null
                            }

                            mString?.let {string ->
                                val contentValues = ContentValues()

                                contentValues.put("KEY", "grid_set")
                                contentValues.put("VALUE", string)

                                contentResolver.insert(
                                        ConfigContract.GridEntry.CONTENT_URI,
                                        contentValues
                                )
                            }
                        }
                    }
                }
            }
        }

        // Sent after all sections, whatever the parse outcome; receivers of CONFIG_DOWNLOAD_INTENT
        // tell success, no update and error apart by CONFIG_DOWNLOAD_STATUS.
        val broadcastIntent = Intent()
        broadcastIntent.action = "CONFIG_DOWNLOAD_INTENT"

        val mBundle = Bundle()
        mBundle.putString("CONFIG_DOWNLOAD_STATUS", "CONFIG_SUCCESS")

        broadcastIntent.putExtras(mBundle)

        LocalBroadcastManager.getInstance(applicationContext)
                .sendBroadcast(broadcastIntent)
    }

    /**
     * errorCode comes from ConfigHandler: 417 when the task reported CONFIG_CONNECTION_ERROR,
     * otherwise the task's CONFIG_ERROR value, or -1 when the message had no data or no such
     * value.
     */
    private fun onConfigLoadingError(errorCode : Int) {
        val broadcastIntent = Intent()

        broadcastIntent.action = "CONFIG_DOWNLOAD_INTENT"

        val bundle = Bundle()

        bundle.putString("CONFIG_DOWNLOAD_STATUS", "CONFIG_ERROR")
        bundle.putInt("CONFIG_ERROR", errorCode)

        broadcastIntent.putExtras(bundle)

        LocalBroadcastManager.getInstance(applicationContext)
                .sendBroadcast(broadcastIntent)
    }

    /**
     * Compares the checksum from the fetched header with the stored one. When they are equal, it
     * broadcasts CONFIG_NO_UPDATE and touches nothing. Otherwise it loads the config again with a
     * handler whose flag is false, so the second reply is fully processed by
     * onConfigLoadingSuccess. With no stored checksum, the old value is empty.
     */
    private fun onRemoteConfigChecksumRequest(mChecksum : String) {
        val checksumCursor = contentResolver.query(
                ConfigContract.CONFIG_URI,
                null,
                null,
                null,
                null,
                null
        )

        var oldChecksum = ""

        if (checksumCursor!=null) {
            if (checksumCursor.count>0) {
                checksumCursor.moveToFirst()

                oldChecksum = checksumCursor.getString(checksumCursor.getColumnIndex("CHECKSUM"))
            }

            checksumCursor.close()
        }

        if (mChecksum == oldChecksum) {
            val broadcastIntent = Intent()
            broadcastIntent.action = "CONFIG_DOWNLOAD_INTENT"

            val mBundle = Bundle()
            mBundle.putString("CONFIG_DOWNLOAD_STATUS", "CONFIG_NO_UPDATE")

            broadcastIntent.putExtras(mBundle)

            LocalBroadcastManager.getInstance(applicationContext)
                    .sendBroadcast(broadcastIntent)
        } else {
            // false routes the next reply to onConfigLoadingSuccess instead of back here, so this
            // request is not repeated.
            val handler = ConfigHandler(this,false)

            val task = AsyncConfigLoaderTask(handler)

            var payloadUrl = Uri.parse(getString(R.string.url_app_entry_point))

            payloadUrl = if (!payloadUrl.toString().startsWith("http")) {
                Uri.parse(getString(R.string.base_url)).buildUpon()
                        .appendEncodedPath(payloadUrl.toString())
                        .build()
            } else {
                payloadUrl
            }

            payloadUrl = payloadUrl.buildUpon()
                    .appendQueryParameter(getString(R.string.server_app_output_param_key), getString(R.string.server_app_output_param_value))
                    .build()

            if (resources.getIdentifier(
                            "app_server_request_param_key",
                            "string", applicationContext.packageName
                    ) > 0 &&
                    resources.getIdentifier(
                            "app_server_request_param_value",
                            "string", applicationContext.packageName
                    ) > 0
            ) {
                payloadUrl = payloadUrl.buildUpon()
                        .appendQueryParameter(
                                getString(R.string.app_server_request_param_key),
                                getString(R.string.app_server_request_param_value)
                        )
                        .build()
            }

            val requestMethod = getString(R.string.server_preferred_request_method)

            task.executeOnExecutor(mThreadPoolExecutor, payloadUrl!!.toString(), requestMethod)
        }
    }

    /**
     * Marks the login valid, adds the bundled access groups as login permissions when there are
     * any, and stores the username and the bundle's password through setPasswordHash. It then
     * broadcasts login_ok on LOGIN_INTENT.
     */
    private fun onLoginSuccess(payload : Bundle) {
        TrackingManager.getInstance().trackEventNew(applicationContext, "premium", "login_user_successfull", "", 0)

        UserConfigurationManager.setValidLogin(applicationContext, true)

        val broadcastManager = LocalBroadcastManager.getInstance(applicationContext)

        val username = payload.getString("username")
        val password = payload.getString("password")
        val bundledAccessGroups = payload.getStringArray("access_groups")

        if (bundledAccessGroups!=null&&bundledAccessGroups.isNotEmpty()) {
            UserConfigurationManager.addLoginPermission(applicationContext, *bundledAccessGroups)
        }

        UserConfigurationManager.setUsername(applicationContext, username)
        UserConfigurationManager.setPasswordHash(applicationContext, password)

        val loginStatusIntent = Intent()

        loginStatusIntent.action = "LOGIN_INTENT"

        val loginResultBundle = Bundle()
        loginResultBundle.putString("login_status", "login_ok")

        loginStatusIntent.putExtras(loginResultBundle)

        broadcastManager.sendBroadcast(loginStatusIntent)
    }

    /**
     * An error text containing "invalid logindata" is tracked as login_user_failed, and any other
     * text as login_user_no_rights; with no message nothing is tracked. The valid-login flag and
     * login permissions are cleared, and the incoming bundle, with login_status added, becomes the
     * broadcast's extras.
     */
    fun onLoginError(payload: Bundle) {
        val errorMessage = payload.getString("error_message", null)

        if (null != errorMessage) {
            when {
                errorMessage.contains("invalid logindata") -> TrackingManager.getInstance().trackEventNew(applicationContext,
                                                                                                          "premium",
                                                                                                          "login_user_failed",
                                                                                                          "",
                                                                                                          0
                )
                else -> TrackingManager.getInstance().trackEventNew(applicationContext,
                                                                    "premium",
                                                                    "login_user_no_rights",
                                                                    "",
                                                                    0
                )
            }
        }

        payload.putString("login_status", "login_error")
        UserConfigurationManager.setValidLogin(applicationContext, false)
        UserConfigurationManager.removeLoginPermission(applicationContext)

        val loginStatusIntent = Intent("LOGIN_INTENT")
        loginStatusIntent.putExtras(payload)

        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(loginStatusIntent)

        Log.d(TAG, payload.toString())
    }

    /**
     * Adds login_progress to the task's bundle and broadcasts it on LOGIN_INTENT, unlike success
     * and error, without changing any stored login state.
     */
    fun onLoginProgress(payload: Bundle) {
        payload.putString("login_status", "login_progress")

        val loginStatusIntent = Intent("LOGIN_INTENT")
        loginStatusIntent.putExtras(payload)

        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(loginStatusIntent)

        Log.d(TAG, payload.toString())
    }

    /**
     * Builds the permissions URL from the config table, adds the stored id, the username and any
     * basic-auth credentials for its scheme and host, and runs AsyncPermissionFetcher.
     * PermissionsHandler passes the reply to updatePermissions. The method returns early when no
     * "permissions" URL is stored.
     */
    fun fetchPermissions() {
        val plenigoID: String = UserConfigurationManager.getProperty(applicationContext, "plenigo_id", "")
        var baseUrl = ""

        val baseUrlCursor = contentResolver.query(
                ConfigContract.UrlEntry.CONTENT_URI,
                arrayOf("VALUE"),
                "KEY = ?",
                arrayOf("base"),
                null
        )

        if (baseUrlCursor!=null) {
            // A missing row or a null cursor falls back to the base_url resource, so baseUrl is
            // never empty from the table lookup alone.
            baseUrl = if (baseUrlCursor.count>0) {
                baseUrlCursor.moveToFirst()

                baseUrlCursor.getString(baseUrlCursor.getColumnIndex("VALUE"))
            } else {
                getString(R.string.base_url)
            }

            baseUrlCursor.close()
        } else {
            baseUrl = getString(R.string.base_url)
        }

        var requestUrl: String? = null

        val requestUrlCursor = contentResolver.query(
                ConfigContract.UrlEntry.CONTENT_URI,
                arrayOf("VALUE"),
                "KEY = ?",
                arrayOf("permissions"),
                null
        )

        if (requestUrlCursor != null) {
            if ((requestUrlCursor.count) > 0) {
                requestUrlCursor.moveToFirst()
                requestUrl = requestUrlCursor.getString(requestUrlCursor.getColumnIndex("VALUE"))
            }

            requestUrlCursor.close()
        }


        var parsedUrl = if (requestUrl != null && requestUrl != "" && !requestUrl.startsWith("http")) {
            var builtUri = NetworkUtils.buildNetworkUri(baseUrl, requestUrl)

            // A relative URL gets the app-output parameter only when not already present. An
            // absolute URL is used unchanged, without it.
            if (builtUri!!.getQueryParameter(getString(R.string.server_app_output_param_key)) == null) {
                builtUri = builtUri.buildUpon()
                        .appendQueryParameter(getString(R.string.server_app_output_param_key), getString(R.string.server_app_output_param_value))
                        .build()
            }

            builtUri
        } else {
            // A null request URL ends the method here; an empty one is parsed and still requested.
            Uri.parse(requestUrl ?: return)
        }


        val options : HashMap<String, String> = HashMap()

        options.put("plenigoid", plenigoID)
        options.put("username", UserConfigurationManager.getProperty(this, "username_set",""))

        val preferredRequestMethod = getString(R.string.server_preferred_request_method)
        var baseUrl1: String? = null

        if (parsedUrl.toString().startsWith("http")) {
            val slashIndex = parsedUrl.toString().indexOf('/', 8)
            baseUrl1 = if (slashIndex >= 0) parsedUrl.toString().substring(0, slashIndex) else parsedUrl.toString()
        } else {
            baseUrl1 = parsedUrl.toString()
        }


        var htAccess : EntityHtAccess? = DatabaseStandard.getInstance(applicationContext)?.daoHtAccessTable()?.getHtAccessByBaseUrl(baseUrl1)

        htAccess?.let { htAcc ->
            options.put("HT_ACCESS_USERNAME", htAcc.username)
            options.put("HT_ACCESS_PASSWORD", htAcc.password)
        }

        val fetcher = AsyncPermissionFetcher(parsedUrl.toString(), preferredRequestMethod, options, PermissionsHandler(this))

        fetcher.executeOnExecutor(mThreadPoolExecutor)
    }

    /**
     * Handles the issue JSON reply. It builds the page list for offline_url, registers it with
     * addDownloadToQueue and the progress LiveData, and caches the JSON under the original request
     * URL so resumeDownload and checkIfIssueDownloadIsComplete can read it later. It then starts
     * the queue. When the response has no children, nothing at all happens.
     */
    private fun issueDownloaded(m: Message?) {
        var responseObject: ResponseObject? = null
        var popupData : HashMap<String,String> = HashMap()
        var origUrl: String = ""
        var configFeedJson: String = ""

        if (m!=null&&m.data!=null) {
            val bundle = m.data
            val collectedResponse = bundle.getSerializable("data")
            val additionalPopupData= bundle.getSerializable("popup_data")

            if (collectedResponse is ResponseObject) {
                responseObject = collectedResponse
            }

            if (additionalPopupData is HashMap<*,*>) {
                additionalPopupData.keys.forEach {key ->
                    if (key is String) {
                        val inspectedObject = additionalPopupData.get(key)

                        if (inspectedObject is String) {
                            popupData.put(key, inspectedObject)
                        }
                    }
                }
            }

            origUrl = bundle.getString("URL", "")
            configFeedJson = bundle.getString("json", "")
        }

        responseObject?.let { responseItem  ->
            responseItem.dataObject?.children?.let { children ->
                if (children.size > 0) {
                    val childObjects: ArrayList<DataObjectRefactored>? = responseItem.dataObject?.children?.getOrNull(0)?.children

                    val currentSelectedRegion = UserConfigurationManager.getPropertySerializable(applicationContext, "user_selected_region")
                    val offlineUrl = popupData.get("offline_url")


                    // Queueing needs a selected region, a page list and an offline_url; when one
                    // is missing, the JSON is still cached and the queue still started.
                    if (currentSelectedRegion is RegionData&&childObjects!=null&&offlineUrl!=null) {
                        val mUrls : ArrayList<Pair<String?,String?>?> = ArrayList<Pair<String?,String?>?>()

                        childObjects.forEach {dObj ->
                            val contentObject = AppUtils.findContentObjectByType(dObj, 11)

                            contentObject?.url?.let {pictureUrl ->
                                if (pictureUrl.endsWith(".pdf")) {
                                    var validUrl = Uri.parse(contentObject.url)

                                    validUrl = if (!validUrl!!.toString().startsWith("http")) {
                                        NetworkUtils.buildNetworkUri(currentSelectedRegion.currSchemeAndHost, contentObject.url)
                                    } else {
                                        validUrl
                                    }

                                    var localFilePath = ""

                                    try {
                                        localFilePath = AppUtils.getRandomTempFileWithoutCreating(
                                                validUrl.toString(),
                                                cacheDir.absolutePath
                                        )
                                    } catch(nsa: NoSuchAlgorithmException) {}

                                    // A pair with an empty local path, left empty when hashing
                                    // failed, is still queued; startDownloadOfNextPage skips such
                                    // pairs.
                                    mUrls.add(Pair(localFilePath, validUrl.toString()))
                                } else {

                                    val validUrl = NetworkUtils.buildNetworkUri(currentSelectedRegion.currSchemeAndHost, contentObject.url)!!.toString()
                                    val bestUrl = AppUtils.buildUrlForImageInOriginalSize(applicationContext, validUrl)
                                    var randomTempPath: String? = null
                                    try {
                                        randomTempPath = AppUtils.getRandomTempFile(
                                                bestUrl.substring(bestUrl.indexOf("/", 0), bestUrl.length),
                                                filesDir.absolutePath
                                        )
                                    } catch (nsae: NoSuchAlgorithmException) {
                                        nsae.printStackTrace()
                                    }

                                    if (randomTempPath != null) {
                                        mUrls.add(Pair(filesDir.absolutePath, bestUrl))
                                    }
                                }
                            }
                        }

                        // The total equals the list size because nothing counts as already
                        // present. Children without a type-11 URL add nothing; example: 24
                        // children with 2 lacking a URL give 22 pairs.
                        addDownloadToQueue(offlineUrl, mUrls, mUrls.size)
                        AccessorLiveDataIssueDownloadProgress.startWith(mUrls.size, offlineUrl)
                    }

                    val cv = ContentValues()

                    cv.put(ContentContract.ContentData.REQUEST_URL, origUrl)
                    cv.put(ContentContract.ContentData.JSON_CONTENT, configFeedJson)

                    contentResolver.insert(
                            ContentContract.ContentData.CONTENT_URI,
                            cv
                    )

                    // Starts this issue at once if no other is running; otherwise it waits behind
                    // the running one in insertion order.
                    startNextIssueDownloadInQueue()
                }
            }
        }

    }

    /**
     * Common end point for one page. On success it clears the page's slot, advances the LiveData
     * and notification, and starts the next page. On failure it reports the failure, posts the
     * error notice and drops the whole issue before starting the next one. Example: a fresh issue
     * goes from -1 to 0 to 1 on its first page; one resumed at 15 of 20 goes to 16.
     */
    private fun handlePageDownloaded(success: Boolean, pageIndex: Int) {
        if (itemDownloadCounter==-1) {
            itemDownloadCounter = 0
        }

        itemDownloadCounter++

        if (success) {
            // urlOfRunningDownload is null after the running issue was cancelled; then only
            // startDownloadOfNextPage runs, and it moves on to the next queued issue.
            urlOfRunningDownload?.let {
                updateCurrentDownloadListAfterDownload(pageIndex)
                AccessorLiveDataIssueDownloadProgress.finishedOneDownload(it)
                updateNotification(totalPagesOfCurrentDownload)
            }

            startDownloadOfNextPage()
        } else {
            urlOfRunningDownload?.let {
                AccessorLiveDataIssueDownloadProgress.downloadFailed(it)
            }

            offlineDownloadError()

            removeCurrentDownloadFromQueue()
            startNextIssueDownloadInQueue()
        }
    }

    /**
     * Adding a URL already queued replaces its page list and total but keeps its place, since
     * LinkedHashMap keeps the original insertion order on re-insert; issueDownloadTotal is still
     * raised.
     */
    private fun addDownloadToQueue(url: String, pageList: ArrayList<Pair<String?, String?>?>, totalValidPagesToDownload: Int) {
        downloadTotalCounts.put(url, totalValidPagesToDownload)
        downloadsInQueue.put(url, pageList)
        issueDownloadTotal++
    }

    /**
     * The slot is set to null rather than removed, so the page index of every later pair stays
     * valid and the list size never shrinks. An index at or beyond the list size is ignored.
     */
    private fun updateCurrentDownloadListAfterDownload(pageIndex: Int) {
        urlOfRunningDownload?.let {
            downloadsInQueue.get(it)?.let {list ->
                if (list.size>pageIndex) {
                    list.set(pageIndex, null)
                }
            }
        }
    }

    /**
     * Finds the first pending pair, one that is non-null with a non-empty path and URL, and starts
     * a single serial download for it. Its handler ends in handlePageDownloaded, which calls this
     * again, so pages run strictly one after another. When no pending pair remains, the issue is
     * complete: the counter is set to the total, the completion notice is posted and the next
     * issue starts.
     */
    private fun startDownloadOfNextPage() {
        if (urlOfRunningDownload==null) {
            removeCurrentDownloadFromQueue()
            startNextIssueDownloadInQueue()

            return
        }

        val runningDownload = downloadsInQueue.get(urlOfRunningDownload)

        // A missing or empty page list drops the issue and starts the next one.
        if (runningDownload==null || (runningDownload.isEmpty())) {
            removeCurrentDownloadFromQueue()
            startNextIssueDownloadInQueue()

            return
        }

        var isMainDateiUpdateTaskSpawned = false

        // only the first pending page is started; its handler triggers the next one
        for (runningDownloadUrlLocalpath in runningDownload) {
            if (runningDownloadUrlLocalpath==null) {
                continue
            }

            val localPath = runningDownloadUrlLocalpath.first
            val dataUrl = runningDownloadUrlLocalpath.second

            if (localPath != null && localPath != "" && dataUrl != null && "" != dataUrl) {

                isMainDateiUpdateTaskSpawned = true

                if (dataUrl.endsWith(".pdf")) {
                    val pdfFile = File(localPath)

                    if (pdfFile.exists()) {
                        // A PDF already in the cache counts as downloaded at once. The break
                        // matters because handlePageDownloaded has already started the following
                        // page through this method.
                        handlePageDownloaded(true, runningDownload.indexOf(runningDownloadUrlLocalpath))
                        break
                    }

                    // PdfHandler carries the issue URL and the page index, so the result clears
                    // the right slot when it arrives.
                    ImageLoader.loadPdfFromRemoteSerially(
                            dataUrl,
                            localPath,
                            PdfHandler(this, urlOfRunningDownload!!, runningDownload.indexOf(runningDownloadUrlLocalpath))
                    )
                } else {
                    // BitmapHandler receives the result: 200 leads to saveBitmap, 300 to a failed
                    // page.
                    ImageLoader.loadBitmapFromRemoteSerially(
                            dataUrl,
                            getString(R.string.server_preferred_request_method),
                            localPath, -1,
                            BitmapHandler(this, urlOfRunningDownload!!, runningDownload.indexOf(runningDownloadUrlLocalpath))
                    )
                }

                break
            }
        }

        // Also reached when every remaining pair has an empty path or URL; those pages are then
        // treated as complete and the issue ends.
        if (!isMainDateiUpdateTaskSpawned) {
            itemDownloadCounter = totalPagesOfCurrentDownload
            updateNotification(itemDownloadCounter)

            removeCurrentDownloadFromQueue()
            startNextIssueDownloadInQueue()
        }
    }

    /**
     * Does nothing while an issue is running. With an empty queue it resets the batch counters to
     * 0. Otherwise it takes the oldest key, sets the page counters, posts a low-importance
     * progress notice that alerts only once, and starts the first page.
     */
    private fun startNextIssueDownloadInQueue() {
        if(urlOfRunningDownload!=null) {
            return
        }

        if (downloadsInQueue.isEmpty()) {
            issueDownloadTotal = 0
            currentIssueDownload = 0

            return
        }

        val iterator = downloadsInQueue.keys.iterator()

        val currentUrl = iterator.next()

        if (!currentUrl.isEmpty()) {
            urlOfRunningDownload = currentUrl


            downloadsInQueue.get(urlOfRunningDownload)?.let {runningDownload ->
                if (runningDownload.isNotEmpty()) {
                    // Example: a stored total of 20 with 5 pairs presets the counter to 15.
                    // Without a stored total, the list size becomes the total and the counter
                    // keeps its current value.
                    downloadTotalCounts.get(urlOfRunningDownload)?.let {totalSizeOfCurrentItem ->
                        totalPagesOfCurrentDownload = totalSizeOfCurrentItem
                        itemDownloadCounter = totalPagesOfCurrentDownload - runningDownload.size
                    } ?: run {
                        totalPagesOfCurrentDownload = runningDownload.size
                    }

                    val mNotificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

                    // Raised only for issues with pages, giving the 3 in a "3/4" title.
                    currentIssueDownload++

                    val builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val notificationChannel = NotificationChannel(
                                CHANNEL_ID,
                                applicationContext.getString(R.string.pdf_autodownload_notification_channel_title),
                                NotificationManager.IMPORTANCE_LOW
                        )

                        notificationChannel.description = this.applicationContext.getString(R.string.pdf_autodownload_notification_channel_description)

                        mNotificationManager?.createNotificationChannel(notificationChannel)
                    }
                    builder.setSmallIcon(R.drawable.stat_download_arrow_active)
                    builder.priority = 2
                    builder.setContentTitle(applicationContext.getString(R.string.pdf_autodownload_notification_title))
                    builder.setTicker(applicationContext.getString(R.string.pdf_autodownload_notification_ticker_text))
                    builder.setOnlyAlertOnce(true)

                    mNotification = builder.build()

                    mNotificationManager?.notify(NOTIFICATION_ID, mNotification)
                }
            }

            // Runs even for an empty list, so startDownloadOfNextPage drops that issue and the
            // queue moves on.
            startDownloadOfNextPage()
        }
    }

    /**
     * Clearing urlOfRunningDownload lets startNextIssueDownloadInQueue start another issue.
     * totalPagesOfCurrentDownload is not touched here; updateNotification or the next start resets
     * it.
     */
    private fun removeCurrentDownloadFromQueue() {
        downloadsInQueue.remove(urlOfRunningDownload)
        downloadTotalCounts.remove(urlOfRunningDownload)

        urlOfRunningDownload = null

        itemDownloadCounter = -1
    }

    /**
     * The running issue goes through removeCurrentDownloadFromQueue so its running state is
     * cleared too; a waiting issue only loses its map entries.
     */
    private fun removeDownloadFromQueueWithUrl(url : String) {
        if (url==urlOfRunningDownload) {
            removeCurrentDownloadFromQueue()
        } else {
            downloadsInQueue.remove(url)
            downloadTotalCounts.remove(url)
        }
    }

    /**
     * Stores the String entries of the reply as user_selected_permissions, an empty list when the
     * reply is no list. It reports true to the buy-product LiveData only for a non-empty list. A
     * message without data reports false and leaves the stored permissions unchanged.
     */
    private fun updatePermissions(m: Message?) {
        if (m!=null && m.data!=null) {
            val permissions = ArrayList<String>()
            val response = m.data.getSerializable("data")

            if (response is ArrayList<*>) {
                if (response.isNotEmpty()) {
                    AccessorLiveDataBuyProduct.setResult(true)
                }

                response.forEach {
                    if (it is String)  {
                        permissions.add(it)
                    }
                }
            }

            UserConfigurationManager.setPropertySerializable(applicationContext, "user_selected_permissions", permissions)
        } else {
            AccessorLiveDataBuyProduct.setResult(false)
        }
    }

    /**
     * Records the downloaded image's URL and local path in the image table, which resumeDownload
     * and checkIfIssueDownloadIsComplete query, then counts the page as done. A message without
     * data leaves the page pending.
     */
    private fun saveBitmap(m: Message?, url: String, pageIndex: Int) {
        if (m!=null) {
            val data = m.data

            if (data != null) {
                val originUrl = data.getString("URL")
                val localPath = data.getString("localpath")

                val contentValues = ContentValues()
                contentValues.put(ImageContract.ImageEntry.IMAGE_URL,originUrl)
                contentValues.put(ImageContract.ImageEntry.IMAGE_LOCAL_PATH, localPath)

                contentResolver.insert(
                        ImageContract.ImageEntry.CONTENT_URI,
                        contentValues
                )

                handlePageDownloaded(true, pageIndex)

                Log.d("JOJO", "SAVE BITMAP!")
            }
        }
    }

    /**
     * Builds thumbnails for the new PDF page with both AppUtils.createPdfThumbnail and the
     * top-level createPdfThumbnail, which also gets a new PdfiumCore and the database, then counts
     * the page as done. Without both a URL and a path, nothing is counted and the page stays
     * pending.
     */
    private fun handlePdfDownloadDone(m: Message, issueUrl: String, pageIndex: Int) {
        val data = m.data

        if (data!=null) {
            val originUrl = data.getString("URL", "")
            val localPath = data.getString("localpath","")


            if ("" != localPath && "" != originUrl) {
                AppUtils.createPdfThumbnail(
                        localPath,
                        originUrl,
                        this
                )
                createPdfThumbnail(originUrl, this, localPath, PdfiumCore(this), DatabaseStandard.getInstance(this))

                handlePageDownloaded(true, pageIndex)
            }
        }
    }

    /**
     * -1 selects the error branch of updateNotification.
     */
    private fun offlineDownloadError() {
        updateNotification(-1)
    }

    /**
     * shutdown lets queued pool tasks finish but rejects new ones. cancel() cancels the scope's
     * Job, and an IllegalStateException from it is caught.
     */
    override fun onDestroy() {
        super.onDestroy()

        mThreadPoolExecutor.shutdown()

        try {
            cancel()
        } catch (e: IllegalStateException) {
        }
    }

    private fun downloadError(m: Message?) {
    }

    /**
     * Example: 8 processors give a core size of 4 and a maximum of 8, and threads above the core
     * size end after 30 idle seconds. Because the LinkedBlockingQueue has no bound, extra tasks
     * wait in it instead of adding threads beyond the core size.
     */
    init {
        var keepAliveTime : Int = 30
        var timeUnit = TimeUnit.SECONDS
        var workQueue : BlockingQueue<Runnable> = LinkedBlockingQueue<Runnable>()
        var availCpuCount = Runtime.getRuntime().availableProcessors()

        mThreadPoolExecutor = ThreadPoolExecutor(
                availCpuCount shr 1,
                availCpuCount,
                keepAliveTime.toLong(),
                timeUnit,
                workQueue
        )

        // Every override delegates directly to the service method of the same name, which makes
        // the private resumeDownload and cancelDownload reachable by binder clients.
        mBinder = object : ContentServiceInterface.Stub() {
            override fun performLogin(username: String, password: String) {
                this@ContentService.performLogin(username, password)
            }

            override fun hasValidLogin(): Boolean {
                return this@ContentService.hasLogin()
            }

            override fun getConfigFromRemote() {
                this@ContentService.getConfigFromRemote()
            }

            override fun collectGarbage() {
                this@ContentService.collectGarbage()
            }

            override fun startAutoDownload() {
                this@ContentService.startAutoDownload()
            }

            override fun fetchPermissions() {
                this@ContentService.fetchPermissions()
            }

            override fun checkIfIssueDownloadIsComplete(mUrl : String) : Boolean {
                return this@ContentService.checkIfIssueDownloadIsComplete(mUrl)
            }

            override fun fetchIssueFromRemote(data: Map<*, *>) {
                this@ContentService.fetchIssueFromRemote(data)
            }

            override fun isDownloadRunning(url: String): Boolean {
                return this@ContentService.isDownloadRunning(url)
            }

            override fun resumeDownload(url : String) {
                this@ContentService.resumeDownload(url)
            }

            override fun cancelDownload(url: String) {
                this@ContentService.cancelDownload(url)
            }
        }
    }

    /**
     * For what 0, the reply carries CONFIG_PAYLOAD. If the request was a checksum request, only
     * the header checksum is passed on, and nothing happens when it is missing; otherwise the
     * whole payload goes to onConfigLoadingSuccess. For what 1, the reply becomes an error code:
     * 417 when CONFIG_CONNECTION_ERROR is present, else the CONFIG_ERROR value or -1. Other codes
     * are ignored. The WeakReference lets the service be collected while a reply is pending.
     */
    class ConfigHandler(parent: ContentService, wasChecksumRequest: Boolean) : Handler() {
        private val mParent: WeakReference<ContentService> = WeakReference(parent)
        private val wasChecksumRequest: Boolean = wasChecksumRequest

        override fun handleMessage(msg: Message) {
            if (msg.what == 0) {
                var configPayload = msg.data.getString("CONFIG_PAYLOAD")

                if (wasChecksumRequest) {
                    var compareObject: JSONObject? = null
                    var checksum: String? = null


                    try {
                        compareObject = JSONObject(configPayload)
                    } catch (jsonException: JSONException) {
                        jsonException.printStackTrace()
                    }

                    compareObject?.let { compareJsonObject ->
                        var headerObject: JSONObject? = null

                        try {
                            headerObject = compareJsonObject.getJSONObject("header")
                        } catch (jsonException: JSONException) {
                            jsonException.printStackTrace()
                        }

                        headerObject?.let { mHeader ->
                            try {
                                checksum = mHeader.getString("checksum")
                            } catch (jsonException: JSONException) {
                                jsonException.printStackTrace()
                            }
                        }
                    }

                    checksum?.let {
                        mParent.get()?.onRemoteConfigChecksumRequest(it)
                    }
                } else {
                    mParent.get()?.onConfigLoadingSuccess(configPayload?:"")
                }
            } else if (msg.what == 1) {
                var errorResponseCode = -1

                if (msg.data != null) {
                    if (msg.data.containsKey("CONFIG_CONNECTION_ERROR")) {
                        errorResponseCode = 417
                    } else {
                        errorResponseCode = msg.data.getInt("CONFIG_ERROR", -1)
                    }
                }

                mParent.get()?.onConfigLoadingError(errorResponseCode)
            }

            super.handleMessage(msg)
        }
    }

    /**
     * Passes every message, whatever its what code, to updatePermissions while the service is
     * still reachable.
     */
    class PermissionsHandler(mParent : ContentService) : Handler() {
        private val parent : WeakReference<ContentService> = WeakReference(mParent)

        override fun handleMessage(msg: Message) {
            parent.get()?.updatePermissions(msg)

            super.handleMessage(msg)
        }
    }

    /**
     * 567 leads to success, 786 to error and 412 to progress; any other code is ignored, as is a
     * message arriving after the service was collected.
     */
    class LoginHandler(mParent: ContentService) : Handler() {
        private val parent : WeakReference<ContentService> = WeakReference(mParent)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            val mParent = parent.get()

            mParent?.let {
                when(msg.what) {
                    567 -> mParent.onLoginSuccess(msg.data)
                    786 -> mParent.onLoginError(msg.data)
                    412 -> mParent.onLoginProgress(msg.data)
                }
            }
        }
    }

    /**
     * 67 carries the issue JSON to issueDownloaded; 563 goes to downloadError; other codes are
     * ignored.
     */
    class IssueDownloadHandler(parent: ContentService) : Handler() {
        private val parent : WeakReference<ContentService> = WeakReference(parent)

        override fun handleMessage(msg: Message) {
            if (msg.what == 67) {
                parent.get()?.issueDownloaded(msg)
            } else if (msg.what == 563) {
                parent.get()?.downloadError(msg)
            }

           super.handleMessage(msg)
        }
    }

    /**
     * 200 saves the image and counts the page; 300 counts it as failed, which drops the whole
     * issue. Any message, even with another code, also removes finished tasks from ImageLoader's
     * spawned list.
     */
    class BitmapHandler(parent: ContentService, url: String, pageIndex: Int) : Handler() {
        private val parent = WeakReference(parent)
        private val url = url
        private val pageIndex = pageIndex

        override fun handleMessage(msg: Message) {
            if (200 == msg.what) {
                parent.get()?.saveBitmap(msg, url, pageIndex)
            }

            if (300 == msg.what) {
                parent.get()?.handlePageDownloaded(false, pageIndex)
            }

            parent.get()?.let {
                it.cleanUpSpawnedTasks()
            }

            super.handleMessage(msg)
        }
    }


    /**
     * 67 means the PDF was stored; every other code counts as a failed page, which drops the whole
     * issue. Finished tasks are cleaned up after each message.
     */
    class PdfHandler(parent: ContentService, url: String, pageIndex: Int) : Handler() {
        private val parent = WeakReference(parent)
        private val url = url
        private val pageIndex = pageIndex

        override fun handleMessage(msg: Message) {
            if (67 == msg.what) {
                parent.get()?.handlePdfDownloadDone(msg, url, pageIndex)
            } else {
                parent.get()?.handlePageDownloaded(false, pageIndex)
            }

            parent.get()?.let {
                it.cleanUpSpawnedTasks()
            }

            super.handleMessage(msg)
        }
    }
}

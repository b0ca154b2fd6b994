/*
 * Downloads an issue PDF into a new temporary file under the app cache, preloads its cover image
 * with Glide, and records the download in the offline document cache through the content resolver.
 * onStartLoading copies the request fields from the argument bundle into the properties and then
 * calls forceLoad, so loadInBackground reads them on the loader thread. During the download, this
 * loader is passed to the network write as its ProgressPublisher. Progress reaches the optional
 * handler as Messages through publishProgress. If the cancel flag is set when the download ends,
 * the file is deleted and no row is written. The loader's result is the absolute download URL.
 */
package elnevo.interred.de.apppublishing.tasks

import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message

import androidx.loader.content.AsyncTaskLoader

import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.ProgressPublisher
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract

import com.bumptech.glide.Glide

import java.io.File
import java.util.Date

class AsyncIssueExtensionPdfDownloader(c: Context, val args: Bundle?, val handler: Handler?) : AsyncTaskLoader<String>(c), ProgressPublisher {
    /**
     * Nothing in this class sets this flag to true. If it is true once the download and the image
     * preload have run, the partial file is deleted and no cache row is inserted.
     */
    var hasBeenCancelled = false

    var offlineUrl = ""
    var onlineUrl = ""
    var title = ""
    var subTitle = ""
    var region = ""
    var imageUrl = ""
    /**
     * The date is nullable because the bundle date is parsed with toLongOrNull. A null value means
     * the RELEASE_DATE column is left out of the row.
     */
    var dateLong: Long? = 0L
    var resolution = ""
    var width = ""
    var height = ""
    var baseUrl = ""

    /**
     * Each call sends a new Message whose bundle holds the keys progress and
     * startup_autodownload_enabled. With a null handler, the update is dropped.
     */
    override fun publishProgress(progress: String, downloadJustStarted: Boolean) {
        val message = Message()
        val bundle = Bundle()
        bundle.putString("progress", progress)
        bundle.putBoolean("startup_autodownload_enabled", downloadJustStarted)
        message.data = bundle
        handler?.sendMessage(message)
    }

    override fun hasBeenCancelled(): Boolean {
        return hasBeenCancelled
    }

    override fun onStartLoading() {
        args?.let {
            offlineUrl = it.getString("offline_url", "")
            onlineUrl = it.getString("URL", "")
            title = it.getString("title", "")
            subTitle = it.getString("subTitle", "")
            region = it.getString("region_names", "")
            // The bundle date defaults to "0", so a missing date becomes 0L, while a non-numeric
            // value such as "abc" becomes null.
            val bundleDate = it.getString("bundle_date", "0")
            dateLong = bundleDate.toLongOrNull()
            imageUrl = it.getString("image_url", "")
            baseUrl = it.getString("base_url", "")
        }

        // Every start forces a fresh load. With null args, every field keeps its empty default.
        forceLoad()
        super.onStartLoading()
    }

    override fun loadInBackground(): String {
        // relative urls are resolved against the base url
        if (!onlineUrl.startsWith("http")) {
            // A URL without an http prefix is treated as relative and combined with baseUrl. For
            // example, "issues/a.pdf" is resolved against the base URL.
            onlineUrl = NetworkUtils.buildNetworkUri(baseUrl, onlineUrl).toString()
        }

        // get the file name part from the online url
        val fileName = onlineUrl.substring(onlineUrl.lastIndexOf('/'), onlineUrl.length)

        // new download
        val tempFile = AppUtils.getRandomTempFile(fileName, context.cacheDir.absolutePath)
        // fileName keeps the leading slash: for ".../issues/a.pdf" it is "/a.pdf". That name is
        // given to getRandomTempFile together with the cache directory. The returned path is also
        // stored as LOCAL_PATH.
        val file = File(tempFile)

        // The download blocks the loader thread. Passing this loader lets the writer report
        // through publishProgress.
        NetworkUtils.writeFromRemoteToFile(onlineUrl, file, this)

        // The cover image is warmed into Glide's cache through a URL built for the maximum texture
        // size. This happens even when the download was cancelled.
        val url = AppUtils.buildUrlForImageWithMaxTextureSize(context, imageUrl, true)
        Glide.with(context).load(url).preload()

        if (hasBeenCancelled) {
            if (file.exists()) {
                file.delete()
            }
        } else {
            // put new entry into database
            val contentValues = ContentValues()
            contentValues.put(ConfigContract.OfflineDocumentCache.OFFLINE_URL, onlineUrl)
            contentValues.put(ConfigContract.OfflineDocumentCache.ONLINE_URL, onlineUrl)
            contentValues.put(ConfigContract.OfflineDocumentCache.TITLE, title)
            contentValues.put(ConfigContract.OfflineDocumentCache.SUBTITLE, subTitle)
            if (dateLong != null) {
                contentValues.put(ConfigContract.OfflineDocumentCache.RELEASE_DATE, dateLong)
            }
            contentValues.put(ConfigContract.OfflineDocumentCache.REGION, region)
            contentValues.put(ConfigContract.OfflineDocumentCache.IMAGE_URL, imageUrl)
            contentValues.put(ConfigContract.OfflineDocumentCache.LOCAL_PATH, tempFile)
            // DOWNLOAD_DATE is the current time in epoch milliseconds.
            contentValues.put(ConfigContract.OfflineDocumentCache.DOWNLOAD_DATE, Date().time)

            context.contentResolver.insert(ConfigContract.OfflineDocumentCache.CONTENT_URI, contentValues)
        }

        // The resolved absolute URL is returned whether or not the download was cancelled.
        return onlineUrl
    }
}

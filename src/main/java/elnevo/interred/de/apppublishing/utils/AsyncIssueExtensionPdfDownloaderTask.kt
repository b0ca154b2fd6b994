/*
 * Downloads one remote file into a temp file under cacheDir in the background, and reports
 * progress and the final local path through a Handler. The URL is made absolute against baseUrl
 * when needed. writeFromRemoteToFile receives this task as its ProgressPublisher, and a completed
 * download is recorded as an offline cache row. Once hasBeenCancelled is set, the file is deleted,
 * no row is written and no path message is sent.
 */
package elnevo.interred.de.apppublishing.utils

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message

import pridano.interred.de.datalibrary.database.standard.DatabaseStandard
import pridano.interred.de.datalibrary.database.standard.entity.EntityOfflineCache

import java.io.File
import java.net.UnknownHostException
import java.util.Date

class AsyncIssueExtensionPdfDownloaderTask(private val theOnlineUrl: String, private val title: String,
                                           private val subTitle: String, private val region: String,
                                           private val dateLong: Long?, private val imageUrl: String,
                                           private val imageUrlMaxTextureSize: String, private val baseUrl: String,
                                           private val preferredRequestMethod: String, private val cacheDir: String,
                                           private val filesDir: String, private val handler: Handler,
                                           private val database: DatabaseStandard) : AsyncTask<Unit, Unit, String>(), ProgressPublisher {

    /**
     * This is public and mutable, and an unknown host also sets it.
     */
    var hasBeenCancelled = false

    override fun publishProgress(progress: String, downloadJustStarted: Boolean) {
        val progressMessage = Message()
        val dataBundle = Bundle()
        dataBundle.putString("progress", progress)
        // Each progress message carries the text and this flag. The final message from
        // onPostExecute carries only "localpath".
        dataBundle.putBoolean("startup_autodownload_enabled", downloadJustStarted)
        progressMessage.data = dataBundle
        handler.sendMessage(progressMessage)
    }

    override fun hasBeenCancelled(): Boolean {
        return hasBeenCancelled
    }

    override fun doInBackground(vararg params: Unit?): String {
        val actualUrl = if (!theOnlineUrl.startsWith("http"))
            NetworkUtils.buildNetworkUri(baseUrl, theOnlineUrl).toString()
        else
            theOnlineUrl
        val randomTempFilepath = AppUtils.getRandomTempFile(actualUrl.substring(actualUrl.lastIndexOf('/'), actualUrl.length), cacheDir)
        val file = File(randomTempFilepath)
        try {
            NetworkUtils.writeFromRemoteToFile(actualUrl, file, this)
        } catch (e: UnknownHostException) {
            hasBeenCancelled = true
        }
        if (hasBeenCancelled) {
            // Delete the file if it exists.
            if (file.exists())
                file.delete()
        } else {
            // The resolved URL fills both URL fields, and the date falls back to now when dateLong
            // is null.
            database.daoOfflineCacheTable().insertEntitiesOfflineCache(
                EntityOfflineCache(
                    null,
                    actualUrl,
                    actualUrl,
                    imageUrl,
                    title,
                    subTitle,
                    if (dateLong != null) Date(dateLong) else Date(),
                    region,
                    randomTempFilepath,
                    Date()
                )
            )
        }
        // The path is returned even after cancellation, when the file has already been deleted.
        return randomTempFilepath
    }

    override fun onPostExecute(result: String) {
        if (!hasBeenCancelled) {
            val progressMessage = Message()
            val dataBundle = Bundle()
            dataBundle.putString("localpath", result)
            progressMessage.data = dataBundle
            handler.sendMessage(progressMessage)
        }
    }
}

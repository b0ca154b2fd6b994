/*
 * Keeps one process-wide download tracker and passes every call on to it. The tracker is also the
 * observable value: observers receive a URL paired with a nullable map of counts. Callers register
 * a download with startWith or continueWith, then report each finished file or a failure using the
 * same online URL, which links these calls together. Both status checks collect the database, two
 * preference files, resources and the cache path from a Context and hand them to the tracker.
 */
package elnevo.interred.de.apppublishing.utils.liveData

import android.content.Context

import androidx.lifecycle.MutableLiveData

import elnevo.interred.de.apppublishing.R

import pridano.interred.de.datalibrary.database.standard.DatabaseStandard

import java.util.HashMap

import kotlin.Pair

object AccessorLiveDataIssueDownloadProgress {

    /**
     * Because it sits in an object, this single instance is shared by all callers; data returns it
     * unchanged, so it must be a MutableLiveData subtype.
     */
    private val tracker = LiveDataIssueDownloadProgress()

    // Public property, can be read from every class in the correct scope.
    val data: MutableLiveData<Pair<String, HashMap<String, Int>?>> get() = tracker

    // Starting point for tracking a download.
    fun startWith(amountToBeDownloaded: Int, onlineUrl: String) {
        tracker.addDownloadToTrack(amountToBeDownloaded, onlineUrl)
    }

    // Continuing point for tracking a download.
    fun continueWith(amountToBeDownloaded: Int, alreadyDownloaded: Int, onlineUrl: String) {
        // For a download that is partly done, passing the count finished so far.
        tracker.addDownloadToTrack(amountToBeDownloaded, alreadyDownloaded, onlineUrl)
    }

    // Increases the information of downloaded files by one.
    fun finishedOneDownload(onlineUrl: String) {
        tracker.increaseAlreadyDownloadedFor(onlineUrl)
    }

    // Checks if one of the downloads is currently in the queue.
    fun isDownloading(url: String): Boolean {
        return tracker.isDownloading(url)
    }

    // Removes a failed download from the "to be tracked" list.
    fun downloadFailed(url: String) {
        tracker.downloadFailed(url)
    }

    fun checkDownloadStatus(
        relevantUrl: String,
        secondRelevantUrl: String?,
        context: Context?
    ): Pair<String, HashMap<String, Int>?>? {
        // Stays null when context is null, so a null result may mean either no context or a null
        // answer from the tracker.
        var data: Pair<String, HashMap<String, Int>?>? = null
        if (context != null) {
            val db = DatabaseStandard.getInstance(context)
            val prefs =
                context.getSharedPreferences(
                    context.getString(R.string.shared_prefs_file_name),
                    Context.MODE_PRIVATE
                )
            val textureValuePrefs =
                context.getSharedPreferences("texture", Context.MODE_PRIVATE)
            data = tracker.checkDownloadStatus(
                relevantUrl,
                secondRelevantUrl,
                db,
                prefs,
                textureValuePrefs,
                context.resources,
                context.cacheDir.absolutePath
            )
        }

        return data
    }

    /**
     * Takes the same inputs as checkDownloadStatus but awaits the tracker's suspending check, so
     * it can only run inside a coroutine.
     */
    suspend fun checkDownloadStatusSuspending(
        relevantUrl: String,
        secondRelevantUrl: String?,
        context: Context?
    ): Pair<String, HashMap<String, Int>?>? {
        var data: Pair<String, HashMap<String, Int>?>? = null
        if (context != null) {
            val db = DatabaseStandard.getInstance(context)
            val prefs =
                context.getSharedPreferences(
                    context.getString(R.string.shared_prefs_file_name),
                    Context.MODE_PRIVATE
                )
            val textureValuePrefs =
                context.getSharedPreferences("texture", Context.MODE_PRIVATE)
            data = tracker.checkDownloadStatusSuspending(
                relevantUrl,
                secondRelevantUrl,
                db,
                prefs,
                textureValuePrefs,
                context.resources,
                context.cacheDir.absolutePath
            )
        }
        return data
    }
}

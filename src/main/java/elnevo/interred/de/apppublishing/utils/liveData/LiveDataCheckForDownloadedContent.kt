package elnevo.interred.de.apppublishing.utils.liveData

import android.content.Context
import android.os.AsyncTask

import androidx.lifecycle.LiveData

import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.utils.AsyncCheckForDownloadedContentInDatabaseTask

import pridano.interred.de.datalibrary.database.standard.DatabaseStandard

import kotlin.Pair

// Observable object which will receive messages from the corresponding Tasks.
class LiveDataCheckForDownloadedContent(private val applicationContext: Context) :
    LiveData<Pair<Int, Boolean>>(),
    AsyncCheckForDownloadedContentInDatabaseTask.ContentCheckMessageInterface {

    // Executes the corresponding AsyncTask which will use the CI defined by this Object to
    // send the information that it is finished and if it was successful.
    fun checkForDownloadedContent(dataPair: Pair<Int, String>) {

        // Everything the task needs is resolved from the application context here, so the task
        // receives no Context.
        val db = DatabaseStandard.getInstance(applicationContext)
        val resources = applicationContext.resources
        val textureValuePrefs = applicationContext.getSharedPreferences("texture", Context.MODE_PRIVATE)
        val prefs = applicationContext.getSharedPreferences(applicationContext.getString(R.string.shared_prefs_file_name),
                Context.MODE_PRIVATE)
        val cacheDir = applicationContext.cacheDir.absolutePath

        // THREAD_POOL_EXECUTOR lets this check run in parallel instead of waiting behind other
        // AsyncTasks on the default serial executor.
        AsyncCheckForDownloadedContentInDatabaseTask(this, db, resources, textureValuePrefs,
                prefs, cacheDir)
            .executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            dataPair)
    }

    // Used to set the value for this object which is observed by an observer and will be used to communicate.
    override fun message(result: Pair<Int, Boolean>?) {
        // LiveData requires setting value on the main thread, so message must be called there.
        value = result
    }
}

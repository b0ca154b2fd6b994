/*
 * Loads region data through an AsyncRegionsLoadTask on this object's own thread pool and publishes
 * the resulting list. The task reports back through the ResultInterface callback that this class
 * implements.
 */
package elnevo.interred.de.apppublishing.utils.liveData

import androidx.lifecycle.MutableLiveData
import elnevo.interred.de.apppublishing.utils.AsyncRegionsLoadTask
import elnevo.interred.de.apppublishing.utils.database.regions.DatabaseRegions
import pridano.interred.de.datalibrary.data.RegionData
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class LiveDataRegionsLoad : MutableLiveData<ArrayList<RegionData>>(), AsyncRegionsLoadTask.ResultInterface {

    private val NUMBER_OF_CORES: Int = Runtime.getRuntime().availableProcessors()
    // Sets the Time Unit to seconds
    private val KEEP_ALIVE_TIME_UNIT: TimeUnit = TimeUnit.SECONDS
    // Sets the amount of time an idle thread waits before terminating
    private val KEEP_ALIVE_TIME = 30
    private val mTaskQueue = LinkedBlockingQueue<Runnable>()
    private val mRegionsLoadExecutor = ThreadPoolExecutor(NUMBER_OF_CORES shr 1, NUMBER_OF_CORES,
            KEEP_ALIVE_TIME.toLong(), KEEP_ALIVE_TIME_UNIT, mTaskQueue)


    fun loadRegions(url: String, requestMethod: String, databaseRegions: DatabaseRegions?, payload: HashMap<String, String>) {
        // Each call starts a separate task, so the results of overlapping calls replace each other
        // in the order the tasks finish.
        AsyncRegionsLoadTask(url, requestMethod, databaseRegions, this, payload).executeOnExecutor(mRegionsLoadExecutor)
    }

    override fun message(result: ArrayList<RegionData>) {
        // This uses setValue, which LiveData allows only on the main thread, so the task must call
        // back there.
        this.value = result
    }


}

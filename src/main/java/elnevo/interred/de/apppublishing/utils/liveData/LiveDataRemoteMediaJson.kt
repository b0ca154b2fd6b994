package elnevo.interred.de.apppublishing.utils.liveData

import androidx.lifecycle.LiveData

import elnevo.interred.de.apppublishing.utils.AsyncRemoteMediaJsonRequestTask

import pridano.interred.de.datalibrary.data.ResponseObject

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * LiveData holding the media JSON response loaded from remote.
 */
class LiveDataRemoteMediaJson : LiveData<ResponseObject>(), AsyncRemoteMediaJsonRequestTask.RemoteMediaListener {

    /*
     * Gets the number of available cores
     * (not always the same as the maximum number of cores)
     */
    private val NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors()

    // Sets the amount of time an idle thread waits before terminating
    private val KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS
    private val KEEP_ALIVE_TIME = 30
    private val mTaskQueue = LinkedBlockingQueue<Runnable>()
    private val mRemoteMediaJsonExecutor: ThreadPoolExecutor

    override fun message(data: ResponseObject) {
        // Assigning value requires the main thread, so message must be invoked there.
        value = data
    }

    fun loadMediaJsonFromRemote(requestMethod: String, requestData: ArrayList<Triple<Int, String, String>>) {
        val task = AsyncRemoteMediaJsonRequestTask(this, requestMethod, requestData)
        // The params array is null; the task reads its inputs from its constructor.
        task.executeOnExecutor(mRemoteMediaJsonExecutor, null)
    }

    init {
        // Half the cores as core threads, e.g. 4 cores give 2. Because the queue is unbounded, no
        // threads beyond that are added.
        mRemoteMediaJsonExecutor = ThreadPoolExecutor(
                NUMBER_OF_CORES shr 1,  // Initial pool size
                NUMBER_OF_CORES,  // Max pool size
                KEEP_ALIVE_TIME.toLong(), KEEP_ALIVE_TIME_UNIT, mTaskQueue)
    }
}

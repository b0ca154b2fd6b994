/*
 * Runs a pack-and-go task on this object's own thread pool and publishes its progress to observers
 * as a nullable Int. packAndGo hands the task a handler that holds only a weak reference back
 * here, and each message the handler gets sets a new value.
 */
package elnevo.interred.de.apppublishing.utils.liveData

import android.os.Bundle
import android.os.Handler
import android.os.Message
import androidx.lifecycle.MutableLiveData
import elnevo.interred.de.apppublishing.utils.AsyncPackAndGoTask
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class LiveDataPackAndGo: MutableLiveData<Int?>() {

    /**
     * The no-argument Handler constructor binds it to the Looper of the thread that calls
     * packAndGo. That should be the main thread, because setting a LiveData value is only allowed
     * there.
     */
    class PackAndGoHandler(private val parent: WeakReference<LiveDataPackAndGo>): Handler() {
        override fun handleMessage(msg: Message?) {
            // * A missing progress or a progress of -1 is passed on as null
            val progress = msg?.data?.getInt("progress", -1)?.takeIf { it != -1 } ?: null

            // * Always notify
            parent.get()?.value = progress

        }
    }




    private val NUMBER_OF_CORES: Int = Runtime.getRuntime().availableProcessors()
    // Sets the Time Unit to seconds
    private val KEEP_ALIVE_TIME_UNIT: TimeUnit = TimeUnit.SECONDS
    // Sets the amount of time an idle thread waits before terminating
    private val KEEP_ALIVE_TIME = 30
    private val mTaskQueue = LinkedBlockingQueue<Runnable>()
    /**
     * The core size is the core count shifted right by one, so 8 cores give 4 threads. Because the
     * queue is unbounded, the pool stays at that size.
     */
    private val mPackAndGoExecutor = ThreadPoolExecutor(NUMBER_OF_CORES shr 1, NUMBER_OF_CORES,
            KEEP_ALIVE_TIME.toLong(), KEEP_ALIVE_TIME_UNIT, mTaskQueue)


    fun packAndGo(serverAppOutputParamKey: String, serverAppOutputParamValue: String, preferredRequestMethod: String, database: DatabaseStandard, mBaseUrl: String) {
        AsyncPackAndGoTask(PackAndGoHandler(WeakReference( this)), serverAppOutputParamKey, serverAppOutputParamValue, preferredRequestMethod, database, mBaseUrl).executeOnExecutor(mPackAndGoExecutor)

    }

}

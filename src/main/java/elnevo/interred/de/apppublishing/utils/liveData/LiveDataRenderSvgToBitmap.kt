package elnevo.interred.de.apppublishing.utils.liveData

import android.graphics.drawable.Drawable

import androidx.lifecycle.LiveData

import elnevo.interred.de.apppublishing.utils.AsyncRenderSvgStringToBitmapTask

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class LiveDataRenderSvgToBitmap : LiveData<Pair<ArrayList<Int>, Drawable>>(), AsyncRenderSvgStringToBitmapTask.SvgMessageInterface {
    /*
    * Gets the number of available cores
    * (not always the same as the maximum number of cores)
    */
    private val NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors()

    // Sets the amount of time an idle thread waits before terminating
    private val KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS
    private val KEEP_ALIVE_TIME = 10
    private val mTaskQueue = LinkedBlockingQueue<Runnable>()
    private val mSvgRenderExecutor: ThreadPoolExecutor

    override fun message(data: Pair<ArrayList<Int>, Drawable>?) {
        // A null result is ignored, so observers keep the last drawable.
        data?.let {
            value = data
        }
    }

    fun renderPicture(dataPair: Pair<ArrayList<Int>, String>) {
        // An AsyncTask instance can execute only once, so each render needs a new task.
        AsyncRenderSvgStringToBitmapTask(this).executeOnExecutor(mSvgRenderExecutor, dataPair)
    }

    init {
        // Sized like the other executors: half the cores as core threads, which the unbounded
        // queue never exceeds.
        mSvgRenderExecutor = ThreadPoolExecutor(
                NUMBER_OF_CORES shr 1,  // Initial pool size
                NUMBER_OF_CORES,  // Max pool size
                KEEP_ALIVE_TIME.toLong(), KEEP_ALIVE_TIME_UNIT, mTaskQueue)
    }
}

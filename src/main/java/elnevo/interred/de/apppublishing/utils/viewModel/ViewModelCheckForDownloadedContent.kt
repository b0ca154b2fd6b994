/*
 * Forwards checks of whether content for a URL has been downloaded to one LiveData built with the
 * application context, and exposes its results read-only as pairs of an image view id and a
 * Boolean.
 */
package elnevo.interred.de.apppublishing.utils.viewModel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import elnevo.interred.de.apppublishing.utils.liveData.LiveDataCheckForDownloadedContent

import kotlin.Pair

class ViewModelCheckForDownloadedContent(application: Application): AndroidViewModel(application) {

    private val liveData = LiveDataCheckForDownloadedContent(application.applicationContext)

    fun checkForDownloadedContent(imageViewId: Int, relevantUrl: String){
            liveData.checkForDownloadedContent(Pair(imageViewId, relevantUrl))
    }

    val data: LiveData<Pair<Int, Boolean>> = liveData
}

/*
 * Holds one PdfLiveData for the view model's lifetime and forwards PDF load requests to it, while
 * observers reach it only through the read-only data property.
 */
package elnevo.interred.de.apppublishing.utils.viewModel

import android.app.Application
import android.os.Bundle

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import elnevo.interred.de.apppublishing.utils.liveData.PdfLiveData

class PdfDownloadViewModel(application: Application): AndroidViewModel(application){

    private val liveData = PdfLiveData()

    val data: LiveData<Bundle> = liveData

    fun loadPdfFromRemote(url: String, localPath: String) {
        liveData.loadPdfFromRemote(url, localPath)
    }

}

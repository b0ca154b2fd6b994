/*
 * Forwards a request method and a list of download entries, each a triple of an Int and two
 * Strings, to one LiveDataRemoteMediaJson, whose ResponseObject results callers observe read-only
 * through data.
 */
package elnevo.interred.de.apppublishing.utils.viewModel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import elnevo.interred.de.apppublishing.utils.liveData.LiveDataRemoteMediaJson

import pridano.interred.de.datalibrary.data.ResponseObject

class ViewModelRemoteMediaJson(application: Application): AndroidViewModel(application) {

    private val liveData = LiveDataRemoteMediaJson()

    fun loadRemoteMediaJson(requestMethod: String, downloadData: ArrayList<Triple<Int, String, String>>){
        liveData.loadMediaJsonFromRemote(requestMethod, downloadData)
    }

    val data: LiveData<ResponseObject> = liveData

}

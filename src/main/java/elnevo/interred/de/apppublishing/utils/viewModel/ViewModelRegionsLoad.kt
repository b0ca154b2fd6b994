/*
 * Loads regions from a URL into one LiveDataRegionsLoad, passing the regions database and any
 * htaccess credentials stored for the URL's base; the LiveData itself is not exposed, so callers
 * subscribe and unsubscribe through observe and removeObservers.
 */
package elnevo.interred.de.apppublishing.utils.viewModel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import elnevo.interred.de.apppublishing.utils.database.regions.DatabaseRegions
import elnevo.interred.de.apppublishing.utils.liveData.LiveDataRegionsLoad

import pridano.interred.de.datalibrary.data.RegionData
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard
import pridano.interred.de.datalibrary.database.standard.dao.DaoHtAccessTable

class ViewModelRegionsLoad(private val mApplication: Application): AndroidViewModel(mApplication){

    private val liveData = LiveDataRegionsLoad()

    fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<ArrayList<RegionData>>){
        liveData.observe(lifecycleOwner,observer)
    }

    fun removeObservers(lifecycleOwner: LifecycleOwner){
        liveData.removeObservers(lifecycleOwner)
    }

    /**
     * Credentials stay empty when the standard database, its htaccess DAO or a matching entry is
     * missing; the load is still started.
     */
    fun loadRegions(url: String, requestMethod: String){
        val dbStandard = DatabaseStandard.getInstance(this.getApplication())
        var daoHtAccessTable: DaoHtAccessTable? = null
        dbStandard?.let {
            daoHtAccessTable = it.daoHtAccessTable()
        }

        val htAccess: HashMap<String, String> = HashMap()
        daoHtAccessTable?.let {
            val baseUrlEndIndex = url.indexOf('/', 8)
            val baseUrl = if (baseUrlEndIndex >= 0) url.substring(0,baseUrlEndIndex) else url
            val entry = it.getHtAccessByBaseUrl(baseUrl)
            entry?.let {
                htAccess["HT_ACCESS_USERNAME"] = it.username
                htAccess["HT_ACCESS_PASSWORD"] = it.password
            }
        }

        liveData.loadRegions(url, requestMethod, DatabaseRegions.getInstance(mApplication.applicationContext), htAccess  )
    }
}

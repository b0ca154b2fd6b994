/*
 * Looks up stored htaccess credentials for a URL's base in the standard database and passes them,
 * with the request options, to one LiveDataLoadJson whose Bundle results are exposed read-only
 * through data. Remote and remote-plus-local loads share the same lookup steps, while a local load
 * skips the lookup and goes straight to the LiveData.
 */
package elnevo.interred.de.apppublishing.utils.viewModel

import android.app.Application
import android.os.Bundle

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import elnevo.interred.de.apppublishing.utils.liveData.LiveDataLoadJson

import pridano.interred.de.datalibrary.database.standard.DatabaseStandard
import pridano.interred.de.datalibrary.database.standard.entity.EntityHtAccess

class ViewModelLoadJson(application: Application): AndroidViewModel(application) {

    companion object {

        const val LOAD_TYPE_REMOTE = 1
        const val LOAD_TYPE_LOCAL = 0
        const val LOAD_TYPE_REMOTE_AND_LOCAL = 2


        const val RETURN_TYPE_STRING = 0
        const val RETURN_TYPE_RESPONSE_OBJECT = 1

    }

    private val liveData = LiveDataLoadJson(application.applicationContext)

    /**
     * The credential map stays empty when the database, its htaccess DAO or a matching entry is
     * missing, and the request is still forwarded in that case.
     */
    fun loadJsonFromRemote(url: String, returnType: Int, doChecksumCheck: Boolean, id: Int){

        var username: String? = null
        var password: String? = null

        var baseUrl: String? = null

        // the base url (scheme and host) is the key for the stored htaccess credentials
        if (url.startsWith("http")) {
            var indexOfFirstSlash: Int
            indexOfFirstSlash = url.indexOf('/', 8)
            baseUrl = if (indexOfFirstSlash >= 0) url.substring(0, indexOfFirstSlash) else url
        } else {
            baseUrl = url
        }

        var htAccess: EntityHtAccess? = null

        val databaseStandard = DatabaseStandard.getInstance(this.getApplication())
        databaseStandard?.let { nonNullDatabase ->
            val htAccessTable = nonNullDatabase.daoHtAccessTable()
            htAccessTable?.let { nonNullHtAccessTable ->
                htAccess = nonNullHtAccessTable.getHtAccessByBaseUrl(baseUrl!!)
            }
        }
        // Passed on even when empty, so the LiveData always receives a map rather than null.
        val htAccessData = HashMap<String, String>()

        if(htAccess != null) {
            username = htAccess!!.username
            password = htAccess!!.password
            htAccessData["HT_ACCESS_USERNAME"] = username
            htAccessData["HT_ACCESS_PASSWORD"] = password
        }
        liveData.loadJsonFromRemote(url, returnType, doChecksumCheck, id, htAccessData)
    }

    /**
     * No credential lookup is done for local loads; the arguments go to the LiveData unchanged.
     */
    fun loadJsonLocally(url: String, returnType: Int, id: Int) {
        liveData.loadJsonLocally(url, returnType, id)
    }

    /**
     * Repeats the credential lookup of loadJsonFromRemote step for step and differs only in
     * calling the LiveData's remote-and-local load.
     */
    fun loadJsonFromRemoteAndLocally(url: String, returnType: Int, doChecksumCheck: Boolean, id: Int) {
        var username: String? = null
        var password: String? = null

        var baseUrl: String? = null

        // the base url (scheme and host) is the key for the stored htaccess credentials
        if (url.startsWith("http")) {
            var indexOfFirstSlash: Int
            indexOfFirstSlash = url.indexOf('/', 8)
            baseUrl = if (indexOfFirstSlash >= 0) url.substring(0, indexOfFirstSlash) else url
        } else {
            baseUrl = url
        }

        var htAccess: EntityHtAccess? = null

        val databaseStandard = DatabaseStandard.getInstance(this.getApplication())
        databaseStandard?.let { nonNullDatabase ->
            val htAccessTable = nonNullDatabase.daoHtAccessTable()
            htAccessTable?.let { nonNullHtAccessTable ->
                htAccess = nonNullHtAccessTable.getHtAccessByBaseUrl(baseUrl!!)
            }
        }
        val htAccessData = HashMap<String, String>()

        if(htAccess != null) {
            username = htAccess!!.username
            password = htAccess!!.password
            htAccessData["HT_ACCESS_USERNAME"] = username
            htAccessData["HT_ACCESS_PASSWORD"] = password
        }
        liveData.loadJsonFromRemoteAndLocally(url, returnType, doChecksumCheck, id, htAccessData)
    }

    val data: LiveData<Bundle> = liveData
}

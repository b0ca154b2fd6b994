/*
 * Collects an issue's download metadata and hands it, together with the standard database and the
 * application context, to one LiveDataIssueExtensionPdfDownloader, which callers observe through
 * data and can stop with cancelCurrentDownload.
 */
package elnevo.interred.de.apppublishing.utils.viewModel

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import elnevo.interred.de.apppublishing.utils.liveData.LiveDataIssueExtensionPdfDownloader

import pridano.interred.de.datalibrary.database.standard.DatabaseStandard

class ViewModelIssueExtensionPdfDownloader(private val mApplication: Application): AndroidViewModel(mApplication){

    private val liveData = LiveDataIssueExtensionPdfDownloader()

    fun downloadIssue(theOnlineUrl: String,
                      title: String,
                      subTitle: String,
                      region: String,
                      dateLong: Long?,
                      imageUrl: String,
                      imageUrlMaxTextureSize: String,
                      baseUrl: String,
                      preferredRequestMethod: String,
                      cacheDir: String,
                      filesDir: String){
        // When DatabaseStandard.getInstance returns null, nothing is forwarded and no download
        // starts; this method neither throws nor reports that case.
        DatabaseStandard.getInstance(mApplication.applicationContext)?.let {
            liveData.downloadIssue(theOnlineUrl,
                title,
                subTitle,
                region,
                dateLong,
                imageUrl,
                imageUrlMaxTextureSize,
                baseUrl,
                preferredRequestMethod,
                cacheDir,
                filesDir,
                it,
                mApplication.applicationContext)
        }
    }

    fun cancelCurrentDownload(){
        liveData.cancelDownload()
    }
    /**
     * Typed as the concrete LiveData class rather than LiveData, so callers also reach its own
     * members; the getter returns the same instance on every call.
     */
    val data: LiveDataIssueExtensionPdfDownloader
        get() = liveData
}

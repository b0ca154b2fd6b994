/*
 * Forwards a PDF download, with target directory, publish date, region, thumbnail URL, headline
 * and overline, plus the standard database instance, to one LiveDataPdfLoader, which getData
 * returns for observing.
 */
package elnevo.interred.de.apppublishing.utils.viewModel

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import elnevo.interred.de.apppublishing.utils.liveData.LiveDataPdfLoader

import pridano.interred.de.datalibrary.database.standard.DatabaseStandard

class ViewModelPdfLoader(private val mApplication: Application): AndroidViewModel(mApplication) {

    private val liveData = LiveDataPdfLoader()

    fun downloadPdf(url: String, dirToSave: String, publishDate: String, regionId: String, urlToThumbnail: String, pdfHeadline: String, pdfOverline: String){
        liveData.downloadPdf(url, dirToSave, publishDate, regionId, urlToThumbnail, pdfHeadline, pdfOverline, DatabaseStandard.getInstance(mApplication))
    }

    /**
     * Returns the same instance on every call.
     */
    fun getData(): LiveDataPdfLoader{
        return liveData
    }
}

/*
 * Starts deletion of an issue or PDF by source URL and region key through one LiveData, then may
 * record a tracking event depending on the caller's type; results are exposed read-only as
 * Boolean-String pairs.
 */
package elnevo.interred.de.apppublishing.utils.viewModel

import android.app.Activity
import android.app.Application

import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import elnevo.interred.de.apppublishing.SplashActivity
import elnevo.interred.de.apppublishing.fragments.MyDownloadsRefactored
import elnevo.interred.de.apppublishing.utils.TrackingManager
import elnevo.interred.de.apppublishing.utils.liveData.LiveDataDeleteIssueOrPdf

import kotlin.Pair

class ViewModelDeleteIssueOrPdf(private val mApplication: Application): AndroidViewModel(mApplication){

    private val liveData = LiveDataDeleteIssueOrPdf(mApplication.applicationContext)

    /**
     * Deletion starts before the type check, so any Activity triggers it; only a SplashActivity
     * caller also sends the automatic_deletion event carrying the source URL.
     */
    fun deleteIssueOrPdf(sourceUrl: String, regionKey: String, calledFrom: Activity){
        liveData.deleteIssueOrPdf(sourceUrl, regionKey)

        if(calledFrom is SplashActivity){
            TrackingManager.getInstance().trackEventNew(mApplication.applicationContext, "feature", "automatic_deletion", sourceUrl,0)
        }
    }

    /**
     * Same order for fragments: only a MyDownloadsRefactored caller records the epaper_downloads
     * delete event.
     */
    fun deleteIssueOrPdf(sourceUrl: String, regionKey: String, calledFrom: Fragment){
        liveData.deleteIssueOrPdf(sourceUrl, regionKey)

        if(calledFrom is MyDownloadsRefactored){
            TrackingManager.getInstance().trackEventNew(mApplication.applicationContext, "epaper_downloads", "delete", sourceUrl,0)
        }
    }

    val data: LiveData<Pair<Boolean, String>> = liveData
}

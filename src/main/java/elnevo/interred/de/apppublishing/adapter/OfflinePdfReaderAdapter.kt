/*
 * Pages offline reader fragments, one for each child of the type 44 data object in a response.
 * Each page fragment receives its item together with the stored base URL and display metrics when
 * it is created, so setBaseUrl and setMetrics must be called before pages are built.
 */
package elnevo.interred.de.apppublishing.adapter

import android.util.DisplayMetrics

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import elnevo.interred.de.apppublishing.fragments.OfflineReaderFragment
import elnevo.interred.de.apppublishing.utils.AppUtils

import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.data.ResponseObject

class OfflinePdfReaderAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    val data = ArrayList<DataObjectRefactored>()
    private var baseUrl = ""
    private var metrics: DisplayMetrics? = null

    override fun getItem(position: Int): Fragment {
        val fragment = OfflineReaderFragment.newInstance()
        fragment.setData(this.data[position], this.baseUrl, metrics)
        return fragment
    }

    override fun getCount(): Int {
        return this.data.size
    }

    /**
     * Without a type 44 object or its children the list stays empty; the pager is notified in both
     * cases.
     */
    fun setData( data: ResponseObject) {
        this.data.clear()

        val globalObj = AppUtils.getDataObjectByType(data.getDataObject(), 44)
        val children = globalObj?.children
        if(children != null) {
            this.data.addAll(children)
        }
        this.notifyDataSetChanged()
    }

    /**
     * A null URL leaves the current base URL unchanged.
     */
    fun setBaseUrl(regionBaseUrl: String?) {
        if(regionBaseUrl != null)
            baseUrl = regionBaseUrl
    }
    fun setMetrics(metrics: DisplayMetrics) {
        this.metrics = metrics
    }
}

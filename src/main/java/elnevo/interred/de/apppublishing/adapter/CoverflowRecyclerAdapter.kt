/*
 * Binds data objects to cover items and keeps a download state for each item that drives the
 * cover's icon. setData resets three lists that share indexes: the items, the states (all 0) and
 * the job flags (all false). On the first bind of a position, checkDownloadStatus resolves the
 * item's URL, makes it absolute through a stored scheme and host, and starts a main-thread
 * coroutine that fetches the download progress and stores the result. notifyItemWithDownloadData
 * and forceUpdateDownloadStateForItem apply later updates and refresh the item's view holder if it
 * is currently shown.
 */
package elnevo.interred.de.apppublishing.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.TrackingManager
import elnevo.interred.de.apppublishing.utils.liveData.AccessorLiveDataIssueDownloadProgress
import elnevo.interred.de.apppublishing.viewholder.BaseViewHolder
import elnevo.interred.de.apppublishing.viewholder.CoverflowViewHolder

import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CoverflowRecyclerAdapter(itemHolderClickListener: OnItemHolderClick) : RecyclerView.Adapter<BaseViewHolder>() {

    private var itemHolderClickListener: OnItemHolderClick? = null

    /**
     * Shares indexes with downloadStates and downloadJobsStarted; setData keeps all three lists
     * the same length.
     */
    private val dataToShow = ArrayList<DataObjectRefactored>()
    private val downloadStates = ArrayList<Int>()
    /**
     * True once a status check has started for that position, so rebinding does not start another.
     */
    private val downloadJobsStarted = ArrayList<Boolean>()

    init {
        this.itemHolderClickListener = itemHolderClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val layoutId = R.layout.kiosk_cover_flow_item_fragment
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        val holder = CoverflowViewHolder(view)
        holder.itemView.setOnClickListener {
            // layoutPosition can be -1 while the holder is detached, so the range check drops such
            // clicks.
            val index = holder.layoutPosition
            if ((index > -1) && (index < dataToShow.size)) {
                TrackingManager.getInstance().trackEventNew(it.context, "epaper_carousel", "cover_clicked", "", 0)
                val downloadState = getDownloadStateForPosition(index)
                itemHolderClickListener?.onItemHolderClicked(dataToShow.get(index), downloadState)
            }
        }
        return holder
    }

    override fun getItemCount(): Int {
        return dataToShow.size
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (position >= downloadStates.size) return

        if (holder is CoverflowViewHolder) {
            val downloadState = downloadStates[position]
            holder.updateDownloadStatus(downloadState)
        }

        // The status check runs only once per position after each setData; later binds show the
        // stored state.
        if (!downloadJobsStarted[position]) {
            checkDownloadStatus(holder)
        }

        holder.fillWithContent(dataToShow[position])
    }

    override fun onViewRecycled(holder: BaseViewHolder) {
        if (holder is CoverflowViewHolder) {
            holder.onRecycled()
        }

        super.onViewRecycled(holder)
    }

    /**
     * Discards all earlier states and job flags, then redraws the whole list.
     */
    fun setData(mData: ArrayList<DataObjectRefactored>) {
        this.dataToShow.clear()
        this.dataToShow.addAll(mData)

        this.downloadStates.clear()
        dataToShow.forEach {
            this.downloadStates.add(0)
        }

        this.downloadJobsStarted.clear()
        dataToShow.forEach {
            this.downloadJobsStarted.add(false)
        }

        notifyDataSetChanged()
    }

    /**
     * Returns null for positions outside the list, and the click handler passes that null to the
     * listener.
     */
    fun getDownloadStateForPosition(position: Int): Int? {
        return (if (position < downloadStates.size) downloadStates[position] else null)
    }


    fun notifyItemWithDownloadData(recyclerView: RecyclerView?, downloadStatusPair: Pair<String, HashMap<String, Int>?>) {
        var cnt = 0
        dataToShow.forEach {

            var isMatch = it.meta?.let {
                ((it.offline_pdf != null) && (downloadStatusPair.first.contains(it.offline_pdf))) ||
                        ((it.offline_url != null) && (downloadStatusPair.first.contains(it.offline_url))) ||
                        ((it.url != null) && (downloadStatusPair.first.contains(it.url)))
            } ?: false

            if (isMatch) {
                val shouldOverride = true
                val updateResult = updateDownloadStateForItem(cnt, downloadStatusPair, shouldOverride)
                if (updateResult) {
                    // Positions that are off screen have no holder; they show the stored state
                    // when they are bound later.
                    var viewHolder = if (recyclerView != null) recyclerView.findViewHolderForAdapterPosition(cnt) else null
                    if (viewHolder is CoverflowViewHolder) {
                        viewHolder.updateIcon(downloadStates[cnt])
                    } else {
                        // widget does not exist at the moment, will be updated later if necessary
                    }
                }
            }
            cnt++
        }
    }

    fun forceUpdateDownloadStateForItem(recyclerView: RecyclerView?, position: Int, downloadState: Int) {
        if (position < downloadStates.size) {
            // Out-of-range positions are ignored; the state is stored even when no holder is
            // visible.
            this.downloadStates[position] = downloadState
            var viewHolder = if (recyclerView != null) recyclerView.findViewHolderForAdapterPosition(position) else null
            if (viewHolder is CoverflowViewHolder) {
                viewHolder.updateIcon(downloadState)
            }
        }
    }

    /**
     * A null map gives 1. Otherwise alreadyDownloaded (default 0) is compared with toBeDownloaded
     * (default 1): {3, 5} gives 2 while the URL is downloading and 3 if not, {5, 5} gives 4, and
     * an empty map gives 2 or 3. Returns true only when the stored state changed.
     */
    private fun updateDownloadStateForItem(index: Int, pair: Pair<String, HashMap<String, Int>?>, override: Boolean): Boolean {
        // states: 0 = not checked yet, 1 = no download data, 2 = downloading, 3 = not downloaded, 4 = downloaded
        var downloadState = pair.second?.let {
            val min = it.get("alreadyDownloaded") ?: 0
            val max = it.get("toBeDownloaded") ?: 1

            if (min < max) {
                if (AccessorLiveDataIssueDownloadProgress.isDownloading(pair.first)) {
                    2
                } else {
                    3
                }
            } else
                4
        } ?: 1

        // only update the icon, if it has been changed to something else
        if (downloadStates[index] != downloadState) {
            // Without override, only state 0 is replaced, so a late first check cannot overwrite a
            // state that an update has already pushed.
            if ((downloadStates[index] == 0) || override) {
                downloadStates[index] = downloadState
                return true
            }
        }
        return false
    }

    private fun checkDownloadStatus(viewHolder: BaseViewHolder) {
        // Captured at bind time so the coroutine can check later whether the holder still shows
        // this position.
        val position = viewHolder.adapterPosition
        val context: Context? = viewHolder.itemView.context

        val dataObject = dataToShow.get(position)
        var url: String? = null;
        val feature = context?.let { DatabaseStandard.getInstance(it)?.daoFeatureTable()?.getFeatureWithLabel("offline_pdf_reader") }
        // The offline PDF is preferred only when the debug resource flag or the
        // "offline_pdf_reader" feature is on; otherwise offline_url is used, then url.
        if (context?.resources?.getBoolean(R.bool.enable_debug_pdf_offline_view) ?: false || feature?.enabled ?: false) {
            url = dataObject.meta?.offline_pdf ?: dataObject.meta?.offline_url ?: dataObject.meta?.url
        } else {
            url = dataObject.meta?.offline_url ?: dataObject.meta?.url
        }

        url?.let { foundUrl ->
            var displayUrl = dataObject.meta?.offline_url
            // displayUrl is passed on only when it differs from the URL being checked.
            if (displayUrl == foundUrl) displayUrl = null

            var relevantUrl: String = foundUrl
            // Relative URLs are resolved against the stored "currSchemeAndHost" entry; if that
            // entry is missing, both URLs stay unchanged.
            if (!foundUrl.startsWith("http")) {
                val urlCurrSchemeAndHost = context?.let { DatabaseStandard.getInstance(it)?.daoUrlTable()?.getUrlWithKey("currSchemeAndHost") }
                urlCurrSchemeAndHost?.let {
                    displayUrl = if (displayUrl != null && displayUrl != relevantUrl) NetworkUtils.buildNetworkUri(it.value, displayUrl!!).toString() else null
                    relevantUrl = NetworkUtils.buildNetworkUri(it.value, foundUrl).toString()
                }
            }
            // Set only when a URL was found, so items without one are checked again on every bind.
            downloadJobsStarted[position] = true

            // Runs on the main dispatcher, so the list and icon updates below happen on the main
            // thread.
            GlobalScope.launch(Dispatchers.Main) {
                context?.let {

                    var showIcon = false
                    val stateInfo = AccessorLiveDataIssueDownloadProgress.checkDownloadStatusSuspending(relevantUrl, displayUrl, it)


                    // The result is dropped if setData replaced the list meanwhile: the position
                    // must still exist and hold the same object, compared by identity.
                    stateInfo?.takeIf { (position < dataToShow.size) && (dataToShow[position] === dataObject) }?.let {
                        showIcon = updateDownloadStateForItem(position, it, false)

                        // The holder may have been reused for another position while waiting, so
                        // the icon changes only if it still shows this one.
                        if (viewHolder.adapterPosition == position) {
                            if (showIcon) {
                                if (viewHolder is CoverflowViewHolder) {
                                    viewHolder.updateIcon(downloadStates[position])
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    interface OnItemHolderClick {
        /**
         * downloadState is null when the position is outside the state list.
         */
        fun onItemHolderClicked(dataObject: DataObjectRefactored?, downloadState: Int?)
    }

}

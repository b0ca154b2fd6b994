/*
 * Adapts a list of issue covers to a RecyclerView whose first row is a segmented button header and
 * whose remaining rows show the covers of the currently selected category. The input is split once
 * into three category lists by meta type. Each category list has two parallel lists: a download
 * state per cover and a flag marking whether its status check has started. Binding a cover row
 * sets its overline, headline and aspect-ratio-sized image, then starts one coroutine per cover
 * that fills in its download state. Callers can also push new states through
 * notifyItemWithDownloadData and forceUpdateDownloadStateForItem. Every adapter position is one
 * greater than the list index because of the header row.
 */
package elnevo.interred.de.apppublishing.adapter

import android.graphics.Bitmap
import android.util.SparseArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.utils.FontManager
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.TrackingManager
import elnevo.interred.de.apppublishing.utils.ViewIdGenerator
import elnevo.interred.de.apppublishing.utils.liveData.AccessorLiveDataIssueDownloadProgress
import elnevo.interred.de.apppublishing.viewholder.BaseViewHolder
import elnevo.interred.de.apppublishing.viewholder.KioskArchiveViewHolder

import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard

import info.hoang8f.android.segmented.SegmentedGroup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * data is split into categories once, in init; liveUrl is prepended to relative image and offline
 * URLs during binding; iconCheck is handed only to cover holders, never to the header holder.
 */
class KioskArchiveAdapter(
    data: ArrayList<DataObjectRefactored>,
    private val liveUrl: String,
    private val iconCheck: Bitmap?,
    private val itemHolderClickListener: OnItemHolderClick
) :
    RecyclerView.Adapter<KioskArchiveViewHolder>() {
    /**
     * Indexes all three groups of parallel lists at once; it changes only through a header radio
     * button click, which is followed by a full refresh.
     */
    private var selectedButtonPosition: Int =
        0 //0 -> regular, 1 -> special, 2 -> supplement|flyer
    /**
     * Keeps the unfiltered input in its original order, because forceUpdateDownloadStateForItem
     * receives positions in that order rather than adapter positions.
     */
    private val fullEpaperList = ArrayList<DataObjectRefactored>()
    /**
     * Covers whose meta type is none of regular, special, supplement or flyer, or whose meta is
     * null, appear in no list and are never shown.
     */
    private val buttonPositionLists = arrayListOf<ArrayList<DataObjectRefactored>>(
        ArrayList(), ArrayList(), ArrayList()
    )
    /**
     * Same size and order as the matching category list; 0 means not yet determined, and 1 to 4
     * follow the codes in updateDownloadStateForItem.
     */
    private val downloadStatesLists = arrayListOf<ArrayList<Int?>>(
        ArrayList(), ArrayList(), ArrayList()
    )
    /**
     * Set to true when checkDownloadStatus launches for that cover, so rebinding the same row
     * after scrolling does not launch a second check.
     */
    private val downloadJobsStartedLists = arrayListOf<ArrayList<Boolean>>(
        ArrayList(), ArrayList(), ArrayList()
    )
    /**
     * Keyed by adapter position, and filled during binding with the check icon of any cover that
     * has an offline or plain URL.
     */
    private val iconImageViewsToCheck = SparseArray<ImageView>()

    init {
        // All per-category lists start empty, so the adapter shows only the header until this
        // fills them.
        filterData(data)
    }

    /**
     * @param viewType 0 -> kiosk_archive_segmented_button_layout, everything else
     * -> kiosk_archive_epaper_element_layout
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KioskArchiveViewHolder {
        // viewType comes from getItemViewType, which returns 0 only for position 0, so exactly one
        // header row exists.
        val layId =
            if (viewType == 0) R.layout.kiosk_archive_segmented_button_layout else R.layout.kiosk_archive_epaper_element_layout
        val view = LayoutInflater.from(parent.context).inflate(layId, parent, false)
        val viewHolder = KioskArchiveViewHolder(view, if (viewType == 0) null else iconCheck)
        if (viewType == 0) {
            val segmentedButtonGroup: SegmentedGroup? =
                viewHolder.itemView.findViewById(R.id.kiosk_archive_segmented_button_group)
            // Each RadioButton child's index i becomes the category index, so the child order must
            // be regular, special, then supplement/flyer. A non-RadioButton child still uses up an
            // index.
            if (segmentedButtonGroup != null && segmentedButtonGroup.childCount > 0) {
                val childCount: Int = segmentedButtonGroup.childCount
                for (i in 0 until childCount) {
                    val radioButton: RadioButton? = segmentedButtonGroup.getChildAt(i) as? RadioButton
                    if (radioButton != null) {
                        if (i == 0) {
                            // The first button is checked when the header is created, matching the
                            // initial selectedButtonPosition of 0.
                            radioButton.isChecked = true
                        }
                        radioButton.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                TrackingManager.getInstance().trackEventNew(
                                    parent.context, "kiosk_archive", "button_click",
                                    (radioButton.text ?: "").toString(), 0
                                )
                                selectedButtonPosition = i
                                // A full refresh is needed because switching categories changes
                                // both the item count and the cover in every row.
                                notifyDataSetChanged()
                            }
                        })
                    }
                }
            }
        } else {
            //singleEpaperViewHolder
            viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    TrackingManager.getInstance().trackEventNew(v!!.context, "kiosk_archive", "cover_click", "", 0)
                    // Subtracting the header gives the category list index. The bounds check
                    // ignores taps that land while the row no longer maps to a cover, for example
                    // just after switching to a shorter category.
                    val listIndex = viewHolder.layoutPosition - 1
                    if (listIndex >= 0 && listIndex < buttonPositionLists[selectedButtonPosition].size) {
                        // The state passed along can still be 0 if the status check for this cover
                        // has not finished.
                        itemHolderClickListener.onItemHolderClicked(
                            buttonPositionLists[selectedButtonPosition][listIndex],
                            getDownloadStateForPosition(listIndex)
                        )
                    }
                }
            })
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        // An empty category still yields a count of 1, so the header stays visible and the user
        // can switch back.
        return buttonPositionLists[selectedButtonPosition].size + 1
    }

    override fun onViewRecycled(holder: KioskArchiveViewHolder) {
        // Position 0 is the header, and -1 is RecyclerView.NO_POSITION for a detached or removed
        // holder; neither needs its cover views reset.
        if (holder.adapterPosition <= 0) //segmented button special cells can be ignored, and also prevents null pointer exceptions
            return
        val itemView = holder.itemView
        // The image container's first child is taken as the cover image; it is hidden here and
        // made visible again only once binding has sized it.
        val imageContainer: ConstraintLayout? = itemView.findViewById(R.id.kiosk_archive_image_container)
        if (imageContainer != null) {
            val imageView: ImageView? = imageContainer.getChildAt(0) as? ImageView
            imageView?.setImageBitmap(null)
            imageView?.visibility = View.INVISIBLE
            val segCheckIcon: ImageView? = imageContainer.findViewById(R.id.kiosk_archive_icon_check_imageview)
            segCheckIcon?.visibility = View.GONE
            segCheckIcon?.setImageBitmap(null)
            val downloadProgressBar: ProgressBar? = imageContainer.findViewById(R.id.item_download_progress)
            downloadProgressBar?.visibility = View.GONE
        }
        val segCheckImgView: ImageView? = itemView.findViewById(R.id.kiosk_archive_icon_check_imageview)
        segCheckImgView?.visibility = View.INVISIBLE
        val headlineText: TextView? = itemView.findViewById(R.id.kiosk_archive_headline)
        headlineText?.text = ""
        headlineText?.visibility = View.GONE
        val overlineText: TextView? = itemView.findViewById(R.id.kiosk_archive_overline)
        overlineText?.text = ""
        overlineText?.visibility = View.GONE
        holder.onRecycled()
    }

    override fun onBindViewHolder(holder: KioskArchiveViewHolder, position: Int) {
        // The header has no per-position data; its listeners were set in onCreateViewHolder.
        if (position == 0)
            return //special cell of segmented button which has already been bound
        //on other cached holders, child-ImageView will not be null/cleaned -> invisible
        onViewRecycled(holder)
        val itemView = holder.itemView
        // For example, adapter position 3 shows the cover at index 2 of the selected category.
        val coverData: DataObjectRefactored = buttonPositionLists[selectedButtonPosition][position - 1]
        val children = coverData.children
        if (children != null) {
            // Working on a copy lets the loop below remove processed children without changing the
            // cover's own children list.
            val childrenTypeList = arrayListOf<DataObjectRefactored>()
            childrenTypeList.addAll(children)
            // Children are handled by type in the order 11 (image URL), 6 (headline), 5
            // (overline). Only the first child of each type is used, and children of any other
            // type are ignored.
            val typeSortList = arrayOf(11, 6, 5)
            val addedTypes = ArrayList<Int>()
            for (types in typeSortList) {
                val iterator = childrenTypeList.iterator()
                while (iterator.hasNext()) {
                    val tempDataObject = iterator.next()
                    if (tempDataObject.type == types) {
                        // Example: children [6 "A", 11, 6 "B"]. The pass for 11 handles the image;
                        // the pass for 6 shows "A", then finds 6 already added and drops "B".
                        if (!addedTypes.contains(types)) //make sure are added in the typeSortList-order
                            addedTypes.add(types)
                        else {
                            iterator.remove()
                            continue
                        }
                        when (tempDataObject.type) {
                            5 ->  //overline
                            {
                                val overlineTextView: TextView = itemView.findViewById(R.id.kiosk_archive_overline)
                                overlineTextView.let { text ->
                                    tempDataObject.content?.text?.let { textVal ->
                                        text.text = textVal
                                        text.typeface =
                                            FontManager.getInstance(holder.itemView.context).kioskArchiveOverlineFont
                                        // Kotlin's textSize setter calls setTextSize(float), so
                                        // the value is in scaled pixels.
                                        text.textSize = 11.toFloat()
                                        text.setTextColor(
                                            ResourcesCompat.getColor(holder.itemView.resources, R.color.black, holder.itemView.context.theme)
                                        )
                                        text.gravity = Gravity.CENTER
                                        text.visibility = View.VISIBLE
                                    }
                                }
                            }
                            6 ->  //headline
                            {
                                val dateTextView: TextView? = itemView.findViewById(R.id.kiosk_archive_headline)
                                dateTextView?.let { text ->
                                    tempDataObject.content?.text?.let { textVal ->
                                        text.text = textVal
                                        text.typeface =
                                            FontManager.getInstance(holder.itemView.context).kioskArchiveHeadlineFont
                                        text.textSize = 12.toFloat()
                                        text.setTextColor(
                                            ResourcesCompat.getColor(holder.itemView.resources, R.color.black, holder.itemView.context.theme)
                                        )
                                        text.gravity = Gravity.CENTER
                                        text.visibility = View.VISIBLE
                                    }
                                }
                            }
                            11 ->  //imgurl
                            {
                                // A URL that does not start with "http" is treated as relative, so
                                // "img/c.jpg" becomes liveUrl + "img/c.jpg".
                                var imgUrlStr = tempDataObject.content?.url
                                imgUrlStr?.let { imgUrl ->
                                    //url may be absolute or relative to liveUrl
                                    if (!imgUrl.startsWith("http"))
                                        imgUrlStr = liveUrl + imgUrl
                                    val imageContainer: ConstraintLayout? = itemView.findViewById(R.id.kiosk_archive_image_container)
                                    val imageView: ImageView? = imageContainer?.getChildAt(0) as? ImageView
                                    imageView?.let { imgView ->
                                        imgView.id = ViewIdGenerator.generateViewId()
                                        // The ratio is width divided by height from the meta
                                        // strings: width "600" and height "800" give 0.75. If
                                        // either string is not numeric, the ratio is null and the
                                        // image keeps the parent's size.
                                        var imgRatio: Double? = tempDataObject.meta?.let { dataPropsObject ->
                                            val height: Double? = dataPropsObject.height.toDoubleOrNull()
                                            val width: Double? = dataPropsObject.width.toDoubleOrNull()
                                            if (height == null || width == null)
                                                null
                                            else width / height
                                        }
                                        // This fast path loads the bitmap at the view's current
                                        // size only when the view's tag equals this ratio.
                                        // Otherwise the view is sized in a pre-draw pass once its
                                        // parent has been measured.
                                        if (imgRatio != null && imgRatio!! == imgView.tag) {
                                            imgView.visibility = View.VISIBLE
                                            holder.loadBitmap(
                                                imgUrlStr,
                                                imgView,
                                                imgView.width.toString() + "x" + imgView.height.toString(),
                                                true
                                            )
                                        } else {
                                            imgView.viewTreeObserver.addOnPreDrawListener(object :
                                                ViewTreeObserver.OnPreDrawListener {
                                                override fun onPreDraw(): Boolean {
                                                    var imgViewWidth: Int? =
                                                        (imgView.parent as? View)?.width
                                                    var imgViewHeight: Int? =
                                                        (imgView.parent as? View)?.height
                                                    if (imgRatio != null) {
                                                        // The image first tries the parent's full height.
                                                        // Example: a 300x400 parent with ratio 0.75 gives
                                                        // scaledWidth 300, which fits, so the image is
                                                        // 300x400. With ratio 1.5, scaledWidth 600 is too
                                                        // wide, so the width is 300 and the height 300/1.5 =
                                                        // 200.
                                                        val scaledWidth: Int =
                                                            (imgViewHeight!! * imgRatio!!).toInt()
                                                        val parentWidth =
                                                            (imgView.parent as? View)?.width
                                                        if (parentWidth != null) {
                                                            if (scaledWidth <= parentWidth) {
                                                                imgView.layoutParams.width =
                                                                    scaledWidth
                                                                imgView.layoutParams.height =
                                                                    imgViewHeight!!
                                                                imgViewWidth = scaledWidth
                                                            } else {
                                                                imgView.layoutParams.width =
                                                                    parentWidth
                                                                val scaledHeight: Int =
                                                                    (parentWidth / imgRatio!!).toInt()
                                                                imgView.layoutParams.height =
                                                                    scaledHeight
                                                                imgViewHeight = scaledHeight
                                                                imgViewWidth = parentWidth
                                                            }
                                                        }
                                                    }
                                                    imgView.setBackgroundResource(R.drawable.imageborder)
                                                    // Without removing the listener, it would run again
                                                    // before every frame and keep resizing and reloading
                                                    // the image.
                                                    imgView.viewTreeObserver.removeOnPreDrawListener(
                                                        this
                                                    ) //important!
                                                    imgView.visibility = View.VISIBLE
                                                    // The requested size string is "WxH" from the
                                                    // computed dimensions. With no ratio, it is the
                                                    // parent's width and height.
                                                    holder.loadBitmap(
                                                        imgUrlStr,
                                                        imgView,
                                                        imgViewWidth.toString() + "x" + imgViewHeight.toString(),
                                                        true
                                                    )
                                                    // Returning true lets the current draw go ahead.
                                                    return true
                                                }
                                            })
                                        }
                                        //download status
                                        val segCheckIcon: ImageView? =
                                            imageContainer!!.findViewById(R.id.kiosk_archive_icon_check_imageview)
                                        // The offline PDF URL is preferred only when the debug
                                        // resource flag or the "offline_pdf_reader" feature is
                                        // enabled; otherwise the offline URL is used, then the
                                        // plain URL. checkDownloadStatus picks its key the same
                                        // way.
                                        segCheckIcon?.let { icon ->
                                            coverData.meta?.let { metaProps ->
                                                val usePdf =
                                                    DatabaseStandard.getInstance(holder.itemView.context)?.daoFeatureTable()
                                                        ?.getFeatureWithLabel("offline_pdf_reader")
                                                val offlinedataurl: String? =
                                                    if (holder.itemView.context.resources.getBoolean(R.bool.enable_debug_pdf_offline_view) || usePdf?.enabled == true) {
                                                        metaProps.offline_pdf
                                                            ?: metaProps.offline_url
                                                            ?: metaProps.url
                                                    } else {
                                                        metaProps.offline_url
                                                            ?: metaProps.url
                                                    }
                                                if(offlinedataurl != null) {
                                                    val offline_url = if(offlinedataurl.startsWith("http"))  offlinedataurl else liveUrl+offlinedataurl
                                                    // While a download for this URL is running, the
                                                    // progress bar replaces the check icon.
                                                    if (AccessorLiveDataIssueDownloadProgress.isDownloading(
                                                            offline_url
                                                        )) { //if is downloading, the set view
                                                        val downloadProgressBar: ProgressBar? = imageContainer.findViewById(R.id.item_download_progress)
                                                        downloadProgressBar?.let { progressView ->
                                                            progressView.visibility = View.VISIBLE
                                                            icon.visibility = View.GONE
                                                        }
                                                    }
                                                    iconImageViewsToCheck.put(position, icon)

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else ->
                            {
                            }
                        }
                        // Removing a handled child means the passes for later types scan fewer
                        // items.
                        iterator.remove()
                    }
                }
            }
        }
        // Shows the stored state right away; it is 0 until a check or a push from outside updates
        // it.
        holder.updateIcon(downloadStatesLists[selectedButtonPosition][position - 1])
        // The status check runs at most once per cover until filterData rebuilds the lists.
        if(!downloadJobsStartedLists[selectedButtonPosition][position - 1])
            checkDownloadStatus(holder)
    }

    /**
     * Rebuilds every list from scratch; covers keep their input order within each category.
     */
    private fun filterData(data: ArrayList<DataObjectRefactored>) {
        buttonPositionLists.forEach { it.clear() }
        downloadStatesLists.forEach { it.clear() }
        downloadJobsStartedLists.forEach { it.clear() }
        fullEpaperList.clear()
        fullEpaperList.addAll(data)
        for (cover in  data) {
            val metaProps = cover.meta
            when (metaProps?.type) {
                "regular" -> {
                    buttonPositionLists[0].add(cover)
                }
                "special" -> {
                    buttonPositionLists[1].add(cover)
                }
                "supplement", "flyer" -> {
                    buttonPositionLists[2].add(cover)
                }
                else -> {
                    // Covers with other or missing types get no state entries either, so all three
                    // groups of lists stay equal in length.
                    continue
                }
            }
        }
        // Walks the categories in the same order as buttonPositionLists, giving each cover state 0
        // and started flag false at the same index.
        var buttonPosId = 0
        buttonPositionLists.forEach { list ->
            val downloadStates = downloadStatesLists[buttonPosId]
            list.forEach { cover -> downloadStates.add(0) } //0 -> state not yet determined
            val downloadJobsStarted = downloadJobsStartedLists[buttonPosId]
            list.forEach { cover -> downloadJobsStarted.add(false) }
            buttonPosId++
        }
    }

    /**
     * A cover matches when its offline PDF, offline or plain URL is contained in
     * downloadStatusPair.first, so several covers in any category can match one report. Matched
     * states are overwritten even if already set. Only visible rows of the selected category get
     * their icon refreshed, at list index + 1.
     */
    fun notifyItemWithDownloadData(recyclerView: RecyclerView?, downloadStatusPair: Pair<String, HashMap<String, Int>?>) {
        var buttonPosId = 0
        buttonPositionLists.forEach { list ->
            var dataObjectId = 0
            list.forEach { cover ->
                cover.meta?.let { metaProps ->
                    if (metaProps.offline_pdf != null && downloadStatusPair.first.contains(metaProps.offline_pdf)
                        || metaProps.offline_url != null && downloadStatusPair.first.contains(metaProps.offline_url)
                        || metaProps.url != null && downloadStatusPair.first.contains(metaProps.url)
                    ) {
                        if (updateDownloadStateForItem(dataObjectId, buttonPosId, downloadStatusPair, true) && buttonPosId == selectedButtonPosition)
                            (recyclerView?.findViewHolderForAdapterPosition(dataObjectId + 1) as? KioskArchiveViewHolder)?.updateIcon(
                                downloadStatesLists[buttonPosId][dataObjectId]
                            )
                    }
                }
                dataObjectId++
            }
            buttonPosId++
        }
    }

    /**
     * position is a category list index, not an adapter position; an index past the end gives
     * null.
     */
    fun getDownloadStateForPosition(position: Int): Int? {
        return if(position < downloadStatesLists[selectedButtonPosition].size) downloadStatesLists[selectedButtonPosition][position] else null
    }

    /**
     * position indexes fullEpaperList, the input order. The cover is found in the selected
     * category with indexOf, so a cover shown in another category is left unchanged. The state is
     * set without the comparison in updateDownloadStateForItem.
     */
    fun forceUpdateDownloadStateForItem(recyclerView: RecyclerView?, position: Int, issueDownloadState: Int){
        if(position < fullEpaperList.size) {
            val coverObject = fullEpaperList[position]
            var listIndex = buttonPositionLists[selectedButtonPosition].indexOf(coverObject)
            if(listIndex >= 0) {
                downloadStatesLists[selectedButtonPosition][listIndex] = issueDownloadState
                (recyclerView?.findViewHolderForAdapterPosition(listIndex + 1) as? KioskArchiveViewHolder)?.updateIcon(issueDownloadState)
            }
        }
    }

    /**
     * is updating download state for item at $listIndex for button/position at $buttonPosId (only if the state is not yet determined, unless $overrideDownloadedManually is set)
     * @return true if successfully updated else false
     */
    private fun updateDownloadStateForItem(listIndex: Int, buttonPosId: Int, downloadStatusPair: Pair<String, HashMap<String, Int>?>, overrideDownloadedManually: Boolean): Boolean{
        //determine downloadState
        val downloadState =
            if (downloadStatusPair.second == null) 1    //1 -> no download data; 2 -> downloading; 3 -> incomplete, not downloading; 4 -> complete
            else if ((downloadStatusPair.second!!["alreadyDownloaded"] ?: 0) < (downloadStatusPair.second!!["toBeDownloaded"] ?: 1))
                // Example: with alreadyDownloaded 3 and toBeDownloaded 5, the state is 2 if a
                // download is running, else 3; with 5 and 5 it is 4. Missing keys default to 0 and
                // 1, so an empty map counts as incomplete.
                if (AccessorLiveDataIssueDownloadProgress.isDownloading(downloadStatusPair.first)) 2 else 3
            else {
                4
            }

        //update state
        if ((downloadStatesLists[buttonPosId][listIndex] != downloadState)
            && (downloadStatesLists[buttonPosId][listIndex] == 0 || overrideDownloadedManually))
        {
            // Without override, only a state of 0 is replaced, so a background check never
            // overwrites a state set earlier by a push or a previous check.
            downloadStatesLists[buttonPosId][listIndex] = downloadState
            return true
        }
        return false
    }

    /**
     * The holder must be bound at a cover position (adapter position 1 or higher), since the list
     * index is derived from it.
     */
    private fun checkDownloadStatus(holder: BaseViewHolder){        //update check status
        val holderPosition = holder.adapterPosition
        val itemView = holder.itemView
        val context = itemView.context
        val listIndex = holderPosition - 1 //<- because of segmented element

        val coverData = buttonPositionLists[selectedButtonPosition][listIndex]
        val offlinePdfFeature = DatabaseStandard.getInstance(context)?.daoFeatureTable()?.getFeatureWithLabel("offline_pdf_reader")
        val pdfOrAndroidUrlKey =
            if (!context.resources.getBoolean(R.bool.enable_debug_pdf_offline_view) && offlinePdfFeature?.enabled != true) {
                coverData.meta?.offline_url
                    ?: coverData.meta?.url
            } else {
                coverData.meta?.offline_pdf
                    ?: coverData.meta?.offline_url
                    ?: coverData.meta?.url
            }
        // The secondary offline-URL key is dropped when it equals the primary key, so the same URL
        // is not passed in twice.
        var androidUrlKey: String? = coverData.meta?.offline_url
        if (androidUrlKey == pdfOrAndroidUrlKey)
            androidUrlKey = null

        if (pdfOrAndroidUrlKey == null)
            return

        // Relative keys are resolved against the stored "currSchemeAndHost" URL entry; if that
        // entry is missing, the key stays relative.
        val pdfOrAndroidUrlKeyFinal = if(!pdfOrAndroidUrlKey.startsWith("http")){
            DatabaseStandard.getInstance(context)?.daoUrlTable()
                ?.getUrlWithKey("currSchemeAndHost")?.let { urltable ->
                    NetworkUtils.buildNetworkUri(
                        urltable.value, pdfOrAndroidUrlKey
                    ).toString()
                } ?: pdfOrAndroidUrlKey
        } else pdfOrAndroidUrlKey
        val androidUrlKeyFinal = if(androidUrlKey != null && !androidUrlKey.startsWith("http")){
            DatabaseStandard.getInstance(context)?.daoUrlTable()
                ?.getUrlWithKey("currSchemeAndHost")?.let { urltable ->
                    NetworkUtils.buildNetworkUri(
                        urltable.value, androidUrlKey
                    ).toString()
                } ?: androidUrlKey
        } else androidUrlKey

        // The category is captured before launching, because the user may switch categories before
        // the suspended check returns.
        val sPos = selectedButtonPosition
        // The flag is set before the coroutine starts, so a rebind that happens while the check is
        // still suspended does not start a second one.
        downloadJobsStartedLists[sPos][listIndex] = true
        GlobalScope.launch(Dispatchers.Main) {
            if(context == null) return@launch
            val downloadStatusPair: Pair<String, HashMap<String, Int>?>? =
                AccessorLiveDataIssueDownloadProgress.checkDownloadStatusSuspending(pdfOrAndroidUrlKeyFinal, androidUrlKeyFinal, context)

            if (downloadStatusPair != null) {
                // The state is stored even when the row has since been recycled, so a later bind
                // shows it through updateIcon.
                val wasUpdated = updateDownloadStateForItem(listIndex, sPos, downloadStatusPair, false)
                // The icon is touched only if this holder still shows the same position in the
                // same category; otherwise it now displays a different cover.
                if (holder.adapterPosition == holderPosition && wasUpdated && sPos == selectedButtonPosition) //otherwise -> doing nothing, because the calculated listIndex (by function updateDownloadStateForItem) would be wrong
                    (holder as? KioskArchiveViewHolder)?.updateIcon(
                        downloadStatesLists[sPos][listIndex]
                    )
            }
        }
    }

    /**
     * 0 selects the header layout and 1 the cover layout in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 0 else 1
    }

    /**
     * Receives the tapped cover and its current download state, using the codes 0 to 4 from
     * downloadStatesLists.
     */
    interface OnItemHolderClick {
        fun onItemHolderClicked(dataObject: DataObjectRefactored?, downloadState: Int?)
    }
}

package elnevo.interred.de.apppublishing.adapter

import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import elnevo.interred.de.apppublishing.MainContentActivity
import elnevo.interred.de.apppublishing.MainContentActivityTablet
import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.FontManager
import elnevo.interred.de.apppublishing.utils.ImageLoader
import elnevo.interred.de.apppublishing.utils.JSONParser
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import elnevo.interred.de.apppublishing.utils.contracts.ContentContract
import elnevo.interred.de.apppublishing.utils.contracts.ImageContract
import elnevo.interred.de.apppublishing.utils.database.regions.DatabaseRegions
import elnevo.interred.de.apppublishing.viewholder.BaseViewHolder

import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.data.MyDownloadsRefactoredDataClass
import pridano.interred.de.datalibrary.data.RegionData

import pridano.interred.de.datalibrary.database.standard.DatabaseStandard

import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.SortedMap

import kotlin.comparisons.reverseOrder

/**Adapter class that handles recycling views for the MyDownloadsRefactoredFragment*/
class MyDownloadsRefactoredAdapter(val onItemHolderClick: OnItemHolderClick): RecyclerView.Adapter<BaseViewHolder>() {

    /**SortedMap that gets the data for the adapter set*/
    private var dataMap: SortedMap<Long, ArrayList<MyDownloadsRefactoredDataClass>> = sortedMapOf()

    /**
     * Updated as a side effect of getItemCount. onCreateViewHolder depends on RecyclerView having
     * asked for the count before it creates holders.
     */
    private var noDataToShow: Boolean = true

    /**Inflates the layout for the provided ViewType: the no data layout if there is nothing to show, otherwise the date layout (0)
     * or the item layout (1), whose textviews get styled here.*/
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(
                if(noDataToShow){
                    R.layout.downloads_refactored_no_data_layout
                }else{
                    if(viewType == 0){
                        R.layout.downloads_refactored_date_layout
                    }else{
                        R.layout.downloads_refactored_item_layout
                    }
                },
            parent,
            false
        )

        // Every layout, including the no-data and date rows, uses this holder. Views missing from
        // a layout come back as null, which is why its fields are nullable.
        val holder = ItemViewHolder(view)

        // Fonts are applied only to item rows. Date and no-data rows keep their layout styling.
        if(!noDataToShow){
            if(viewType == 1){
                holder.styleTextViews()
            }
        }

        return holder
    }

    override fun getItemCount(): Int {
        // An empty map still shows one row, the no-data layout, which is view type 2.
        if(this.dataMap.isEmpty()){
            noDataToShow = true
            return 1
        }

        noDataToShow = false

        var itemCount = 0

        this.dataMap.forEach {(key , list) ->
            itemCount += if(key < 0){
                list.size
            }else{
                list.size + 1
            }
        }

        // The smallest key comes last because of the reverse order. A negative smallest key means
        // there is a supplements section, and the whole section gets one shared header row. For
        // example, {1700000000000: [a, b], -1: [c]} gives 3 + 1 + 1 = 5 rows: a date, a, b, the
        // supplements header, and c.
        itemCount = if(this.dataMap.lastKey() < 0){
            itemCount + 1
        }else{
            itemCount
        }

        return itemCount
    }

    /**Sets View Type: 0 = Date, 1 = Issue, 2 = no data*/
    override fun getItemViewType(position: Int): Int {
        // Stays 2 only when the map is empty, so it matches the single no-data row.
        var viewType = 2
        var matchingPositionFound = false
        var relativePosition = position

        this.dataMap.forEach {(key , list) ->
            if(!matchingPositionFound){
                // Negative keys sort after every date, so the cursor already counts from the
                // supplements header. Row 0 is that header and every later row is an item. The
                // cursor is not reduced here, and the loop keeps running.
                if(key < 0){
                    viewType = if(relativePosition == 0){
                        0
                    }else{
                        1
                    }
                }else{
                    if(relativePosition == 0){
                        matchingPositionFound = true
                        viewType = 0
                    }else if(relativePosition in 1..list.size){
                        matchingPositionFound = true
                        viewType = 1
                    }else{
                        relativePosition -= (list.size + 1)
                    }
                }
            }
        }

        return viewType
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        var viewDataSet = false
        var viewCursor = position

        when(holder){
            is ItemViewHolder -> {

                when(holder.itemViewType){

                    // View type 2 (no data) falls through and binds nothing.
                    0, 1 -> {

                        dataMap.forEach { entry ->

                            if(!viewDataSet){

                                if(entry.key >= 0L){

                                    if(viewCursor == 0){
                                        holder.setDate(entry.key)
                                        viewDataSet = true

                                    }else{

                                        if(viewCursor in 1..entry.value.size){
                                            holder.showItem(entry.value[viewCursor - 1])
                                            viewDataSet = true

                                        }else{
                                            viewCursor -= (entry.value.size + 1)
                                        }
                                    }

                                }else{

                                    // Every negative group draws the same supplements label, so
                                    // setting the header again for later negative groups does no
                                    // harm. viewDataSet stays false for that reason.
                                    if(viewCursor == 0){
                                        holder.setDate(entry.key)

                                    }else{
                                        if(viewCursor - 1 < entry.value.size){
                                            holder.showItem(entry.value[viewCursor - 1])
                                            viewDataSet = true
                                        }else{
                                            // Negative groups share one header, so only the items
                                            // are skipped. This keeps the arithmetic in line with
                                            // getItemCount and getItemViewType.
                                            viewCursor -= entry.value.size
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    override fun onViewRecycled(holder: BaseViewHolder) {
        (holder as? ItemViewHolder)?.resetView()
    }

    /**Helper function to get Item for a holder at a specific position. Necessary because we have to be able to get the current item
     * even if we add a date as first element (so a solution like list[position] won't work here.*/
    private fun getItemFromPosition(position: Int): MyDownloadsRefactoredDataClass?{
        var finalObject: MyDownloadsRefactoredDataClass? = null
        var viewCursor = position

        this.dataMap.forEach { entry ->
            if(finalObject == null){

                if(viewCursor in 0..entry.value.size){
                    finalObject = entry.value[viewCursor]
                }else{
                    viewCursor -= (entry.value.size + 1)
                }
            }
        }

        return finalObject
    }

    /**Gets position from url - method has to loop once through the mapholding the values*/
    private fun getPositionFromSourceUrl(url: String): Int{
        // Starts at -1 so that the first group header lands on position 0. Each group adds one row
        // for its header and one per item.
        var itemPosition = -1

        this.dataMap.entries.forEach { entry ->

            itemPosition++

            entry.value.forEach { mDownloadDataObject ->

                itemPosition++

                if(mDownloadDataObject.offlineUrl == url){
                    return itemPosition
                }
            }
        }

        return itemPosition
    }

    /**Removes an item from the dataList - it does so by getting the respective list it has to get from. A list that becomes empty
     * is removed from the map as well.*/
    fun removeItem(position: Int): MyDownloadsRefactoredDataClass?{
        var finalObject: MyDownloadsRefactoredDataClass? = null
        var deleteDueToEmptyList = false
        var viewCursor = position

        val iterator = this.dataMap.iterator()

        while (iterator.hasNext()) {
            val currListData = iterator.next()

            // Cursor 0 in a group is its header row. Items sit at 1..size, so index viewCursor - 1
            // is used.
            if (viewCursor in 1..currListData.value.size) {
                finalObject = currListData.value.removeAt(viewCursor - 1)

                if (currListData.value.size == 0) {
                    deleteDueToEmptyList = true
                    iterator.remove()
                }

                break
            } else if (viewCursor < 0) {
                break
            } else {
                // This must skip rows the same way getItemCount counts them: a dated group adds
                // its own header, and a negative group does not.
                if (currListData.key >= 0) {
                    viewCursor -= (currListData.value.size + 1)
                } else {
                    viewCursor -= (currListData.value.size)
                }
            }
        }

        // Emptying a group also drops its header row, so two rows vanish. A single
        // notifyItemRemoved would leave the positions out of step.
        if (deleteDueToEmptyList) {
            // Notify the adapter that the entire data set has changed
            notifyDataSetChanged()
        } else {
            // Notify the adapter about the removed item at the position
            notifyItemRemoved(position)
        }

        return finalObject
    }

    /**Walks the data to the date group of the passed position; the item itself is not added yet.*/
    fun addItem(item: String, position: Int){
        var viewCursor = position

        for(entry in this.dataMap){
            if(viewCursor == 0){
                break
            }

            if(viewCursor in 1..entry.value.size){
                break
            }

            viewCursor -= (entry.value.size + 1)
        }
    }

    /**Adds item from passed datapack*/
    fun addItem(downloadObject: MyDownloadsRefactoredDataClass?){

        if(downloadObject == null){
            return
        }

        if(downloadObject.date == null){
            return
        }

        // Items share a group only when their dates match to the millisecond.
        val dateAsMillis = downloadObject.date!!.time

        // The initial sortedMapOf() sorts ascending. The newest-first order, with negative keys at
        // the end, that all the position math relies on only holds once setData has replaced the
        // map.
        if (!this.dataMap.containsKey(dateAsMillis)) {
            this.dataMap[dateAsMillis] = ArrayList()
        }

        if (this.dataMap.containsKey(dateAsMillis)) {
            this.dataMap[dateAsMillis]?.add(downloadObject)
            // A new key also adds a header row, so the full data set is refreshed.
            notifyDataSetChanged()
        }
    }

    /**Sets up the passed data and notifies RecyclerView*/
    fun setData(args: HashMap<Long, ArrayList<MyDownloadsRefactoredDataClass>>) {
        //SORT DATAMAP BY DATE - START WITH NEW DATES AT FIRST
        this.dataMap = args.toSortedMap(reverseOrder())
        // reverseOrder puts the newest dates first and negative keys last. toSortedMap copies the
        // map but shares the lists, so removeItem also shortens the lists the caller passed in.
        notifyDataSetChanged()
    }

    /**Class representing view to be inflated - the layout used differs between date and simple issue.*/
    inner class ItemViewHolder(itemView: View) : BaseViewHolder(itemView) {

        /**The object that holds all necessary data*/
        private var dataToShow: MyDownloadsRefactoredDataClass? = null

        private var titleTextView: TextView? = null
        private var subTitleTextView: TextView? = null
        private var dateTextView: TextView? = null
        internal var coverImageView: ImageView? = null
        private var statusIcon: ImageView? = null
        private var progressBar: ProgressBar? = null

        init{
            titleTextView = itemView.findViewById(R.id.downloads_refactored_title_text_view)
            subTitleTextView = itemView.findViewById(R.id.downloads_refactored_sub_title_text_view)
            dateTextView = itemView.findViewById(R.id.my_downloads_refactored_date_textview)
            coverImageView = itemView.findViewById(R.id.downloads_refactored_cover_imageview)
            statusIcon = itemView.findViewById(R.id.icon_download_status)
            progressBar = itemView.findViewById(R.id.download_progress_bar)
        }

        /**Like in other adapters, loaded bitmaps in imageviews persist even when recycling - reset view here*/
        fun resetView(){
            titleTextView?.text = ""
            subTitleTextView?.text = ""
            dateTextView?.text = ""
            coverImageView?.setImageBitmap(null)
            // Kept invisible until a new bitmap is set, so a recycled row never flashes the old
            // cover.
            coverImageView?.visibility = View.INVISIBLE
        }

        /**Passes data to views - inflation is not happening here but in Holder construction*/
        fun showItem(mDownloadsDataObject: MyDownloadsRefactoredDataClass){
            this.dataToShow = mDownloadsDataObject

            // PDFs, entries without an offline URL and entries without a region show their own
            // title and subtitle. The rest take their labels from the stored region, with sublabel
            // as the title.
            if(mDownloadsDataObject.offlineUrl == null || mDownloadsDataObject.offlineUrl!!.endsWith(".pdf") || mDownloadsDataObject.region == null){
                titleTextView?.text = mDownloadsDataObject.title
                subTitleTextView?.text = mDownloadsDataObject.subtitle

            }else{
                titleTextView?.context?.let {
                    // The region lookup runs synchronously while binding.
                    val region = DatabaseRegions.getInstance(it)?.regionsDao()?.getOneEntityRegion(mDownloadsDataObject.region!!)

                    titleTextView?.text = region?.sublabel
                    subTitleTextView?.text = region?.label
                }
            }

            mDownloadsDataObject.imageUrl?.apply {

                // The image size depends on the measured item height, so loading waits until the
                // first draw after layout.
                itemView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        // Removed first, so the work runs once and not on every frame.
                        itemView.viewTreeObserver.removeOnPreDrawListener(this)
                        // Get the imageview and adjust its size
                        coverImageView?.let { imageView ->
                            val size: Int = itemView.height - (imageView.layoutParams as ConstraintLayout.LayoutParams).bottomMargin -
                                    (imageView.layoutParams as ConstraintLayout.LayoutParams).topMargin
                            imageView.setAdjustViewBounds(true)
                            val context = imageView.context
                            val url = this@apply

                            //build url and check if it's already loaded into cache - only in this case we set the image straight from cache
                            val originalSizeLocalUrl = AppUtils.buildUrlForImageInOriginalSize(context, url)
                            // size is the item height minus the image's top and bottom margins.
                            // Both cache keys ask for a square of twice that size. For example, a
                            // height of 300 with 10 and 10 margins gives size 280 and the key
                            // prefix "scaledTo560x560_squared_".
                            val resizedUrl = AppUtils.buildUrlForImageWithMaxTextureSize(context, url, true)

                            //check for both versions
                            val cachedOriginalSized = ImageLoader.getCachedBitmap("scaledTo${size * 2}x${size * 2}_squared_${originalSizeLocalUrl}")
                            val cachedResized = ImageLoader.getCachedBitmap("scaledTo${size * 2}x${size * 2}_squared_${resizedUrl}")

                            if(cachedOriginalSized != null){
                                imageView.setImageBitmap(cachedOriginalSized)
                                imageView.visibility = View.VISIBLE

                            }else if(cachedResized != null){
                                imageView.setImageBitmap(cachedResized)
                                imageView.visibility = View.VISIBLE

                            }else{
                                //check for http auth
                                var fixedUrl = if(originalSizeLocalUrl.startsWith("http")){
                                    originalSizeLocalUrl.indexOf('/', 8).let { if (it >= 0) originalSizeLocalUrl.substring(0, it) else originalSizeLocalUrl }
                                }else{
                                    originalSizeLocalUrl
                                }

                                val dbAccess = DatabaseStandard.getInstance(imageView.context)?.daoHtAccessTable()?.getHtAccessByBaseUrl(fixedUrl)

                                // With no stored entry, both credentials are sent as empty
                                // strings.
                                val username = dbAccess?.username ?: ""
                                val password = dbAccess?.password ?: ""

                                //if bitmap isn't loaded yet do it - load the high resolution version and the resized one
                                ImageLoader.loadScaledDownVersionOfLocalImage(imageView, originalSizeLocalUrl, size * 2, size * 2, true, username, password)
                                // Both variants are requested, so either one can fill the later
                                // cache lookups above.
                                ImageLoader.loadScaledDownVersionOfLocalImage(imageView, resizedUrl, size * 2, size * 2, true, username, password)
                            }

                        }
                        // true lets this draw pass go ahead.
                        return true
                    }
                })
            }

            val offlineUrl = mDownloadsDataObject.offlineUrl
            val onlineUrl = mDownloadsDataObject.onlineUrl
            val region = mDownloadsDataObject.region

            // A click listener is attached only when all three values exist.
            if(offlineUrl != null && onlineUrl != null && region != null){
                itemView.setOnClickListener { _ ->
                    val regionSaved = itemView.context?.let {
                        DatabaseRegions.getInstance(it)?.regionsDao()?.getOneEntityRegion(mDownloadsDataObject.region!!)
                    }

                    onItemHolderClick.onItemHolderClicked(offlineUrl, onlineUrl, region, regionSaved?.sublabel, regionSaved?.label)
                }
            }else{
                itemView.setOnClickListener(null)
            }

            updateIcon()
        }

        /**For date layout use - shows the passed date, or the supplements label for negative keys*/
        fun setDate(date: Long){
            val dateText = if(date >= 0){
                val currDate = Date(date)
                // A German locale is fixed, so month names are always German.
                val simpleDateFormat = SimpleDateFormat("dd. MMMM yyyy", Locale.GERMAN)
                simpleDateFormat.format(currDate)
            }else{
                // Negative keys are not dates; they label the supplements section.
                dateTextView?.context?.getString(R.string.downloads_refactored_beilagen)
            }

            dateTextView?.text = dateText
        }

        /**Methode for applying differentiating styles to my downloads*/
        fun styleTextViews(){
            if (titleTextView != null) {
                titleTextView?.setTypeface(FontManager.getInstance(itemView.context).downloadsRefactoredHeadlineFont)
            }

            if (subTitleTextView != null) {
                subTitleTextView?.setTypeface(FontManager.getInstance(itemView.context).downloadsRefactoredTextFont)
            }
        }

        /**Checks if download for issue with the specified url was started and is not finished yet. If so, the progress bar is shown
         * instead of the icon.*/
        fun updateIcon(){
            // Update download status icon
            val checkIconPath = ImageLoader.getLocalPathForIconFromDatabase("icon_check", itemView.context?.contentResolver)
            val bitmap = ImageLoader.getCachedBitmap(checkIconPath)

            // On a cache miss the icon loads asynchronously. IconBitmapHandler then calls
            // updateIcon again, which finds the bitmap in the cache.
            if (bitmap == null) {
                ImageLoader.loadBitmapFromLocalPath(checkIconPath,
                    checkIconPath, 0, IconBitmapHandler(this))
            }

            statusIcon?.setImageBitmap(bitmap)

            // Rows with no data or no offline URL show no download status.
            val url = this.dataToShow?.offlineUrl ?: ""

            val downloadRunning = checkIfDownloadIsRunning(url)

            Log.d("JOJO", "DOWNLOAD RUNNING FOR: " + url + ": " + downloadRunning)

            //show progressbar instead of icon if download is currently running for this url
            if(downloadRunning){
                statusIcon?.visibility = View.GONE
                progressBar?.visibility = View.VISIBLE

            }else{
                statusIcon?.visibility = View.VISIBLE
                progressBar?.visibility = View.GONE

                if(url != ""){
                    if (checkIfIssueDownloadIsComplete(url)) {
                        statusIcon?.visibility = View.VISIBLE
                        statusIcon?.setImageBitmap(bitmap)
                        statusIcon?.setBackgroundColor(
                            ResourcesCompat.getColor(
                                itemView.resources,
                                android.R.color.transparent, itemView.context.theme)
                        )
                    } else {
                        statusIcon?.setImageResource(R.drawable.baseline_warning_24)
                    }
                    statusIcon?.visibility = View.VISIBLE
                }
            }
        }

        /**Checks if the downloadService is currently downloading the content for the passed url.
         * @return true if a download is running for the url, false if not*/
        fun checkIfDownloadIsRunning(theUrl: String): Boolean{
            Log.d("JOJO", "CHECKING: " + theUrl)

            var isRunning = false

            // Blank URLs and PDFs never report a running download.
            if(theUrl.trim() != "" && !theUrl.endsWith("pdf")){
                // The download binder is reached through the hosting activity. If the binder is
                // not yet bound, or the context is some other type, the result is false.
                if(itemView.context is MainContentActivity){
                    (itemView.context as MainContentActivity).binder?.let{
                        isRunning = it.isDownloadRunning(theUrl)
                    }

                }else if(itemView.context is MainContentActivityTablet){
                    (itemView.context as MainContentActivityTablet).mBinder?.let{
                        isRunning = it.isDownloadRunning(theUrl)
                    }
                }
            }

            return isRunning
        }

        /**Checks whether issue is fully loaded into db or not - should only be called for non-pdf entries in myDownloads.<p/>
         * @return true if issue is fully in db, false if not*/
        fun checkIfIssueDownloadIsComplete(theUrl: String): Boolean{
            var url = theUrl

            // A URL containing "pdf" anywhere counts as complete.
            if(url.contains("pdf")){
                return true
            }

            //stays -1 if no content is found in db, so the issue counts as incomplete
            var numberOfArticles = -1
            var numberOfImages = 0

            //region data is used for building urls in case we already have only local urls in db and no request urls anymore
            var regionData: RegionData? = null
            val storedRegion = UserConfigurationManager.getPropertySerializable(itemView.context, "user_selected_region")

            //check if url has to be built or not
            if(storedRegion is RegionData && !url.startsWith("http")){
                regionData = storedRegion
                // REQUEST_URL holds full URLs, so a relative URL is expanded with the stored
                // region's scheme and host before the query.
                url = NetworkUtils.buildNetworkUri(storedRegion.currSchemeAndHost, url).toString()
            }

            val cursor = itemView.context?.contentResolver?.query(ContentContract.ContentData.CONTENT_URI, arrayOf(
                ContentContract.ContentData.JSON_CONTENT), "${ContentContract.ContentData.REQUEST_URL} = ?",
                arrayOf(url), null)
            var jsonString = ""

            cursor?.apply {
                // Only the first stored response is read.
                if(count > 0){
                    moveToFirst()
                    jsonString = getString(getColumnIndex(ContentContract.ContentData.JSON_CONTENT))
                }
                close()
            }

            var responseObject = if("" != jsonString){
                JSONParser.transformJsonToDataObject(jsonString)
            }else{
                null
            }

            //count the articles and the images of them that are stored locally
            responseObject?.run {
                // Articles are the children of the first top-level child. A missing level counts
                // as zero articles.
                val articles = this.dataObject.children?.firstOrNull()?.children ?: ArrayList<DataObjectRefactored>()

                numberOfArticles = articles.size

                articles.forEach{ article ->

                    val image = AppUtils.findContentObjectByType(article, 11)

                    if(image != null && image.url != ""){
                        val cursorImages = itemView.context?.contentResolver?.query(ImageContract.ImageEntry.CONTENT_URI, arrayOf(
                            ImageContract.ImageEntry.IMAGE_LOCAL_PATH), "${ImageContract.ImageEntry.IMAGE_URL} = ?",
                            arrayOf(AppUtils.buildUrlForImageWithBaseUrlInOriginalSize(itemView.context, image.url, regionData?.currSchemeAndHost ?: "")), null)

                        cursorImages?.apply {
                            if(count > 0){
                                moveToFirst()
                                val imageToLoad = getString(getColumnIndex(ImageContract.ImageEntry.IMAGE_LOCAL_PATH))

                                // An image counts only if its local file still exists on disk.
                                if(imageToLoad != "" && File(imageToLoad).exists()){
                                    numberOfImages++
                                }
                            }
                            close()
                        }
                    }else{
                        // Articles without an image have nothing to download, so they are left
                        // out of the article count.
                        numberOfArticles--
                    }
                }
            }

            var completelyThere = true

            // Complete only when every article with an image has it stored locally. Zero articles with zero images
            // counts as complete, while missing JSON (-1) never does.
            if(numberOfImages != numberOfArticles){
                completelyThere = false
            }

            return completelyThere
        }

        /**
         * Required by BaseViewHolder. This adapter binds through showItem and setDate.
         */
        override fun fillWithContent(data: DataObjectRefactored?) {}

        override fun fillWithContent(data: ArrayList<DataObjectRefactored>?) {}
    }

    /**Handler for updating the status icon once its bitmap is loaded*/
    class IconBitmapHandler(parent: ItemViewHolder) : Handler() {

        /**
         * The weak reference lets a pending icon load finish without keeping a recycled holder
         * alive.
         */
        private var parent: WeakReference<ItemViewHolder>? = WeakReference(parent)

        /**
         * Any message triggers a refresh; the cached bitmap is what updateIcon picks up.
         */
        override fun handleMessage(msg: Message?) {
            this.parent?.get()?.updateIcon()
            super.handleMessage(msg)
        }
    }

    interface OnItemHolderClick {
        fun onItemHolderClicked(offlineUrl: String, onlineUrl: String, region: String, coverTitle: String?, coverSubtitle: String?)
    }
}

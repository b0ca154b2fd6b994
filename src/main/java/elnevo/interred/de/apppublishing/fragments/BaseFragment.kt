/*
 * Provides shared plumbing for the app's fragments: it carries a DataObjectRefactored tree through
 * arguments and saved state, navigates and orders that tree, loads JSON through a ViewModel and
 * loads images. The data object arrives through setArguments, is restored in onCreateView together
 * with the tablet flag, and is written back in onSaveInstanceState. Image loading checks
 * ImageLoader's LRU cache first, then a content-provider table that maps image URLs to local
 * files, and only then downloads. Results come back as Messages on MyCallbackHandler, which draws
 * into the ImageView registered under the view's id in imageViews. JSON results travel from
 * ViewModelLoadJson's LiveData to handleFetchedJson, which subclasses override.
 */
package elnevo.interred.de.apppublishing.fragments

import android.content.ContentValues
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import elnevo.interred.de.apppublishing.Constants
import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.ImageLoader
import elnevo.interred.de.apppublishing.utils.SortChildComparator
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import elnevo.interred.de.apppublishing.utils.contracts.ImageContract.ImageEntry.CONTENT_URI
import elnevo.interred.de.apppublishing.utils.contracts.ImageContract.ImageEntry.IMAGE_LOCAL_PATH
import elnevo.interred.de.apppublishing.utils.contracts.ImageContract.ImageEntry.IMAGE_URL
import elnevo.interred.de.apppublishing.utils.viewModel.ViewModelLoadJson

import pridano.interred.de.datalibrary.data.DataObjectContentRefactored
import pridano.interred.de.datalibrary.data.DataObjectMetaRefactored
import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.data.RegionData
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard

import com.bumptech.glide.Glide

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TreeSet

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.plus

/**
 * Generic fragment
 */
abstract class BaseFragment : Fragment(), CoroutineScope {
    /**
     * Root of the content tree this fragment shows; set from the "data" argument or from saved
     * state, and null until one of those supplies a DataObjectRefactored.
     */
    protected var data: DataObjectRefactored? = null
    /**
     * Maps a view id to the ImageView waiting for a bitmap so that handler callbacks, which only
     * carry the id, can find the view again; two views sharing an id overwrite each other's entry.
     */
    private var imageViews: SparseArray<ImageView>? = SparseArray<ImageView>()
    private var errorOccured = false
    /**
     * Adding Job() replaces MainScope's own job element, so coroutines run on the main dispatcher
     * under this fresh Job, and onDestroy cancels all of them at once.
     */
    private val coroutineScope = MainScope() + Job() // all coroutines from this scope inherit the members of this context object
    /**
     * Restored from saved state when there is one, otherwise computed from the activity in
     * onCreateView; subclasses can read it but not change it.
     */
    protected var isTablet = false
        private set
    /**
     * Indexed by Calendar.MONTH values 0 to 11 through getMonth.
     */
    private val monthArray = arrayOf("Januar", "Februar", "M\u00e4rz", "April", "Mai", "Juni", "Juli", "August", "September", "Oktober", "November", "Dezember")

    /**
     * Builds a "DD. Month YYYY" style string from the current time on each read: day 5 becomes
     * "05.", then a space, the monthArray entry for the month index and a space before the year.
     */
    protected val date: String
        get() {
            val cal = GregorianCalendar.getInstance() as GregorianCalendar
            val day = cal.get(Calendar.DAY_OF_MONTH)
            // Days below 10 get a leading "0" so the day always has two digits.
            var dateString =
                (if (day < 10)
                    '0'.toString() + ""
                else
                    "")
            dateString += day.toString() + "."
            val month = cal.get(Calendar.MONTH)
            val monthString = getMonth(month)
            dateString += ' '.toString() + monthString
            val year = "" + cal.get(Calendar.YEAR)
            dateString += ' '.toString() + year
            return dateString
        }

    /**
     * Exposing the private scope's context makes every launch on this fragment use the main
     * dispatcher and the cancellable Job.
     */
    override val coroutineContext: CoroutineContext get() = coroutineScope.coroutineContext

    /**
     * Saved state wins over the arguments: a restored "data" replaces whatever setArguments
     * stored. The tablet flag is only recomputed on a fresh start, and only when an activity is
     * attached.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A saved "data" value that is missing or not a DataObjectRefactored is ignored, and the
        // field keeps its earlier value.
        if (savedInstanceState != null) {
            val data = savedInstanceState.getSerializable("data")
            isTablet = savedInstanceState.getBoolean("is_tablet")
            if (data != null && data is DataObjectRefactored) {
                this.data = data
            }
        } else {
            if (activity != null) {
                isTablet = AppUtils.isTablet(activity)
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Cancelling here stops pending coroutines from touching the fragment after it is destroyed;
     * the scope cannot be reused afterwards.
     */
    override fun onDestroy() {
        try {
            coroutineScope.cancel()
        } catch (e: IllegalStateException) {
            // can't cancel coroutines if they are not active - ignore this
        }
        super.onDestroy()
    }

    /**
     * Captures the "data" argument eagerly so it is available before onCreateView; a null bundle
     * or a value of another type leaves data unchanged.
     */
    override fun setArguments(args: Bundle?) {
        if (args != null) {
            val data = args.getSerializable("data")
            if (data != null && data is DataObjectRefactored) {
                this.data = data
            }
        }
        super.setArguments(args)
    }

    /**
     * Returns an empty string for indexes of 12 or more, so the date string then has an empty
     * month part.
     */
    private fun getMonth(intMonth: Int): String {
        var monthString = ""
        if (intMonth < 12) {
            monthString = monthArray[intMonth]
        }
        return monthString
    }

    /**
     * Stores the same two keys that onCreateView reads back, so renaming one side requires
     * renaming the other.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("data", data)
        outState.putBoolean("is_tablet", isTablet)
        super.onSaveInstanceState(outState)
    }


    /**
     * Receives every JSON result delivered by the observer in fetchJson; the base version does
     * nothing, so results are dropped unless a subclass overrides it.
     */
    protected open fun handleFetchedJson(
        url: String?,
        id: Int,
        loadType: Int,
        result: Any?
    ) { // should be overriden
    }

    /**
     * Returns the children of data ordered by the comparator named in its meta prio fields, or in
     * their original order when those fields are missing or empty. An empty result falls back to
     * the raw children, and a null data gives an empty list.
     */
    protected fun sortChildren(data: DataObjectRefactored?): ArrayList<DataObjectRefactored> {
        val sortedChildren: ArrayList<DataObjectRefactored> = ArrayList()
        if (data != null) {
            var unsortedChildren: ArrayList<DataObjectRefactored>? = null
            var metaData: DataObjectMetaRefactored? = data.meta
            if (metaData != null) {
                val prioSource = metaData.prio_source
                val prioType = metaData.prio_type
                val prioDesc = metaData.prio_desc
                // The children are copied so that removeAll below never alters the tree itself.
                unsortedChildren = data.children?.let { ArrayList(it) }
                if (unsortedChildren == null) {
                    unsortedChildren = ArrayList()
                }
                // All three prio fields must be non-empty; if any one is null or "", the children
                // keep their original order.
                if (prioSource != null && prioSource != "" &&
                    prioType != null && prioType != "" &&
                    prioDesc != null && prioDesc != ""
                ) {
                    // A TreeSet keeps only one of the children that the comparator ranks as equal,
                    // so ties can be dropped from the sorted part.
                    val sortedChildrenSet = TreeSet(
                        SortChildComparator(
                            prioSource,
                            prioType,
                            prioDesc
                        )
                    )
                    sortedChildrenSet.addAll(unsortedChildren)
                    sortedChildren.clear()
                    sortedChildren.addAll(sortedChildrenSet)
                    // Removes by equals everything that made it into the set; children dropped as
                    // comparator ties stay behind and are appended after the sorted ones. For
                    // example, 5 children with 2 ties give 3 sorted followed by 2 in original
                    // order.
                    unsortedChildren!!.removeAll(sortedChildren)
                    if (unsortedChildren.size > 0) {
                        sortedChildren.addAll(unsortedChildren)
                    }
                } else {
                    sortedChildren.clear()
                    sortedChildren.addAll(unsortedChildren)
                }
            }
            // Also covers a null meta, where nothing above ran, so the caller still gets the
            // children unsorted.
            if (sortedChildren.size == 0) {
                val children = data.children
                if (children != null) {
                    sortedChildren.addAll(children)
                }
            }
        }
        return sortedChildren
    }

    /**
     * Hook called with the drawn bitmap's size after loadBitmapFromLruCache sets it; the base
     * version does nothing.
     */
    protected fun onBitmapDrawn(url: String?, widthPixels: Int, heightPixels: Int) {

    }


    /**
     * Looks only at direct children, not deeper levels, and returns the content of the first child
     * whose type equals the given one, or null when there is none.
     */
    protected fun findContentObjectInDataObject(
        dataObject: DataObjectRefactored?,
        type: Int
    ): DataObjectContentRefactored? {
        var dataObjectContentRefactored: DataObjectContentRefactored? = null
        if (dataObject != null) {
            val children = dataObject.children
            if (children != null) {
                if (children.size > 0) {

                    // take the content of the first child with the requested type
                    for (childrenDataObject: DataObjectRefactored in children) {
                        if (childrenDataObject.type == type) {
                            dataObjectContentRefactored = childrenDataObject.content
                            break
                        }
                    }
                }
            }
        }
        return dataObjectContentRefactored
    }

    /**
     * Depth-first, pre-order search: the node itself is checked before its children, and the first
     * match anywhere in the tree is returned, or null when nothing matches.
     */
    protected fun getDataObjectByType(
        data: DataObjectRefactored?,
        type: Int
    ): DataObjectRefactored? {
        var dataObject: DataObjectRefactored? = null
        if (data != null) {
            val meta = data.meta
            if (meta != null) {
                // The type index is first mapped through Constants.listTypes, and a node matches
                // when either its meta type or its meta layout equals that entry.
                if ((meta.type != null && meta.type == Constants.listTypes[type]) || meta.layout == Constants.listTypes[type]
                ) {
                    dataObject = data
                }
            }
            if (dataObject == null) {
                val children = data.children
                if (children != null) {
                    // Children are searched in list order and the search stops at the first
                    // subtree that yields a match.
                    for (childrenDataObject: DataObjectRefactored in children) {
                        val childObject = getDataObjectByType(childrenDataObject, type)
                        if (childObject != null) {
                            dataObject = childObject
                            break
                        }
                    }
                }
            }
        }
        return dataObject
    }

    /**
     * Scales by 1024 per step and rounds at each step, so 1536 gives "2 kB" and 5,000,000 gives
     * 4883 then 5, which is "5 MB".
     */
    protected fun getFormattedDataSize(size: Long): String {
        var tempSize = size
        var formattedSize = ""
        val units = arrayOf("Byte", "kB", "MB", "GB")
        var unitCount = 0
        // The check is strictly greater than, so exactly 1024 stays "1024 Byte", and 1,048,576
        // stops at "1024 kB".
        while (tempSize > 1024) {

            //convert to kByte and so on
            tempSize = Math.round(tempSize * 1f / 1024).toLong()
            unitCount++
        }
        // unitCount counts how many times the value was divided and selects the unit label.
        formattedSize = tempSize.toString() + ' ' + units[unitCount]
        return formattedSize
    }

    /*
     * Loads the image in its original size into the given ImageView.
     * */
    protected fun loadBitmapWithoutScale(url: String, mImageView: ImageView) {
        // get user selected region
        val region = UserConfigurationManager.getPropertySerializable(
            context,
            "user_selected_region"
        )
        // With no stored region, or a stored value that is not a RegionData, the scheme stays
        // empty and AppUtils builds the URL with that empty value.
        var scheme: String = ""
        if (region is RegionData) {
            scheme = region.currSchemeAndHost
        }
        val imageContainerId = mImageView.id

        // Without an attached context nothing is loaded and the view is left as it is.
        val context = this.context
        if (context != null) {
            //create image url
            val uriToFetch =
                AppUtils.buildUrlForImageWithBaseUrlInOriginalSize(context, url, scheme)

            //save ImageViews in RAM
            if (imageViews == null) {
                imageViews = SparseArray()
            }
            // The view is registered before any load starts, because MyCallbackHandler finds it
            // later by id.
            if (imageViews != null) {
                imageViews!!.put(imageContainerId, mImageView)
            }

            //Fetch image from lru cache
            val cachedBitmap = ImageLoader.getCachedBitmap(uriToFetch)
            // Lookup order is LRU cache, then the URL-to-local-path table, then the network; only
            // the first tier sets the bitmap synchronously.
            if (cachedBitmap == null) { //cheack if image is saved in db
                val mProjection = arrayOf(IMAGE_LOCAL_PATH)
                val mSelectionClause =
                    IMAGE_URL + "= ?"
                val mSelectionArgs = arrayOf(uriToFetch)

                //initialize cursor to query db for URI
                val cursor = context.contentResolver.query(
                    CONTENT_URI,
                    mProjection,
                    mSelectionClause,
                    mSelectionArgs,
                    null
                )

                //check if image was previously downloaded
                if (cursor != null) {
                    // Only the first row is read, so a URL stored more than once resolves to its
                    // first stored path.
                    cursor.moveToFirst()
                    if (cursor.count > 0) {
                        ImageLoader.loadBitmapFromLocalPath(
                            cursor.getString(
                                cursor.getColumnIndex(
                                    IMAGE_LOCAL_PATH
                                )
                            ), uriToFetch, imageContainerId, MyCallbackHandler(this)
                        )
                    } else { //download image if not in db
                        // The download is written below filesDir; on success MyCallbackHandler
                        // inserts the URL and local path row so the next call finds it in the
                        // table.
                        val requestMethod =
                            resources.getString(R.string.server_preferred_request_method)
                        ImageLoader.loadBitmapFromRemote(
                            uriToFetch,
                            requestMethod,
                            context.filesDir.absolutePath,
                            imageContainerId,
                            MyCallbackHandler(this)
                        )
                    }

                    //close cursor
                    cursor.close()
                }
            } else {
                // A cache hit draws the bitmap at once, and no callback follows.
                mImageView.setImageBitmap(cachedBitmap)
            }
        }
    }

    /**
     * Builds the sized image URL and hands it to Glide, which is tied to this fragment's
     * lifecycle; the image cache tiers used by the other loaders play no part here.
     */
    protected fun loadBitmap(
        url: String, mImageView: ImageView, requestedResolution: String,
        onlyScale: Boolean
    ) {
        val context = context
        val imgurl =
            AppUtils.buildUrlForImage(context, url, requestedResolution, onlyScale)
        Glide.with(this).load(imgurl).into(mImageView)
    }

    /**
     * Runs the same cache, table and download cascade as loadBitmapWithoutScale, with a
     * resolution-specific URL, then also asks Glide to load the same URL into the view. It returns
     * false on every path.
     */
    protected fun loadBitmap(
        url: String, mImageView: ImageView, requestedResolution: String,
        onlyScale: Boolean, imageLoadCallback: Handler
    ): Boolean {
        //create image url
        val uriToFetch =
            AppUtils.buildUrlForImage(activity, url, requestedResolution, onlyScale)
        val imageContainerId = mImageView.id

        //save ImageViews in RAM
        if (imageViews == null) {
            imageViews = SparseArray()
        }
        if (imageViews != null) {
            imageViews!!.put(imageContainerId, mImageView)
        }

        //Fetch image from lru cache
        val cachedBitmap = ImageLoader.getCachedBitmap(uriToFetch)
        // With no attached context the query is skipped, and no download starts for this cache
        // miss.
        if (cachedBitmap == null) { //cheack if image is saved in db
            val mProjection = arrayOf(IMAGE_LOCAL_PATH)
            val mSelectionClause =
                IMAGE_URL + "= ?"
            val mSelectionArgs = arrayOf(uriToFetch)


            val context = context

            //initialize cursor to query db for URI
            val cursor = context?.contentResolver
                ?.query(
                    CONTENT_URI,
                    mProjection,
                    mSelectionClause,
                    mSelectionArgs,
                    null
                )

            //check if image was previously downloaded
            if (cursor != null) {
                cursor.moveToFirst()
                if (cursor.count > 0) {
                    // On this path the caller's imageLoadCallback is not attached, so only the
                    // download branch notifies the caller.
                    ImageLoader.loadBitmapFromLocalPath(
                        cursor.getString(
                            cursor
                                .getColumnIndex(IMAGE_LOCAL_PATH)
                        ),
                        uriToFetch, imageContainerId,
                        MyCallbackHandler(this)
                    )
                } else { //download image if not in db
                    val requestMethod =
                        resources.getString(R.string.server_preferred_request_method)
                    val localPath: String? = context?.filesDir?.absolutePath
                    // The two-argument handler forwards each result code to imageLoadCallback
                    // after its own handling.
                    ImageLoader.loadBitmapFromRemote(
                        uriToFetch, requestMethod,
                        localPath, imageContainerId,
                        MyCallbackHandler(this, imageLoadCallback)
                    )
                }

                //close cursor
                cursor.close()
            }
        } else {
            mImageView.setImageBitmap(cachedBitmap)
        }

        // Runs on every path, whether the bitmap came from the cache or a callback is still
        // pending.
        Glide.with(this).load(uriToFetch).into(mImageView)

        return false
    }

    /**
     * Returns the stored local file path only when the bitmap is already in the LRU cache and the
     * table has a row for it. In every other case it starts a load that reports straight to
     * imageLoadCallback and returns null.
     */
    protected fun loadBitmapWithoutImageViewForLocalPath(
        url: String, imageContainerId: Int,
        requestedResolution: String, onlyScale: Boolean,
        imageLoadCallback: Handler
    ): String? {
        val context = this.context
        //create image url
        val uriToFetch =
            AppUtils.buildUrlForImage(context, url, requestedResolution, onlyScale)

        //Fetch image from lru cache
        val cachedBitmap = ImageLoader.getCachedBitmap(uriToFetch)
        val mProjection = arrayOf(IMAGE_LOCAL_PATH)
        val mSelectionClause =
            IMAGE_URL + "= ?"
        val mSelectionArgs = arrayOf(uriToFetch)
        var localPath: String? = null
        if (context != null) {
            val cursor = context.contentResolver
                .query(
                    CONTENT_URI,
                    mProjection,
                    mSelectionClause,
                    mSelectionArgs,
                    null
                )
            if (cursor != null) {
                cursor.moveToFirst()
                // A cache miss triggers a load, while a cache hit only reads the path from the
                // table.
                if (cachedBitmap == null) {
                    if (cursor.count > 0) {
                        ImageLoader.loadBitmapFromLocalPath(
                            cursor
                                .getString(
                                    cursor
                                        .getColumnIndex(
                                            IMAGE_LOCAL_PATH
                                        )
                                ),
                            uriToFetch, imageContainerId, imageLoadCallback
                        )
                    } else {
                        // Extra headers for the remote request; they are filled only when
                        // credentials are stored for the image's host.
                        val header = HashMap<String, String>()
                        // try to get HT_ACCESS username and password for the image host
                        val lastSlash: Int
                        var baseUrl: String
                        if (uriToFetch.startsWith("http")) {
                            lastSlash = uriToFetch.indexOf('/', 8)
                            baseUrl = if (lastSlash >= 0) uriToFetch.substring(0, lastSlash) else uriToFetch
                        } else {
                            baseUrl = uriToFetch
                        }
                        val database = DatabaseStandard.getInstance(context)
                        val daoHtAccessTable = database?.daoHtAccessTable()
                        val entityHtAccess =
                            daoHtAccessTable?.getHtAccessByBaseUrl(baseUrl)
                        val authHashMap = HashMap<String, String>()
                        // Credentials are looked up by the exact base URL, so a stored entry must
                        // match the scheme and host text exactly.
                        if (entityHtAccess != null) {
                            header["HT_ACCESS_USERNAME"] = entityHtAccess.username
                            header["HT_ACCESS_PASSWORD"] = entityHtAccess.password
                        }
                        val requestMethod = resources.getString(R.string.server_preferred_request_method)
                        // The caller's handler receives the result directly, without
                        // MyCallbackHandler, so no URL-to-path row is inserted on this path.
                        ImageLoader.loadBitmapFromRemote(
                            uriToFetch,
                            requestMethod,
                            context.filesDir.absolutePath,
                            imageContainerId,
                            imageLoadCallback, header
                        )
                    }
                    cursor.close()
                } else {
                    // No row means null is returned even though the bitmap is cached.
                    if (cursor.count > 0) {
                        localPath = cursor.getString(cursor.getColumnIndex(IMAGE_LOCAL_PATH))
                    }
                    cursor.close()
                }
            }
        }
        return localPath
    }

    /**
     * Returns null for ids that were never registered through one of the loadBitmap methods.
     */
    protected fun getImageViewById(viewId: Int): ImageView? {
        var imageView: ImageView? = null
        if (imageViews != null) {
            imageView = imageViews!!.get(viewId)
        }
        return imageView
    }

    /**
     * Called from MyCallbackHandler once the loader has put the bitmap into the LRU cache; the
     * bitmap is set only if a view is still registered under viewId.
     */
    protected fun loadBitmapFromLruCache(url: String?, viewId: Int) { // Load bitmap from lru cache and set it to the ImageView
        val bitmap = ImageLoader.getCachedBitmap(url)
        val imageView = getImageViewById(viewId)
        imageView?.setImageBitmap(bitmap)
        // Reads the bitmap's size, which requires the cache to still hold the URL when this runs.
        onBitmapDrawn(url, bitmap.width, bitmap.height)
    }

    /**
     * The resolution is formatted as "widthxheight", so 300 and 200 give "300x200".
     */
    protected fun getBitmapURLWithResolutionAndToken(
        url: String,
        width: Int,
        height: Int,
        onlyScale: Boolean
    ): String { // create bitmap url
        return AppUtils.buildUrlForImage(
            activity,
            url,
            (width.toString() + "x" + height),
            onlyScale
        )
    }

    protected fun showErrorDialog(m: Message) {}


    /**
     * The ViewModel is scoped to this fragment, so repeated calls and configuration changes share
     * one instance and one LiveData stream.
     */
    protected fun fetchJson(
        url: String,
        id: Int,
        loadType: Int,
        returnType: Int,
        doChecksumCheckIfRemoteFetch: Boolean
    ) {
        val loadJson = ViewModelProviders.of(this).get(
            ViewModelLoadJson::class.java
        )
        // The observer is attached only once, so repeated calls do not deliver each result more
        // than once; every result goes to handleFetchedJson.
        if (!loadJson.data.hasObservers()) {
            loadJson.data.observe(this, object : Observer<Bundle?> {
                override fun onChanged(bundle: Bundle?) {
                    // A missing "URL" arrives as null, and a missing "download_type" or "load_id"
                    // arrives as -1.
                    val o = bundle!!.get("json")
                    val receivedURL = bundle.getString("URL", null)
                    val receivedDownloadType = bundle.getInt("download_type", -1)
                    val receivedReturnId = bundle.getInt("load_id", -1)
                    handleFetchedJson(
                        receivedURL, receivedReturnId,
                        receivedDownloadType, o
                    )
                }
            })
        }
        // A loadType matching none of the three constants starts no load, and the caller gets no
        // result.
        when (loadType) {
            ViewModelLoadJson.LOAD_TYPE_REMOTE -> loadJson.loadJsonFromRemote(
                url,
                returnType,
                doChecksumCheckIfRemoteFetch,
                id
            )
            ViewModelLoadJson.LOAD_TYPE_LOCAL -> loadJson.loadJsonLocally(
                url,
                returnType,
                id
            )
            ViewModelLoadJson.LOAD_TYPE_REMOTE_AND_LOCAL -> loadJson.loadJsonFromRemoteAndLocally(
                url,
                returnType,
                doChecksumCheckIfRemoteFetch,
                id
            )
        }
    }

    protected fun downloadBadge(badgeId: String) {}
    protected fun disableSwipeRefresh() {}

    // handler for the results of the image loader
    class MyCallbackHandler(parent: BaseFragment) : Handler() {
        private var imageLoaderCallback: Handler? = null
        /**
         * Held weakly so that queued messages do not keep a destroyed fragment in memory; results
         * arriving after it is collected are not drawn.
         */
        private val parent = WeakReference(parent)

        /**
         * Adds a second handler that is told each result code after this one has handled it.
         */
        constructor(
            parent: BaseFragment,
            imageLoaderCallback: Handler
        ) : this(parent) {
            this.imageLoaderCallback = imageLoaderCallback
        }

        // Positive result of a request (to get a bitmap) - save the uri and local path to db and show the cached bitmap
        override fun handleMessage(msg: Message) {
            // Each message is first handled for the fragment, if it still exists, and then
            // forwarded to the optional callback.
            super.handleMessage(msg)
            if (parent.get() != null) {
                val baseFragment: BaseFragment? = parent.get()
                // Code 200 means a fresh download: the URL and local path are stored in the table
                // before the cached bitmap is drawn.
                if (msg.what == 200) {
                    val b = msg.data
                    if (b != null && baseFragment != null) {
                        val context = baseFragment.context
                        if (context != null) {
                            val resolver = context.contentResolver

                            val uri = b.getString("URL")
                            val localPath = b.getString("localpath")
                            val viewId = b.getInt("view_id")

                            // This row lets later loads of the same URL read the local file
                            // instead of downloading it again.
                            val values = ContentValues()
                            values.put(IMAGE_URL, uri)
                            values.put(IMAGE_LOCAL_PATH, localPath)
                            resolver.insert(CONTENT_URI, values)
                            baseFragment.loadBitmapFromLruCache(uri, viewId)
                        }
                    }
                } else if (msg.what == 400) { // show the bitmap from the lru-cache
                    // Code 400 draws from the cache only and writes nothing to the table.
                    val b = msg.data
                    if (b != null) {
                        val uri = b.getString("URL")
                        val viewId = b.getInt("view_id")
                        baseFragment?.loadBitmapFromLruCache(uri, viewId)
                    }
                }
            }
            // The forwarded message copies only the what code, not the data bundle, and it is sent
            // even when the fragment is gone or the code is neither 200 nor 400.
            if (imageLoaderCallback != null) {
                val mMsg = Message()
                mMsg.what = msg.what
                imageLoaderCallback!!.sendMessage(mMsg)
            }
        }
    }
}

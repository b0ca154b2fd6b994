/*
 * Shows the kiosk archive as a grid of issues and supplements, and sends each tap to reading,
 * downloading, cancelling or deleting. onCreateView first checks the stored user permissions
 * against the selected region and may leave the kiosk. It then binds ContentService, takes the
 * list URL from the config table or the fragment argument and calls fetchJson. handleFetchedJson
 * fills ePaperList and builds the KioskArchiveAdapter, and taps come back through
 * onItemHolderClicked, which builds a DialogReformed whose actions call the private open,
 * download, cancel and delete methods. Those methods find the item's row by its index in
 * ePaperList and push a new download state to the adapter.
 */
package elnevo.interred.de.apppublishing.fragments

import android.app.Activity
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import elnevo.interred.de.apppublishing.ContentService
import elnevo.interred.de.apppublishing.ContentServiceInterface
import elnevo.interred.de.apppublishing.MainContentActivity
import elnevo.interred.de.apppublishing.MainContentActivityTablet
import elnevo.interred.de.apppublishing.OfflineReaderActivity
import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.SimplePdfReader
import elnevo.interred.de.apppublishing.SubscriptionExpirationActivity
import elnevo.interred.de.apppublishing.WebViewPdfReader
import elnevo.interred.de.apppublishing.adapter.KioskArchiveAdapter
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.ImageLoader
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.TrackingManager
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract
import elnevo.interred.de.apppublishing.utils.liveData.AccessorLiveDataIssueDownloadProgress
import elnevo.interred.de.apppublishing.utils.viewModel.ViewModelIssueExtensionPdfDownloader

import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.data.RegionData
import pridano.interred.de.datalibrary.data.ResponseObject
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard
import pridano.interred.de.datalibrary.database.standard.entity.EntityOfflineCache

import java.lang.ref.WeakReference
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Receives item taps from KioskArchiveAdapter through OnItemHolderClick. Its fields are filled at
 * different times: iconCheck by IconBitmapHandler, mBinder when the service connects, liveUrl and
 * urlToData in onCreateView, and ePaperList when a fetched ResponseObject arrives.
 */
class KioskArchiveFragment : BaseFragment(), KioskArchiveAdapter.OnItemHolderClick {

    private var iconCheck: Bitmap? = null
    /**
     * Set only in onServiceConnected and cleared on disconnect or in onDestroy; every use goes
     * through ?., so calls made before the connection is up do nothing.
     */
    private var mBinder: ContentServiceInterface? = null
    /**
     * At most one progress dialog exists at a time: publishProgress creates it only while this is
     * null, and the finish, cancel and destroy paths reset it to null.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Reads the fallback list URL from the "URL" argument that newInstance stores; a null bundle
     * keeps the current value, and a missing key gives an empty string.
     */
    override fun setArguments(bundle: Bundle?) {
        super.setArguments(bundle)
        bundle?.let {
            urlToData = it.getString("URL", "")
        }
    }

    /**
     * Initialized when the fragment is constructed, before setArguments can run, so the argument
     * value is not overwritten. onCreateView replaces it when the config table supplies a complete
     * URL; an empty value means no fetch.
     */
    private var urlToData: String = ""
    /**
     * The currSchemeAndHost value from the config table, later handed to the adapter; stays empty
     * when that row is missing or blank.
     */
    private var liveUrl: String = ""
    /**
     * Items of the current list. The download actions find an item's adapter position with indexOf
     * here, so an item that is no longer in this list gets no state update.
     */
    private val ePaperList = ArrayList<DataObjectRefactored>()
    /**
     * Passed as the id argument of fetchJson.
     */
    private val DATA_TO_SHOW_LOADER_ID = 124682

    /**
     * Runs the subscription check, binds the content service and starts the list fetch before
     * returning the inflated layout. The view is inflated and returned even when the subscription
     * check has already started the expiration screen.
     */
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {

        // The check icon is taken from the bitmap cache when present; otherwise it is loaded
        // asynchronously and IconBitmapHandler stores it in iconCheck later.
        val cacheIconKey = ImageLoader.getLocalPathForIconFromDatabase("icon_check", context?.contentResolver)
        val cachedIconBitmap = ImageLoader.getCachedBitmap(cacheIconKey)
        if (cachedIconBitmap == null)
            ImageLoader.loadBitmapFromLocalPath(cacheIconKey, cacheIconKey, 0, IconBitmapHandler(this))
        else
            iconCheck = cachedIconBitmap

        var targetIntent: Intent? = null
        var isSubscriptionActive = true
        var remainingSubscriptionDays = 0

        // Only String entries are kept and duplicates are dropped; if the stored property is not a
        // list, userPermissions stays empty and a region that requires permissions then denies
        // access.
        val userPermissions = ArrayList<String>()
        val perMs = UserConfigurationManager.getPropertySerializable(activity!!, "user_selected_permissions")
        val targetPerMs = perMs as? ArrayList<*>
        targetPerMs?.forEach {
            if (it is String && !userPermissions.contains(it)) userPermissions.add(it)
        }

        val regionData = UserConfigurationManager.getPropertySerializable(activity!!, "user_selected_region") as? RegionData

        val regPermissionKeys = regionData?.permissions
        // Access is granted when the region lists no permissions, or when some user permission
        // that is not a remaining-days entry is one of the region's keys. Example: region keys [a]
        // and user permissions [remaining_subscription_days=3, a] give true with
        // remainingSubscriptionDays 3; with b instead of a the result is false. Because the loop
        // stops at the first match, remaining-days entries after it are not read.
        val resultPermissionsJson = if(regPermissionKeys != null && regPermissionKeys.isNotEmpty()) {
            var permissionActive = false

            for(entry in userPermissions) {
                if(!entry.contains("remaining_subscription_days")) {
                    // a user permission that matches one of the region's permissions grants access
                    if(regPermissionKeys.contains(entry)) {
                        permissionActive = true
                        break
                    }
                }
                else {
                    // entry has the form "remaining_subscription_days=<days>"
                    val tempSplitConfig = entry.split("=".toRegex())
                    // Only the values 1, 3 and anything at or below 0 are recorded; a count such
                    // as 7 leaves remainingSubscriptionDays at 0, and a later qualifying entry
                    // overwrites an earlier one.
                    val remainingDays = tempSplitConfig[1].toInt()

                    if(remainingDays == 1 || remainingDays == 3){
                        remainingSubscriptionDays = remainingDays
                    }
                    else if(remainingDays <= 0) {
                        remainingSubscriptionDays = remainingDays
                    }
                }
            }
            permissionActive
        }
        else {
            // the region requires no permissions
            true
        }

        // When the debug login flag is set, a missing permission does not open the expiration
        // screen.
        val launchIntroductionAction = resources.getBoolean(R.bool.enable_debug_login)
        if(!resultPermissionsJson && !launchIntroductionAction) {
            isSubscriptionActive = false
            val bundle = Bundle()
            bundle.putBoolean("should_start_next_activity", false)
            // The recorded day count reaches SubscriptionExpirationActivity under "data".
            bundle.putInt("data", remainingSubscriptionDays)
            targetIntent = Intent(context, SubscriptionExpirationActivity::class.java).apply {
                putExtras(bundle)
            }
        }

        // The slide animation is applied only when the context is an Activity.
        targetIntent?.let { startActivity(it) ; (context as? Activity)?.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left) }

        if(!isSubscriptionActive) {
            // leave the kiosk: switch to My downloads or close the activity
            if(activity is MainContentActivity) {
                (activity as MainContentActivity).changeToMyDownloads()
            }
            else if(activity is MainContentActivityTablet) {
                (activity as MainContentActivityTablet).changeToMyDownloads()
            }
            else {
                activity?.finish()
            }
        }

        // Runs even when the subscription check above has left the kiosk, because onCreateView
        // does not return early. BIND_AUTO_CREATE starts ContentService if needed; mBinder is set
        // later in onServiceConnected, and onDestroy unbinds.
        activity?.bindService(Intent(activity, ContentService::class.java), mServiceConnection, Context.BIND_AUTO_CREATE)

        val view = inflater.inflate(R.layout.segmented_kiosk_archive_fragment_layout, parent, false)

        val refreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.kiosk_archive_swipe_refresh_layout)
        // The refresh spinner keeps showing until handleFetchedJson builds the adapter.
        refreshLayout?.isRefreshing = true

        val columnNames = arrayOf("KEY", "VALUE")
        val selectionArgs = arrayOf("kiosk", "currSchemeAndHost")
        // The query uses the parent's context, so a null parent gives a null cursor and the URL
        // from the arguments is used.
        val cursor = parent?.context?.contentResolver?.query(ConfigContract.UrlEntry.CONTENT_URI, columnNames, "KEY = ? OR KEY = ?", selectionArgs, null)

        // Exactly two rows are required. With fewer, more or a null cursor, urlToData keeps the
        // value from the arguments and that URL is fetched instead.
        if (cursor != null && cursor.count == 2) {

            // The host value is prepended and the kiosk value appended, so row order does not
            // matter: host H and kiosk K give H+K either way. An empty key or value stops the loop
            // and leaves validEntries below 2.
            cursor.moveToFirst()
            var finalUrl: String = ""
            var validEntries = 0
            do {
                val key = cursor.getString(cursor.getColumnIndex(columnNames[0]))
                val value = cursor.getString(cursor.getColumnIndex(columnNames[1]))
                if (key != null && key != "" && value != null && value != "") {
                    if (key == "kiosk")
                        finalUrl = finalUrl.plus(value)
                    else {
                        finalUrl = value.plus(finalUrl)
                        // liveUrl is set as soon as a valid host row is read, even if the kiosk
                        // row then turns out blank and urlToData is not replaced.
                        liveUrl = value
                    }
                    validEntries++
                }
                else break
                cursor.moveToNext()
            } while (!cursor.isAfterLast)

            if (!finalUrl.equals("") && validEntries == 2) {
                urlToData = finalUrl
            }
        }
        cursor?.close()
        if (urlToData != "")
            // Skipped when neither the config table nor the arguments gave a URL.
            fetchJson(urlToData, DATA_TO_SHOW_LOADER_ID, 2, 1, true)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Observation is tied to the view lifecycle, so it stops when the view is destroyed. Until
        // handleFetchedJson has set the adapter, progress updates are dropped here.
        AccessorLiveDataIssueDownloadProgress.data.observe(viewLifecycleOwner, Observer {
            // check if adapter is instance there
            val recyclerView = view?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.kiosk_archive_recycler_view)
            val adapter = recyclerView?.adapter as? KioskArchiveAdapter
            adapter?.notifyItemWithDownloadData(view?.findViewById(R.id.kiosk_archive_recycler_view), it)
        })
    }

    /**
     * Does nothing unless the item has meta, a download state is given and the database holds a
     * currSchemeAndHost URL. The content objects of type 6 and 5 supply the dialog title and
     * message, and an empty string is used when one is missing.
     */
    override fun onItemHolderClicked(dataObject: DataObjectRefactored?, downloadState: Int?) {
        // builds a dialog whose actions depend on the issue type and its download state
        if(dataObject != null && dataObject.meta != null && downloadState != null) {
            val inst = DatabaseStandard.getInstance(context)
            val host = inst?.daoUrlTable()?.getUrlWithKey("currSchemeAndHost")?.value
            host?.let { currSchemeAndHost ->

                val dialogTitle = AppUtils.findContentObjectByType(dataObject, 6)?.text ?: ""
                val dialogContext = AppUtils.findContentObjectByType(dataObject, 5)?.text ?: ""

                val newDialog = DialogReformed()
                newDialog.setTitle(dialogTitle, DialogReformed.Bold)
                newDialog.setMessage(dialogContext, DialogReformed.Default)

                // For a regular issue: read online only while online; a PDF action when online or
                // when the state is neither 0 nor 1; stop download for state 2; delete for 3 or 4;
                // and always a cancel action. Example: offline with state 3 gives read PDF, delete
                // and cancel, while offline with state 1 gives only cancel.
                if(dataObject.meta?.type == "regular") {
                    if(AppUtils.isNetworkOnline(context)) {
                        // open online version
                        val t1 = resources.getString(R.string.dialog_issue_read)

                        val openIssueOnline = View.OnClickListener {
                            openIssueOnline(dataObject, currSchemeAndHost)
                        }

                        val action1 = DialogReformed.DialogAction(t1, listener = openIssueOnline)
                        newDialog.addAction(action1)

                    }

                    // When offline, states 0 and 1 fail this test, so the download-and-read label
                    // is offered only online.
                    if(AppUtils.isNetworkOnline(context) || downloadState != 1 && downloadState != 0) {

                        if(downloadState == 0 || downloadState == 1){
                            // download and open the full pdf
                            val t2 = resources.getString(R.string.dialog_download_issue_read_pdf)
                            val openIssuePdf = View.OnClickListener {
                                openIssueOffline(dataObject)
                            }

                            val action2 = DialogReformed.DialogAction(t2, listener = openIssuePdf)
                            newDialog.addAction(action2)
                        }
                        else {

                            // open the full pdf
                            val t2 = resources.getString(R.string.dialog_issue_read_pdf)
                            val openIssuePdf = View.OnClickListener {
                                openIssueOffline(dataObject)
                            }

                            val action2 = DialogReformed.DialogAction(t2, listener = openIssuePdf)
                            newDialog.addAction(action2)
                        }
                    }


                    if(downloadState == 2 || downloadState == 3 || downloadState == 4) {

                        if (downloadState == 2) {
                            // cancel the running download
                            val t5 = resources.getString(R.string.dialog_issue_stop_download)
                            val stopDownload = View.OnClickListener {
                                cancelIssueDownload(dataObject, currSchemeAndHost)
                            }

                            val action3 = DialogReformed.DialogAction(t5, DialogReformed.Destructive, stopDownload)
                            newDialog.addAction(action3)
                        } else if (downloadState == 3 || downloadState == 4) {
                            // delete the downloaded issue pdf and list images
                            val t6 = resources.getString(R.string.dialog_issue_delete)
                            val deleteIssue = View.OnClickListener {
                                deleteIssue(dataObject, currSchemeAndHost)
                            }

                            val action5 = DialogReformed.DialogAction(t6, DialogReformed.Destructive, deleteIssue)
                            newDialog.addAction(action5)
                        }
                    }

                    // action to cancel the dialog
                    val t4 = resources.getString(R.string.dialog_issue_cancel)

                    // Cancel only records a tracking event with the item's full URL.
                    val cancelOption = View.OnClickListener {
                        val url = NetworkUtils.buildNetworkUri(currSchemeAndHost, dataObject.meta?.url ?: "").toString()
                        TrackingManager.getInstance().trackEventNew(context, "epaper_carousel", "cancel", url, 0)
                    }

                    val action4 = DialogReformed.DialogAction(t4, listener = cancelOption)
                    newDialog.addAction(action4)

                }
                else {
                    // For any other type: state 4 opens the stored file and state 1 starts
                    // downloadSupplement. Both need the network unless the state is 4, and other
                    // states get no read action. Example: offline with state 1 leaves only the
                    // cancel action.
                    if(AppUtils.isNetworkOnline(context) || downloadState == 4){
                        if(downloadState == 4) {
                            val t2 = resources.getString(R.string.dialog_issue_read_only)
                            val openSupplement = View.OnClickListener {
                                openSupplement(dataObject, currSchemeAndHost)
                            }

                            val action2 = DialogReformed.DialogAction(t2, listener = openSupplement)
                            newDialog.addAction(action2)
                        }
                        else if(downloadState == 1){
                            val t2 = resources.getString(R.string.dialog_issue_read_only)
                            val downloadSupplement = View.OnClickListener {
                                downloadSupplement(dataObject, currSchemeAndHost, dialogTitle, dialogContext)
                            }

                            val action2 = DialogReformed.DialogAction(t2, listener = downloadSupplement)
                            newDialog.addAction(action2)
                        }

                    }

                    // Delete is offered for state 4 whether or not the device is online.
                    if(downloadState == 4) {
                        val t6 = resources.getString(R.string.dialog_issue_delete)
                        val deleteSupplement = View.OnClickListener {
                            deleteSupplement(dataObject, currSchemeAndHost)
                        }

                        val action5 = DialogReformed.DialogAction(t6, DialogReformed.Destructive, deleteSupplement)
                        newDialog.addAction(action5)
                    }

                    // action to cancel the dialog
                    val t4 = resources.getString(R.string.dialog_issue_cancel)

                    val cancelOption = View.OnClickListener {
                        val url = NetworkUtils.buildNetworkUri(currSchemeAndHost, dataObject.meta?.url ?: "").toString()
                        TrackingManager.getInstance().trackEventNew(context, "epaper_carousel", "cancel", url, 0)
                    }

                    val action4 = DialogReformed.DialogAction(t4, listener = cancelOption)
                    newDialog.addAction(action4)
                }

                newDialog.show(fragmentManager!!, "TAG")
            }
        }
    }

    /**
     * Removes the cache rows whose ONLINE_URL equals host plus the item's meta url and sets the
     * item's state to 1. Nothing is deleted or tracked when the item is not in ePaperList.
     */
    private fun deleteSupplement(dataObject: DataObjectRefactored, baseUrl: String) {
        val url = dataObject.meta?.url ?: ""
        val where = ConfigContract.OfflineDocumentCache.ONLINE_URL + " = ?"
        val ho = NetworkUtils.buildNetworkUri(baseUrl, url).toString()
        val whereArgs = arrayOf(ho)
        val targetIndex = ePaperList.indexOf(dataObject)
        if (targetIndex > -1) {
            TrackingManager.getInstance().trackEventNew(this.context, "epaper_carousel", "delete", ho, 0)
            context?.contentResolver?.delete(ConfigContract.OfflineDocumentCache.CONTENT_URI, where, whereArgs)
            val adapter = (view?.findViewById<RecyclerView>(R.id.kiosk_archive_recycler_view)?.adapter as?KioskArchiveAdapter)
            adapter?.forceUpdateDownloadStateForItem(view?.findViewById(R.id.kiosk_archive_recycler_view), targetIndex, 1)
        }
    }


    /**
     * Looks up LOCAL_PATH for the row whose OFFLINE_URL equals host plus meta url and opens it in
     * SimplePdfReader. With a null meta url nothing happens. When no row matches, the read is
     * tracked but no reader opens; only the first matching row is used.
     */
    private fun openSupplement(dataObject: DataObjectRefactored, baseUrl: String) {
        var localPath = ""
        // we open the supplement in a specific activity
        val projection = arrayOf(ConfigContract.OfflineDocumentCache.LOCAL_PATH)
        val url = dataObject.meta?.url
        url?.let {
            val ho = NetworkUtils.buildNetworkUri(baseUrl, it).toString()
            val selection = ConfigContract.OfflineDocumentCache.OFFLINE_URL + " = ?"
            val selectionArgs = arrayOf(ho)
            TrackingManager.getInstance().trackEventNew(this.context, "epaper_carousel", "read", ho, 0)
            val cursor = activity!!.contentResolver.query(ConfigContract.OfflineDocumentCache.CONTENT_URI, projection, selection, selectionArgs, null)
            cursor?.let { c ->
                if (c.count > 0) {
                    c.moveToFirst()
                    localPath = c.getString(c.getColumnIndex(ConfigContract.OfflineDocumentCache.LOCAL_PATH))
                }
                c.close()
            }
            if (!localPath.equals("")) {
                val targetIntent = Intent(this.activity, SimplePdfReader::class.java)
                val arguments = Bundle()
                arguments.putString("localpath", localPath)
                targetIntent.putExtras(arguments)
                startActivity(targetIntent)
            }
        }
    }

    /**
     * Starts the supplement download through the fragment-scoped
     * ViewModelIssueExtensionPdfDownloader and reacts to its Triple updates.
     */
    private fun downloadSupplement(dataObject: DataObjectRefactored, baseUrl: String, title: String, subtitle: String) {
        val targetViewModel = ViewModelProviders.of(this)[ViewModelIssueExtensionPdfDownloader::class.java]

        // The guard keeps repeated taps from adding a second observer to the same LiveData.
        if(!targetViewModel.data.hasActiveObservers()) {
            targetViewModel.data.observe(this, Observer {
                if (it != null) {
                    // A null third value means progress: second is the message and first tells
                    // whether the download just started. A non-empty third is the local path of
                    // the finished file; an empty one is ignored.
                    if (it.third == null) {
                        // publish and update progress dialog
                        publishProgress(it.second, it.first)
                    } else if (it.third != "") {
                        val targetIndex = ePaperList.indexOf(dataObject)
                        if (targetIndex > -1) {
                            val adapter = (view?.findViewById<RecyclerView>(R.id.kiosk_archive_recycler_view)?.adapter as? KioskArchiveAdapter)
                            if (adapter != null)
                                // State 4 makes the next dialog offer read and delete for this
                                // item.
                                adapter.forceUpdateDownloadStateForItem(view?.findViewById(R.id.kiosk_archive_recycler_view), targetIndex, 4)
                        }
                        if (context != null) {
                            val targetIntent = Intent(this.activity, SimplePdfReader::class.java)
                            val arguments = Bundle()
                            arguments.putString("localpath", it.third)
                            targetIntent.putExtras(arguments)
                            startActivity(targetIntent)
                        }
                        progressDialog?.dismiss()
                        progressDialog = null
                        // Clearing the value to null means the observer registered by a later call
                        // first receives null, which it ignores, instead of this finished path.
                        targetViewModel.data.removeObservers(this@KioskArchiveFragment)
                        targetViewModel.data.value = null
                    }
                }
            })
        }

        val context = context
        context?.let {
            val region = UserConfigurationManager.getPropertySerializable(context, "user_selected_region") as? RegionData
            val image = AppUtils.findContentObjectByType(dataObject, 11)?.url
            val tempFileUrl = dataObject.meta?.url
            // Any url starting with "http", including https, is used as it is; for example,
            // "files/s.pdf" becomes the host followed by that path.
            val fileUrl = if(dataObject.meta != null && tempFileUrl != null && !tempFileUrl.startsWith("http")) {
                // relative path, so prefix the configured host
                NetworkUtils.buildNetworkUri(baseUrl, *arrayOf(dataObject.meta?.url ?: "")).toString()
            }
            else dataObject.meta?.url

            // Without a selected region, a type 11 image or a file url, the download is not
            // started and nothing is tracked; the observer registered above stays in place.
            if(region != null && image != null && fileUrl != null) {

                TrackingManager.getInstance().trackEventNew(this.context, "epaper_carousel", "download", fileUrl, 0)

                val urlMaxTextureSizeImageRequest = AppUtils.buildUrlForImageWithMaxTextureSize(it, image, true)

                // Arguments include the region key, the start time in milliseconds, the image url
                // in two forms, the host, the configured request method and the app's cache and
                // files directories.
                targetViewModel.downloadIssue(
                        fileUrl,
                        title,
                        subtitle,
                        region.regionKey,
                        Date().time,
                        image,
                        urlMaxTextureSizeImageRequest,
                        baseUrl,
                        resources.getString(R.string.server_preferred_request_method),
                        it.getCacheDir().absolutePath,
                        it.getFilesDir().absolutePath
                )
            }
        }
    }

    // Open the ePaper online
    private fun openIssueOnline(dataObject: DataObjectRefactored, baseUrl: String) {
        // we open the online version of the ePaper
        if (AppUtils.isNetworkOnline(this.context)) {
            val urlString = dataObject.meta?.url ?: ""
            var remoteUrl = dataObject.meta?.offline_url ?: ""
            val remoteUrlPdf = dataObject.meta?.offline_pdf ?: ""
            // When checkDownloadStatus returns a non-null second value, its first value replaces
            // offline_url. Otherwise offline_pdf is used if the offline_pdf_reader feature is
            // enabled, and offline_url stays if not.
            val tmp = AccessorLiveDataIssueDownloadProgress.checkDownloadStatus(remoteUrl, remoteUrlPdf, this.context)
            if(tmp != null && tmp.second != null) {
                remoteUrl = tmp.first
            }
            else {
                val newTmp = DatabaseStandard.getInstance(activity!!)?.daoFeatureTable()?.getIsFeatureWithLabelEnabled("offline_pdf_reader")
                if(newTmp == true) {
                    remoteUrl = remoteUrlPdf
                }
            }

            // A path not starting with "http" is resolved against the host, so a relative offline
            // address such as "e/1" becomes the host followed by "e/1".
            val pdfUri: Any = if(!remoteUrl.startsWith("http"))
                NetworkUtils.buildNetworkUri(baseUrl, remoteUrl)
            else remoteUrl

            val networkUri = NetworkUtils.buildNetworkUri(baseUrl, urlString)
            val targetIntent = Intent(this.context, WebViewPdfReader::class.java)
            val targetArguments = Bundle()
            TrackingManager.getInstance().trackEventNew(this.context, "epaper_carousel", "read", networkUri.toString(), 0)
            // The reader gets host plus meta url as "URL", the chosen offline address as
            // "offline_url" and the whole item as "data".
            targetArguments.putString("URL", networkUri.toString())
            targetArguments.putString("offline_url", pdfUri.toString())
            targetArguments.putSerializable("data", dataObject)
            targetIntent.putExtras(targetArguments)
            startActivity(targetIntent)
        }
    }

    /**
     * Registers and requests the background download when checkDownloadStatus returns a pair whose
     * second value is null. In every case where that call returns a pair, it then opens
     * OfflineReaderActivity with the pair's first value.
     */
    private fun openIssueOffline(dataObject: DataObjectRefactored) {
        // open the full downloaded issue or start download in background

        val remoteUrl = dataObject.meta?.offline_url
        val remoteUrlPdf = dataObject.meta?.offline_pdf

        // An item with neither offline address cannot be opened offline.
        if(remoteUrl == null && remoteUrlPdf == null) return

        // The key is chosen as in deleteIssue and cancelIssueDownload: offline_pdf only with the
        // debug flag or the "offline_pdf_reader" feature, otherwise offline_url; a missing one
        // gives the other.
        val feature = DatabaseStandard.getInstance(activity!!)?.daoFeatureTable()?.getFeatureWithLabel("offline_pdf_reader")
        val usePdf = resources.getBoolean(R.bool.enable_debug_pdf_offline_view) || feature != null && feature.enabled
        // The second argument is always offline_url, which may be null here.
        val tmp = AccessorLiveDataIssueDownloadProgress.checkDownloadStatus((if (usePdf) remoteUrlPdf else remoteUrl) ?: remoteUrl ?: remoteUrlPdf ?: "", remoteUrl, this.context)

        if(tmp != null) {
            val first = tmp.first
            val second = tmp.second
            val url = dataObject.meta?.url

            if(second == null) {
                // start download of issue art work
                val dataArgs = "${resources.displayMetrics.widthPixels}x${resources.displayMetrics.heightPixels}"
                val downloadMap = hashMapOf(Pair("offline_url", first), Pair("data", dataArgs))
                val downloadStarted = Date().time

                val image = AppUtils.findContentObjectByType(dataObject, 11)?.url
                val title = AppUtils.findContentObjectByType(dataObject, 6)?.text
                val subtitle = AppUtils.findContentObjectByType(dataObject, 5)?.text
                val publicationDate = dataObject.meta?.publication_date ?: ""

                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN)
                // An unparseable or empty publication date falls back to the current time, so the
                // cache row still gets a date.
                val publicationDateAsDate = try {
                    sdf.parse(publicationDate)
                }
                catch(e: ParseException) {
                    Log.e("KioskCoverflow", e.localizedMessage)
                    Date()
                }

                val region = UserConfigurationManager.getPropertySerializable(activity!!, "user_selected_region") as? RegionData

                // The row stores meta url, the resolved offline address, image, title, subtitle,
                // date, region key and the start time; the other two fields are left null.
                val item = EntityOfflineCache(
                        null,
                        url,
                        first,
                        image,
                        title,
                        subtitle,
                        publicationDateAsDate,
                        region?.regionKey,
                        null,
                        Date(downloadStarted)
                )

                val inst = DatabaseStandard.getInstance(context)
                inst?.daoOfflineCacheTable()?.insertEntitiesOfflineCache(item)

                // Sent only while the service is connected; with mBinder null the row is inserted
                // but no fetch is requested.
                mBinder?.fetchIssueFromRemote(downloadMap)
            }

            // starts the offline reader activity to open the issue
            TrackingManager.getInstance().trackEventNew(this.context, "epaper_carousel", "download", first, 0)
            // The reader opens right away, also when the download has only just been requested.
            val targetIntent = Intent(activity!!, OfflineReaderActivity::class.java)
            val arguments = Bundle()
            arguments.putString("offline_url", tmp.first)
            arguments.putString("URL", url ?: "")
            targetIntent.putExtras(arguments)
            startActivity(targetIntent)
        }
    }

    // we delete the downloaded issue
    // first we get the remote to local match to delete both url ressources
    // then we remove all epaper images and pdf related files from tables
    private fun deleteIssue(dataObject: DataObjectRefactored, baseUrl: String) {
        val feature = DatabaseStandard.getInstance(activity!!)?.daoFeatureTable()?.getFeatureWithLabel("offline_pdf_reader")
        val remoteUrlSuffix : String? = if(resources.getBoolean(R.bool.enable_debug_pdf_offline_view) || feature != null && feature.enabled) {
            dataObject.meta?.offline_pdf ?: ""
        }
        else {
            dataObject.meta?.offline_url ?: ""
        }
        val remoteUrl = dataObject.meta?.offline_url

        // Both addresses are made absolute against the host before the status lookup; for example,
        // suffix "p/1.pdf" gives the host followed by "p/1.pdf". A null offline_url gives a null
        // image path.
        val remoteLocalPdfPath = NetworkUtils.buildNetworkUri(baseUrl, remoteUrlSuffix ?: "").toString()
        val remoteLocalImagePath = remoteUrl?.let { NetworkUtils.buildNetworkUri(baseUrl, it).toString() }
        val tmp = AccessorLiveDataIssueDownloadProgress.checkDownloadStatus(remoteLocalPdfPath, remoteLocalImagePath, this.context)

        if(tmp != null && tmp.first != null) {
            TrackingManager.getInstance().trackEventNew(this.context, "epaper_carousel", "delete", tmp.first ?: "", 0)
            // Content and images are removed by the resolved first value, and the item then drops
            // to state 1, the same state deleteSupplement sets.
            AppUtils.deleteIssueContentAndImages(this.context, this.context?.contentResolver, tmp.first, baseUrl)
            val targetIndex = ePaperList.indexOf(dataObject)
            if(targetIndex > -1) {

                val adapter = (view?.findViewById<RecyclerView>(R.id.kiosk_archive_recycler_view)?.adapter as? KioskArchiveAdapter)

                adapter?.forceUpdateDownloadStateForItem(view?.findViewById(R.id.kiosk_archive_recycler_view), targetIndex, 1)
            }
        }
    }

    // we cancel the running download of the issue and update the item's download state
    private fun cancelIssueDownload(dataObject: DataObjectRefactored, baseUrl: String) {
        val feature = DatabaseStandard.getInstance(activity!!)?.daoFeatureTable()?.getFeatureWithLabel("offline_pdf_reader")
        val remoteUrlSuffix : String? = if(resources.getBoolean(R.bool.enable_debug_pdf_offline_view) || feature != null && feature.enabled) {
            dataObject.meta?.offline_pdf ?: ""
        }
        else {
            dataObject.meta?.offline_url ?: ""
        }

        val remoteUrl = dataObject.meta?.offline_url

        val remoteLocalPdfPath = NetworkUtils.buildNetworkUri(baseUrl, remoteUrlSuffix ?: "").toString()
        val remoteLocalImagePath = remoteUrl?.let { NetworkUtils.buildNetworkUri(baseUrl, it).toString() }
        val tmp = AccessorLiveDataIssueDownloadProgress.checkDownloadStatus(remoteLocalPdfPath, remoteLocalImagePath, this.context)

        if(tmp != null && tmp.first != null) {
            TrackingManager.getInstance().trackEventNew(this.context, "epaper_carousel", "cancel_download", tmp.first ?: "", 0)
            // mBinder is null before the service connects, and then no cancel request is sent; the
            // item's state is set to 3 either way.
            mBinder?.cancelDownload(tmp.first)
            val targetIndex = ePaperList.indexOf(dataObject)
            if(targetIndex > -1) {

                val adapter = (view?.findViewById<RecyclerView>(R.id.kiosk_archive_recycler_view)?.adapter as? KioskArchiveAdapter)

                adapter?.forceUpdateDownloadStateForItem(view?.findViewById(R.id.kiosk_archive_recycler_view), targetIndex, 3)
            }
        }
    }

    /**
     * Acts only on a ResponseObject with loadType 0 or 1. The items are the children of the first
     * child of the response's data object; when that path is null the previous list is kept, but
     * the adapter is still rebuilt.
     */
    override fun handleFetchedJson(url: String?, id: Int, loadType: Int, result: Any?) {
        if (url != null && result != null) {
            if ((loadType == 0 || loadType == 1) && result is ResponseObject) {

                val folders = result.dataObject?.children?.firstOrNull()?.children

                if (folders != null) {
                    ePaperList.clear()
                    ePaperList.addAll(folders)
                }
                // Set adapter for recyclerview here and present data
                val recyclerView = view?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.kiosk_archive_recycler_view)
                recyclerView?.let {
                    it.setHasFixedSize(true)

                    // Example: a phone shows 2 columns, and a tablet shows 4 in portrait and 5 in
                    // landscape.
                    val spanCount = if(AppUtils.isTablet(it.context)) {
                        if(it.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 4
                        else 5
                    }
                    else 2

                    // the first item spans the whole row
                    val manager = androidx.recyclerview.widget.GridLayoutManager(it.context, spanCount)
                    manager.spanSizeLookup = object: androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int {
                            // With spanCount 2, position 0 fills its row alone and later items sit
                            // two per row.
                            return if(position == 0) spanCount else 1
                        }
                    }
                    it.layoutManager = manager
                    // A new adapter is created for each result. It gets the current list, the host
                    // from the config table, the check icon as it is at this moment and this
                    // fragment for click callbacks.
                    val adapter = KioskArchiveAdapter(ePaperList, liveUrl, iconCheck, this)
                    it.adapter = adapter
                    // stop and disable the refresh indicator
                    view?.findViewById<SwipeRefreshLayout>(R.id.kiosk_archive_swipe_refresh_layout)?.let { refreshLayout ->
                        refreshLayout.isRefreshing = false
                        // Disabling the layout means swipe gestures start no refresh after the
                        // first load.
                        refreshLayout.setEnabled(false)
                    }
                    it.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Dismisses the progress dialog and unbinds the service bound in onCreateView; the unbind is
     * skipped when no activity is attached.
     */
    override fun onDestroy() {
        progressDialog?.dismiss()
        progressDialog = null
        activity?.let {
            it.unbindService(mServiceConnection)
            mBinder = null
        }
        super.onDestroy()
    }

    /**
     * Receives the icon load result. Holding the fragment through a WeakReference keeps a pending
     * message from keeping a destroyed fragment in memory. The no-argument Handler constructor
     * uses the looper of the thread that creates it, here the one running onCreateView.
     */
    class IconBitmapHandler(parent: KioskArchiveFragment): Handler() {
        var parent: WeakReference<KioskArchiveFragment>

        init {
            this.parent = WeakReference(parent)
        }

        override fun handleMessage(msg: Message?) {
            msg?.data?.let { data ->
                parent.get()?.let { fragment ->
                    val cacheKey = data.getString("localpath", null)
                    if(cacheKey != null) {
                        val tempBitmap = ImageLoader.getCachedBitmap(cacheKey)
                        tempBitmap?.let {
                            fragment.iconCheck = it
                        }
                    }
                }
            }
            super.handleMessage(msg)
        }
    }

    private val mServiceConnection = object: ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            // The binder is cast directly to ContentServiceInterface.
            mBinder = iBinder as ContentServiceInterface
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            mBinder = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 0 triggers a full rebind of the visible rows.
        if(requestCode == 0) {
            // refresh the list after returning
            view?.findViewById<RecyclerView>(R.id.kiosk_archive_recycler_view)?.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Fed by the download observer in downloadSupplement. A null message at start shows the
     * default text; a null message later leaves the text unchanged, and updates that arrive while
     * no dialog exists are dropped.
     */
    fun publishProgress(message: String?, downloadJustStarted: Boolean) {
        // shows a progress dialog when a download starts, otherwise updates its message
        if(progressDialog == null && downloadJustStarted) {
            activity?.let {
                // The dialog is indeterminate and cancelable. Cancelling it stops the download
                // through the ViewModel and removes the fragment's observers, so no finished path
                // can open the reader afterwards.
                progressDialog = ProgressDialog.show(it, "", message ?: "Wird heruntergeladen", true, true) {
                    // cancel the download, drop the observers and dismiss the dialog
                    val current = ViewModelProviders.of(this)[ViewModelIssueExtensionPdfDownloader::class.java]
                    current.cancelCurrentDownload()
                    current.data.removeObservers(this)
                    progressDialog?.dismiss()
                    progressDialog = null
                }
            }
        }
        else if(message != null) {
            progressDialog?.setMessage(message)
        }
    }

    companion object Factory {
        /**
         * Stores fallbackUrl under "URL", which setArguments copies into urlToData; it is fetched
         * only when the config table does not yield a complete URL.
         */
        fun newInstance(fallbackUrl: String): KioskArchiveFragment {
            val fragment = KioskArchiveFragment()
            val bundle = Bundle()
            bundle.putString("URL", fallbackUrl)
            fragment.arguments = bundle
            return fragment
        }
    }
}

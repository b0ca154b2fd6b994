/*
 * Shows a kiosk carousel of regular issues, previews, specials and flyers or supplements, and lets
 * the user read, download, stop or delete them from an action dialog. onCreateView checks the
 * stored region and permissions, binds ContentService, loads the toolbar icons and requests the
 * kiosk JSON. handleFetchedJson passes the result to updateData, which filters it by publication
 * day and builds a fresh adapter. Each tap goes through onItemHolderClicked, whose dialog actions
 * call the open, download, delete and cancel helpers. Those helpers find local copies through
 * AccessorLiveDataIssueDownloadProgress or the offline cache provider, and push new download
 * states into the adapter by the item's index in dataToShow. The bound service binder, the
 * progress dialog and shownData are shared across these paths.
 */
package elnevo.interred.de.apppublishing.fragments

import android.app.Activity
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout

import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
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
import elnevo.interred.de.apppublishing.adapter.CoverflowRecyclerAdapter
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.ImageLoader
import elnevo.interred.de.apppublishing.utils.LeanMeanStateMachine
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.TrackingManager
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract
import elnevo.interred.de.apppublishing.utils.contracts.ImageContract
import elnevo.interred.de.apppublishing.utils.liveData.AccessorLiveDataIssueDownloadProgress
import elnevo.interred.de.apppublishing.utils.viewModel.ViewModelIssueExtensionPdfDownloader

import pridano.interred.de.datalibrary.data.DataObjectMetaRefactored
import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.data.RegionData
import pridano.interred.de.datalibrary.data.ResponseObject
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard
import pridano.interred.de.datalibrary.database.standard.entity.EntityOfflineCache

import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.transform.Pivot
import com.yarolegovich.discretescrollview.transform.ScaleTransformer

import java.lang.ref.WeakReference
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.HashMap
import java.util.Locale

/**
 * Acts as the adapter's click target: updateData creates every CoverflowRecyclerAdapter with this
 * fragment, so taps on carousel items arrive in onItemHolderClicked.
 */
class KioskCoverflowRefactored : BaseFragment(), CoverflowRecyclerAdapter.OnItemHolderClick {

    /**
     * Used only as a loading spinner, because onCreateView turns the swipe gesture off. Each fetch
     * turns it on, and updateData or a failed fetch in handleFetchedJson turns it off.
     */
    var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var discreteScrollView: DiscreteScrollView? = null
    private var mAdapter: CoverflowRecyclerAdapter? = null
    /**
     * Right padding of the toolbar logo container as read in onCreateOptionsMenu; the width given
     * to the menu view is subtracted from this value.
     */
    private var originalPaddingRight: Int = 0
    /**
     * Shared by publishProgress and the supplement download observer. It is set back to null after
     * each dismiss so that publishProgress creates a new dialog for the next download.
     */
    private var progressDialog : ProgressDialog? = null
    /**
     * Stored here, together with reloadIcon, so that onCreateOptionsMenu can apply icons that
     * finished loading before the menu existed.
     */
    private var calendarIcon : Bitmap? = null
    private var reloadIcon : Bitmap? = null
    /**
     * Root of the last fetched response. onActivityResult runs updateData on it again for a newly
     * picked date, and the calendar action reads the entries of its first child.
     */
    private var shownData : DataObjectRefactored? = null
    /**
     * Holds the same objects, in the same order, as the adapter's list. indexOf therefore gives
     * the adapter position for forceUpdateDownloadStateForItem; an object that is no longer shown
     * gives -1 and its update is skipped.
     */
    private val dataToShow = ArrayList<DataObjectRefactored>()

    /**
     * Builds the action dialog for one tapped item. The actions offered depend on meta.type, on
     * network state and on the item's download state as reported by the adapter; every action
     * captures the object and currSchemeAndHost and calls one helper below.
     */
    override fun onItemHolderClicked(
        dataObject: DataObjectRefactored?,
        downloadState: Int?
    ) {

        // Without meta or a download state no action can be chosen, so the tap is ignored.
        if (dataObject == null || dataObject.meta == null || downloadState == null)
            return

        val database = DatabaseStandard.getInstance(context)
        // All actions build their URLs from this stored value, so without it no dialog is shown.
        val currSchemeAndHost = database?.daoUrlTable()?.getUrlWithKey("currSchemeAndHost")?.value
            ?: return

        // The content object of type 6 supplies the dialog title and type 5 the message. Both
        // texts are also handed to downloadSupplement as the title and subtitle of the download.
        var text = AppUtils.findContentObjectByType(dataObject, 6)?.text ?: ""
        val subtitle = AppUtils.findContentObjectByType(dataObject, 5)?.text ?: ""
        val dialog = DialogReformed()
        dialog.setTitle(text, DialogReformed.Bold)
        dialog.setMessage(subtitle, DialogReformed.Default)

        val metaDataContainer: DataObjectMetaRefactored = dataObject.meta!!

        // Regular issues and previews share this branch. Every other type, such as special, flyer
        // or supplement, takes the else branch further down.
        if (metaDataContainer.type == "regular" || metaDataContainer.type == "preview") {

            // Online reading is offered only while the device reports a network connection.
            if (AppUtils.isNetworkOnline(context) ) {
                dialog.addAction(DialogReformed.DialogAction(resources.getString(R.string.dialog_issue_read), listener = View.OnClickListener {
                    openIssueOnline(dataObject, currSchemeAndHost)
                }))
            }

            // The PDF action is for regular issues only. It appears when online, or when offline
            // with a state other than 0 and 1. For example, offline with state 3 or 4 it still
            // shows, but offline with state 1 it does not.
            if (metaDataContainer.type == "regular" &&
                (
                        AppUtils.isNetworkOnline(context) ||
                        (downloadState != 1 && downloadState != 0)
                )
            ) {
                // States 0 and 1 get the label that combines download and read; all other states
                // get the plain read label.
                val buttonString = if (downloadState == 0 || downloadState == 1)
                    resources.getString(R.string.dialog_download_issue_read_pdf)
                else
                    resources.getString(R.string.dialog_issue_read_pdf)
                dialog.addAction(DialogReformed.DialogAction(buttonString, listener = View.OnClickListener {
                    openIssueOffline(dataObject)
                }))
            }

            // These actions are added whether or not a network is available.
            if (downloadState == 2 ||
                downloadState == 3 ||
                downloadState == 4
            ) {
                // States 3 and 4 get a destructive delete action, and state 2 gets a destructive
                // stop action instead.
                if (downloadState == 3 || downloadState == 4) {
                    dialog.addAction(
                        DialogReformed.DialogAction(
                            resources.getString(R.string.dialog_issue_delete),
                            DialogReformed.Destructive,
                            View.OnClickListener { deleteIssue(dataObject, currSchemeAndHost) }
                        )
                    )
                }
                else if (downloadState == 2) {
                    dialog.addAction(DialogReformed.DialogAction(
                        resources.getString(R.string.dialog_issue_stop_download),
                        DialogReformed.Destructive,
                        View.OnClickListener { cancelIssueDownload(dataObject, currSchemeAndHost) }
                    ))
                }
            }

        }
        else {
            // For non-issue types, state 4 opens the stored file even offline. State 1 starts a
            // download only while online. Any other state offers no reading action.
            if (AppUtils.isNetworkOnline(context) || downloadState == 4) {
                if (downloadState == 4) {
                    dialog.addAction(DialogReformed.DialogAction(resources.getString(R.string.dialog_issue_read_only), listener = View.OnClickListener {
                        openSupplement(dataObject, currSchemeAndHost)
                    }))
                }
                else if (downloadState == 1) {
                    dialog.addAction(DialogReformed.DialogAction(resources.getString(R.string.dialog_issue_read_only), listener = View.OnClickListener {
                        downloadSupplement(dataObject, currSchemeAndHost, text, subtitle)
                    }))
                }
            }

            // Only state 4 has a stored supplement, so only it gets a delete action.
            if (downloadState == 4) {
                dialog.addAction(DialogReformed.DialogAction(
                    resources.getString(R.string.dialog_issue_delete),
                    DialogReformed.Destructive,
                    View.OnClickListener { deleteSupplement(dataObject, currSchemeAndHost) })
                )
            }
        }

        // Always added last. Its listener only records a tracking event carrying the URL built
        // from currSchemeAndHost and the meta url.
        dialog.addAction(DialogReformed.DialogAction(resources.getString(R.string.dialog_issue_cancel), listener = View.OnClickListener {

            val resourceUrl = dataObject.meta?.url ?: ""

            //Build url that will ultimately be requested
            val myUrl = NetworkUtils.buildNetworkUri(
                currSchemeAndHost,
                resourceUrl
            ).toString()

            TrackingManager.getInstance().trackEventNew(context,
                "epaper_carousel",
                "cancel",
                myUrl,
                0)

        }))

        // Throws when the fragment is not attached to a fragment manager at the moment of the tap.
        val fragmentManager = fragmentManager ?: throw NullPointerException()
        dialog.show(fragmentManager, "TAG")
    }

    /**
     * Removes the cached-document row of a supplement and resets its carousel state so that a
     * download is offered again.
     */
    private fun deleteSupplement(dataObject: DataObjectRefactored, currSchemeAndHost: String) {

        val resourceUrl = dataObject.meta?.url ?: ""

        // The row is selected by its ONLINE_URL column, compared with the URL built from
        // currSchemeAndHost and the meta url.
        val whereClauseOnline = "${ConfigContract.OfflineDocumentCache.ONLINE_URL} = ?"

        val myUrl = NetworkUtils.buildNetworkUri(
            currSchemeAndHost,
            resourceUrl
        ).toString()

        val whereArgsOnline = arrayOf(myUrl)

        // Nothing is tracked or deleted for an object that is no longer in the carousel, for
        // example after updateData has replaced the list.
        val index = dataToShow.indexOf(dataObject)
        if (index > -1) {

            TrackingManager.getInstance().trackEventNew(context,
                "epaper_carousel",
                "delete",
                myUrl,
                0)

            context?.contentResolver?.delete(
                ConfigContract.OfflineDocumentCache.CONTENT_URI,
                whereClauseOnline,
                whereArgsOnline
            )

            // State 1 makes the next tap on this item offer downloadSupplement again while online.
            mAdapter?.forceUpdateDownloadStateForItem(
                discreteScrollView,
                index,
                1
            )
        }
    }

    /**
     * Looks up the local file of a downloaded supplement and opens it in SimplePdfReader.
     */
    private fun openSupplement(dataObject: DataObjectRefactored, currSchemeAndHost: String) {

        val requestColumns = arrayOf(ConfigContract.OfflineDocumentCache.LOCAL_PATH)
        // A missing meta url returns before anything is tracked or queried.
        val myUrl = NetworkUtils.buildNetworkUri(
            currSchemeAndHost,
            dataObject.meta?.url ?: return
        ).toString()
        // Here the row is selected by OFFLINE_URL, using the same built URL.
        val whereClause = "${ConfigContract.OfflineDocumentCache.OFFLINE_URL} = ?"
        val whereArgs = arrayOf(myUrl)

        TrackingManager.getInstance().trackEventNew(context,
            "epaper_carousel",
            "read",
            myUrl,
            0)

        // use closes the cursor after the block. A null cursor or an empty result leaves the path
        // empty, and only the first matching row is read.
        val localPath = activity!!.contentResolver
            .query(
                ConfigContract.OfflineDocumentCache.CONTENT_URI,
                requestColumns,
                whereClause,
                whereArgs,
                null
            ).use { cursor ->

                var path = ""

                if (cursor != null) {
                    if (cursor.count > 0) {
                        cursor.moveToFirst()
                        val pathIndex = cursor.getColumnIndex(ConfigContract.OfflineDocumentCache.LOCAL_PATH)
                        path = cursor.getString(pathIndex)
                    }
                }

                return@use  path
            }

        // An empty path means no cached row was found, and then no reader is started.
        if (localPath != "") {
            val readerIntent = Intent(activity, SimplePdfReader::class.java)
            val myExtras = Bundle()
            myExtras.putString("localpath", localPath)
            readerIntent.putExtras(myExtras)
            startActivity(readerIntent)
        }
    }

    /**
     * Downloads a supplement PDF through the fragment-scoped ViewModel and shows progress in a
     * dialog. When the download completes, the carousel state is updated and the file opens in
     * SimplePdfReader.
     */
    private fun downloadSupplement(dataObject: DataObjectRefactored, currSchemeAndHost: String,title: String, subtitle: String) {

        // Scoped to this fragment, so the cancel listener in publishProgress gets the same
        // instance and can stop this download.
        val viewModel = ViewModelProviders.of(this)[ViewModelIssueExtensionPdfDownloader::class.java]

        // The observer is registered only once. A second tap while a download runs starts another
        // download, but it does not add a second observer that would open the reader twice.
        if (!viewModel.data.hasActiveObservers()) {
            //ViewModel
            viewModel.data.observe(this, object : Observer<Triple<Boolean, String?, String?>?> {
                override fun onChanged(data: Triple<Boolean, String?, String?>?) {

                    // Null is the reset value written after completion or error, so it is ignored.
                    data ?: return

                    // Layout of the Triple: first is a flag for a freshly started download, second
                    // is a progress message, and third is the local path. A null path means
                    // pending, an empty path means error, and anything else means finished.
                    val downloadJustStarted = data.first
                    val progressMessage = data.second
                    val localPath = data.third

                    //Download still pending
                    if (localPath == null) {
                        // The first update, with the flag set, opens the progress dialog; later
                        // updates only change its message.
                        publishProgress(progressMessage, downloadJustStarted)
                    }
                    //Download error
                    else if (localPath == "") {
                        //ERROR
                        if (progressDialog != null) {
                            progressDialog?.dismiss()
                            progressDialog = null
                        }

                        // Removing the observer and resetting the value to null lets the next tap
                        // register a new observer without receiving this result again.
                        viewModel.data.removeObservers(this@KioskCoverflowRefactored)
                        viewModel.data.value = null
                    }
                    //Download complete
                    else {

                        //Update state of Adapter
                        val index = dataToShow.indexOf(dataObject)
                        // State 4 makes the dialog offer openSupplement and deleteSupplement for
                        // this item.
                        if (index > -1) {
                            mAdapter?.forceUpdateDownloadStateForItem(
                                discreteScrollView,
                                index,
                                4
                            )
                        }

                        //Start PdfReader
                        if (context != null) {

                            val readerIntent = Intent(activity, SimplePdfReader::class.java)
                            val myExtras = Bundle()
                            myExtras.putString("localpath", localPath)
                            readerIntent.putExtras(myExtras)
                            startActivity(readerIntent)
                        }

                        // Dismissed after the reader is started; the dialog is not dismissed when
                        // the context is gone.
                        if (progressDialog != null) {
                            progressDialog?.dismiss()
                            progressDialog = null
                        }

                        //Remove Observer from ViewModel
                        viewModel.data.removeObservers(this@KioskCoverflowRefactored)
                        viewModel.data.value = null
                    }
                }
            })
        }

        //Retrieve url for extension PDF data object and start download
        if (context != null) {

            //Get RegionData object
            val region = UserConfigurationManager.getPropertySerializable(context!!, "user_selected_region") as? RegionData

            //Get extenstion pdf data object
            var imageUrl : String? = null
            // The content of type 11 supplies the image url passed to the download, once as given
            // and once resized by buildUrlForImageWithMaxTextureSize.
            val content = AppUtils.findContentObjectByType(dataObject, 11)

            if (content != null) {
                imageUrl = content.url
            }

            // A meta url not starting with "http" is prefixed with currSchemeAndHost; one that
            // does start with it is used unchanged.
            val dataObjectUri = if (dataObject?.meta?.url != null && !dataObject?.meta?.url!!.startsWith("http"))
                NetworkUtils.buildNetworkUri(currSchemeAndHost, dataObject?.meta?.url ?: "").toString()
            else
                dataObject?.meta?.url

            // No download starts without a selected region, an image url and an object url. In
            // that case the observer stays registered but receives no update.
            if (region != null && imageUrl != null && dataObjectUri != null) {

                TrackingManager.getInstance().trackEventNew(context,
                    "epaper_carousel",
                    "download",
                    dataObjectUri,
                    0)

                //Start download process
                viewModel.downloadIssue(dataObjectUri, title, subtitle, region.regionKey, Date().time,
                    imageUrl, AppUtils.buildUrlForImageWithMaxTextureSize(context!!, imageUrl, true), currSchemeAndHost,
                    getString(R.string.server_preferred_request_method), context!!.cacheDir.absolutePath, context!!.filesDir.absolutePath
                )


            }
        }

    }

    /**
     * Open issue online via associated URI in the WebViewPdfReader.
     */
    private fun openIssueOnline(dataObject: DataObjectRefactored, currSchemeAndHost: String) {

        // Nothing happens offline; the reader gets the online URL together with the best known PDF
        // URL.
        if (AppUtils.isNetworkOnline(context)) {

            val contentUrl = dataObject.meta?.url ?: ""
            var remoteOfflinePdfUrl: String = dataObject.meta?.offline_url ?: ""
            val extensionPdf = dataObject.meta?.offline_pdf ?: ""

            // A non-null second element means a download status is known for this URL. Its first
            // element then replaces offline_url as the URL given to the reader.
            val pair: Pair<String, HashMap<String, Int>?>? =
                AccessorLiveDataIssueDownloadProgress.checkDownloadStatus(
                    remoteOfflinePdfUrl,
                    extensionPdf, context
                )

            if (pair?.second!= null) {
                remoteOfflinePdfUrl = pair.first
            }
            else if (DatabaseStandard.getInstance(activity!!)?.daoFeatureTable()?.getIsFeatureWithLabelEnabled("offline_pdf_reader") == true) {
                remoteOfflinePdfUrl = extensionPdf
            }

            // The result is either a built Uri or the absolute string, which is why toString is
            // called when it is put into the extras.
            val finalRemoteOfflinePdfUrl = if (!remoteOfflinePdfUrl.startsWith("http"))
                NetworkUtils.buildNetworkUri(
                    currSchemeAndHost,
                    remoteOfflinePdfUrl
                )
            else
                remoteOfflinePdfUrl

            val url = NetworkUtils.buildNetworkUri(
                currSchemeAndHost,
                contentUrl
            )

            val readerIntent = Intent(context, WebViewPdfReader::class.java)
            val myExtras = Bundle()

            TrackingManager.getInstance().trackEventNew(
                context,
                "epaper_carousel",
                "read",
                url.toString(),
                0
            )

            //Add url to intent
            myExtras.putString("URL", url.toString())
            myExtras.putString("offline_url", finalRemoteOfflinePdfUrl.toString())
            // The whole data object travels with the intent, so DataObjectRefactored has to be
            // Serializable.
            myExtras.putSerializable("data", dataObject)

            //Create reader
            readerIntent.putExtras(myExtras)
            startActivity(readerIntent)


        }
    }

    /**
     * Open PDF of issue via OfflineReaderActivity, requesting its download
     * first if no download status is known yet
     */
    private fun openIssueOffline(dataObject: DataObjectRefactored) {

        // Opens the issue PDF in OfflineReaderActivity. If no download status exists yet, it first
        // writes a cache row and asks the bound service to fetch the file.
        val offlineUrl: String?  = dataObject.meta?.offline_url
        val extensionPdf: String? = dataObject.meta?.offline_pdf

        //If url of PDF is nil, return
        if (offlineUrl != null || extensionPdf != null) {

            // The key is chosen as for delete and stop: offline_pdf only with the debug flag or the
            // "offline_pdf_reader" feature, otherwise offline_url; a missing one gives the other.
            val offlinePdfReaderFeature = DatabaseStandard.getInstance(activity!!)?.daoFeatureTable()?.getFeatureWithLabel("offline_pdf_reader")
            // The second argument is always the raw offline_url. Unlike deleteIssue and
            // cancelIssueDownload, neither URL is prefixed with currSchemeAndHost here.
            val usePdf = resources.getBoolean(R.bool.enable_debug_pdf_offline_view) || offlinePdfReaderFeature?.enabled == true
            val pair: Pair<String, HashMap<String, Int>?>? =
                AccessorLiveDataIssueDownloadProgress.checkDownloadStatus(
                    (if (usePdf) extensionPdf else offlineUrl) ?: offlineUrl ?: extensionPdf ?: "",
                    offlineUrl, context
                )

            // A null pair opens nothing and tracks nothing.
            if (pair != null) {

                val urlToPdfOnDisk = pair.first
                val onlineUrl: String? = dataObject.meta?.url

                // A null second element means there is no download status yet. Only then is a
                // cache row inserted and the fetch requested; an existing status opens the reader
                // directly.
                if (pair.second == null) {
                    // data carries the screen size as width x height in pixels, for example
                    // 1080x1920.
                    val properties = hashMapOf("offline_url" to urlToPdfOnDisk, "data" to "" + resources.displayMetrics.widthPixels + "x" + resources.displayMetrics.heightPixels)

                    val downloadStarted = Date().time

                    val imageUrl =
                        AppUtils.findContentObjectByType(dataObject, 11)
                            ?.url
                    val title = AppUtils.findContentObjectByType(dataObject, 6)?.text
                    val subtitle = AppUtils.findContentObjectByType(dataObject, 5)?.text
                    val pubDate = dataObject.meta?.publication_date ?: ""

                    //Parse publice date string to Date object
                    val df = SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN)
                    var pubDateAsDate: Date? = null
                    try {
                        // parse reads from the start of the string and ignores trailing text, so a
                        // value made of a day, "T" and a time yields that day. An empty or
                        // unreadable value raises ParseException and falls back to the current
                        // time.
                        pubDateAsDate = df.parse(pubDate)
                    } catch (e: ParseException) {
                        Log.e("KioskCoverflow", e.localizedMessage)
                        pubDateAsDate = Date()
                    }

                    val regionKey = (UserConfigurationManager.getPropertySerializable(activity!!, "user_selected_region") as? RegionData)?.regionKey

                    // The row records the online url, the local key from the status lookup, image
                    // url, title, subtitle, publication day, selected region and the start time of
                    // this request.
                    val entity = EntityOfflineCache(
                        null,
                        onlineUrl,
                        urlToPdfOnDisk,
                        imageUrl,
                        title,
                        subtitle,
                        pubDateAsDate,
                        regionKey,
                        null,
                        Date(downloadStarted)
                    )

                    // If the service is not connected yet, the binder?. call below skips the
                    // fetch, but the row is still written and the reader still opens.
                    val localDatabase = DatabaseStandard.getInstance(context)
                    localDatabase?.daoOfflineCacheTable()?.insertEntitiesOfflineCache(entity)

                    //DownloadFile
                    binder?.fetchIssueFromRemote(properties)
                }

                // The download event is tracked on every open, including when a status already
                // existed.
                TrackingManager.getInstance().trackEventNew(
                    context,
                    "epaper_carousel",
                    "download",
                    urlToPdfOnDisk,
                    0
                )

                //Start WebView containing pdf
                val startIntent = Intent(activity, OfflineReaderActivity::class.java)
                val myExtras = Bundle()

                myExtras.putString("offline_url", urlToPdfOnDisk) //Path of offline document (if existing)
                myExtras.putString("URL", onlineUrl ?: "") //Url of online dataObject
                startIntent.putExtras(myExtras)
                startActivity(startIntent)
            }

        }
    }

    /**
     * Deletes previously downloaded content of issue
     */
    private fun deleteIssue(dataObject: DataObjectRefactored, currSchemeAndHost: String) {

        // Deletes the downloaded files of an issue, found by its download status, and resets its
        // carousel state to 1.
        val database = DatabaseStandard.getInstance(activity!!)

        // offline_pdf is chosen under the debug flag or an enabled offline_pdf_reader feature, and
        // offline_url otherwise, as in openIssueOffline. A missing value becomes an empty string
        // before the URL is built.
        val offlinePdfReaderFeature = database?.daoFeatureTable()?.getFeatureWithLabel("offline_pdf_reader")

        //Get associated url from dataObject
        val uriToPdfToDelete = if ((resources.getBoolean(R.bool.enable_debug_pdf_offline_view) || (offlinePdfReaderFeature != null && offlinePdfReaderFeature!!.enabled)))
            dataObject.meta?.offline_pdf ?: ""
        else
            dataObject.meta?.offline_url ?: ""


        // offline_url is also passed as a second key, prefixed with currSchemeAndHost when present
        // and null otherwise.
        val uriToPdfToDeleteOptional = dataObject.meta?.offline_url

        //Build correct url depending if currSchemeAndHost was already added
        val uriToPdfToDeleteString = NetworkUtils.buildNetworkUri(
            currSchemeAndHost,
            uriToPdfToDelete
        ).toString()

        val uriToPdfToDeleteStringOptional : String?
        if (uriToPdfToDeleteOptional != null)
            uriToPdfToDeleteStringOptional = NetworkUtils.buildNetworkUri(
                    currSchemeAndHost,
                    uriToPdfToDeleteOptional
            ).toString()
        else
            uriToPdfToDeleteStringOptional = uriToPdfToDeleteOptional

        val pair: Pair<String, HashMap<String, Int>?>? =
            AccessorLiveDataIssueDownloadProgress.checkDownloadStatus(
                uriToPdfToDeleteString,
                uriToPdfToDeleteStringOptional, context
            )
        // The first element of the status pair is the local path key. Without a pair nothing is
        // deleted, tracked or updated.
        val localPathToPdfToDelete = pair?.first

        if (localPathToPdfToDelete != null) {

            TrackingManager.getInstance().trackEventNew(
                context,
                "epaper_carousel",
                "delete",
                localPathToPdfToDelete,
                0
            )

            AppUtils.deleteIssueContentAndImages(context, context?.contentResolver, localPathToPdfToDelete, currSchemeAndHost)

            // State 1 makes the dialog offer downloading and reading again, without the delete
            // action.
            val index = dataToShow.indexOf(dataObject)
            if (index > -1) {
                mAdapter?.forceUpdateDownloadStateForItem(
                    discreteScrollView,
                    index,
                    1
                )
            }
        }
    }

    /**
     * Cancels active download of issue
     */
    private fun cancelIssueDownload(dataObject: DataObjectRefactored, currSchemeAndHost: String) {

        // Stops a running issue download through the bound service and sets the carousel state to
        // 3. It resolves the key the same way as deleteIssue.
        val database = DatabaseStandard.getInstance(activity!!)

        val offlinePdfReaderFeature = database?.daoFeatureTable()?.getFeatureWithLabel("offline_pdf_reader")
        //Get associated urls from dataObject
        val uriToDownloadString = if ((resources.getBoolean(R.bool.enable_debug_pdf_offline_view) || (offlinePdfReaderFeature != null && offlinePdfReaderFeature!!.enabled)))
            dataObject.meta?.offline_pdf ?: ""
        else
            dataObject.meta?.offline_url ?: ""

        val uriToDownloadStringOptional = dataObject.meta?.offline_url

        //Build correct url depending if currSchemeAndHost was already added
        val uriToDownloadStringAfterBuild = NetworkUtils.buildNetworkUri(
            currSchemeAndHost,
            uriToDownloadString
        ).toString()

        val uriToDownloadStringAfterBuildOptional = if (uriToDownloadStringOptional != null)
            NetworkUtils.buildNetworkUri(
                currSchemeAndHost,
                uriToDownloadStringOptional
            ).toString()
        else
            uriToDownloadStringOptional

        val pair: Pair<String, HashMap<String, Int>?>? =
            AccessorLiveDataIssueDownloadProgress.checkDownloadStatus(
                uriToDownloadStringAfterBuild,
                uriToDownloadStringAfterBuildOptional, context
            )
        val localPathToDownload = pair?.first

        if (localPathToDownload != null) {

            TrackingManager.getInstance().trackEventNew(context,
                "epaper_carousel",
                "cancel_download",
                localPathToDownload,
                0)

            // Nothing is cancelled while the service is not connected, but the carousel state
            // still changes to 3 below.
            binder?.cancelDownload(localPathToDownload)

            // State 3 makes the dialog offer delete rather than stop for this item.
            val index = dataToShow.indexOf(dataObject)
            if (index > -1) {
                mAdapter?.forceUpdateDownloadStateForItem(
                    discreteScrollView,
                    index,
                    3
                )
            }

        }
    }

    /**
     * Applies a loaded bitmap to the matching toolbar menu item if the menu is already present,
     * and stores it for onCreateOptionsMenu in either case.
     */
    private fun addIconToTabbar(icon: Bitmap, iconName: String) {

        // The context is the host activity; only the two main activity types are searched for a
        // toolbar.
        val activity = context
        val toolbar: Toolbar? = if (activity is MainContentActivity) {
            (activity as? MainContentActivity)?.findViewById<Toolbar>(R.id.toolbar)
        } else if (activity is MainContentActivityTablet) {
            (activity as? MainContentActivityTablet)?.findViewById<Toolbar>(R.id.toolbar)
        } else {
            null
        }

        // Set icon
        if (toolbar != null) {

            // The last toolbar child is treated as the menu view. It is changed only when it is an
            // ActionMenuView holding more than one child.
            val lastChild = toolbar.getChildAt(toolbar.childCount - 1)

            if (lastChild is ActionMenuView && lastChild.childCount > 1) {

                val menu = lastChild.menu

                // "icon_reload" goes to the reload item; every other name, including
                // "menu_icon_calendar", goes to the calendar item.
                if (iconName == "icon_reload") {
                    val reloadIcon = menu.findItem(R.id.kiosk_cover_flow_item_reload)
                    reloadIcon?.icon = BitmapDrawable(resources, icon)
                } else {
                    val calnedarIcon = menu.findItem(R.id.kiosk_coverflow_calendar)
                    calnedarIcon?.icon = BitmapDrawable(resources, icon)
                }
            }
        }

        // Stored so that a later menu creation also gets the icon.
        if (iconName == "icon_reload")
            reloadIcon = icon
        else
            calendarIcon = icon

        // Requests an options menu so that onCreateOptionsMenu runs and applies the stored
        // bitmaps.
        setHasOptionsMenu(true)
    }

    /**
     * Filters a response for one day and rebuilds the carousel. It sorts entries by type and finds
     * the nearest day with regular issues at or before the given date, then fills the adapter and
     * dataToShow with previews, that day's issues, specials and flyers.
     */
    fun updateData(data: ResponseObject, mTheDate: GregorianCalendar?) {

        // A null date means today, as used after each fetch. The calendar changes theDate in place
        // while searching backwards.
        val theDate = mTheDate ?: GregorianCalendar.getInstance() as GregorianCalendar

        //Filter response
        val filteredList = mutableListOf<DataObjectRefactored>()
        val filteredListSpecial = mutableListOf<DataObjectRefactored>()
        val filteredListIssues = mutableListOf<DataObjectRefactored>()
        val filteredListFlyer = mutableListOf<DataObjectRefactored>()

        if (data.dataObject == null)
            return

        // Stored before the children check, so a response without children is still kept for a
        // later date change.
        shownData = data.dataObject

        val children = data.dataObject?.children ?: return

        //Go through all integral items
        children.forEach {

            //Go through all sections
            it.children?.forEach {

                // Entries without a meta type are skipped. Regular issues are added even when
                // already present, while the other three lists drop duplicates.
                val type = it.meta?.type ?: return@forEach

                when (type) {
                    "special" -> if (!filteredListSpecial.contains(it)) filteredListSpecial.add(it)
                    "regular" -> filteredListIssues.add(it)
                    "preview" -> if (!filteredList.contains(it)) filteredList.add(it)
                    "flyer", "supplement" -> if (!filteredListFlyer.contains(it)) filteredListFlyer.add(it)
                }

            }
        }

        //Decrease day by day and go through delevant issues
        var month = ((theDate.get(Calendar.MONTH) + 1).toString())
        // Builds a yyyy-MM-dd string with zero padding. For example, month index 2 becomes "03"
        // and day 7 becomes "07", which matches the part before "T" of publication dates.
        if (theDate.get(Calendar.MONTH) + 1 < 10) month = "0$month"
        var day = theDate.get(Calendar.DATE).toString()
        if (theDate.get(Calendar.DATE) < 10) day = "0$day"
        var date = theDate.get(Calendar.YEAR).toString() + "-" + month + "-" + day

        // If no regular issue falls on that day, the date steps back one day at a time for at most
        // 30 days and stops at the first day that has one. If none is found, the date ends 30 days
        // back and no regular issue is shown.
        if (getDataByDate(date, filteredListIssues).size == 0)  {
            for (i in 1 until 31) {
                // Each step subtracts 86,400,000 ms, that is 24 hours, from the current time.
                theDate.time = Date(theDate.timeInMillis - 1000 * 60 * 60 * 24)
                month = ((theDate.get(Calendar.MONTH) + 1).toString())
                if (theDate.get(Calendar.MONTH) + 1 < 10) month = "0$month"
                day = theDate.get(Calendar.DATE).toString()
                if (theDate.get(Calendar.DATE) < 10) day = "0$day"
                date = theDate.get(Calendar.YEAR).toString() + "-" + month + "-" + day

                if (getDataByDate(date, filteredListIssues).size != 0)
                    break
            }
        }

        // Remembers the day finally shown, so the calendar dialog opens on it.
        selectedDateInCalendar = theDate.time ?: selectedDateInCalendar

        val filteredListDated = mutableListOf<DataObjectRefactored>()

        //Non-issue content should always be visible not matter what date is selected
        filteredListDated.addAll(filteredList)
        // The order of the adapter is previews, then the day's issues, then specials, then flyers
        // and supplements.
        filteredListDated.addAll(getDataByDate(date, filteredListIssues))
        filteredListDated.addAll(filteredListSpecial)
        filteredListDated.addAll(filteredListFlyer)

        // A new adapter is created on every call, so download states shown earlier come from the
        // adapter's own setup.
        mAdapter = CoverflowRecyclerAdapter(this@KioskCoverflowRefactored)
        mAdapter?.setData(ArrayList(filteredListDated))

        // Kept in step with the adapter's data for the index lookups in the action helpers.
        dataToShow.clear()
        dataToShow.addAll(filteredListDated)

        discreteScrollView?.adapter = mAdapter
        discreteScrollView?.setOffscreenItems(2)
        discreteScrollView?.setSlideOnFling(true)
        discreteScrollView?.setOverScrollEnabled(false)
        discreteScrollView?.setClampTransformProgressAfter(2)

        //Scroll to first regular issue
        if (filteredList.size > 0 && filteredListIssues.size > 0)
            // Previews come first, so index 1 is the first dated issue only when there is exactly
            // one preview. The scroll happens whenever previews and regular issues both exist,
            // even if none of the issues matched the day.
            discreteScrollView?.scrollToPosition(1)

        // The centre item is drawn at full size and the others scale down to 70 percent, pivoting
        // on their bottom centre.
        discreteScrollView?.setItemTransformer(ScaleTransformer.Builder()
            .setMaxScale(1.0f)
            .setMinScale(0.7f)
            .setPivotX(Pivot.X.CENTER)
            .setPivotY(Pivot.Y.BOTTOM)
            .build())

        swipeRefreshLayout?.isRefreshing = false
    }

    /**
     * Collects all objects in the list and their subtrees whose publication_date, cut at "T",
     * equals the given yyyy-MM-dd string. Matches from children are added before their parent.
     */
    private fun getDataByDate(date: String, data: MutableList<DataObjectRefactored>): MutableList<DataObjectRefactored> {

        //iterate through data
        val tmpArray = mutableListOf<DataObjectRefactored>()

        for (current in data) {

            //Search in sub tree
            if (current.children != null && (current.children == null || current.children!!.size != 0)) {

                //go deeper if necessary
                if (current.children != null && current.children!!.size > 0) {

                    // Recursion follows every non-empty children list, so matches at any depth are
                    // found.
                    tmpArray.addAll(getDataByDate(date, current.children!!))
                }
            }

            if (current.meta == null)
                continue

            val publicationDate = current.meta?.publication_date

            // A publication date without "T" never matches.
            if (publicationDate != null && publicationDate.contains("T")) {
                //Add dataObject if its publication day matches the selected date
                if (date == publicationDate.split("T")[0])
                    tmpArray.add(current)
            }
        }

        return tmpArray
    }

    /**
     * Inflates the date picker menu, applies stored icons and shrinks the logo container's right
     * padding by the space the menu view takes.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.kiosk_coverflow_date_picker_menu, menu)

        val item1 = menu.findItem(R.id.kiosk_coverflow_calendar) ?: return
        // Both items must exist in the inflated menu, or nothing else is done.
        val item2 = menu.findItem(R.id.kiosk_cover_flow_item_reload) ?: return

        if (calendarIcon != null)
            item1.icon = BitmapDrawable(resources, calendarIcon)

        if (reloadIcon != null)
            item2.icon = BitmapDrawable(resources, reloadIcon)

        val activity = context
        val toolbar: Toolbar? = if (activity is MainContentActivity) {
            (activity as? MainContentActivity)?.findViewById<Toolbar>(R.id.toolbar)
        } else if (activity is MainContentActivityTablet) {
            (activity as? MainContentActivityTablet)?.findViewById<Toolbar>(R.id.toolbar)
        } else {
            null
        }

        if (toolbar != null) {

            val logoContainer = toolbar.findViewById<LinearLayout?>(R.id.logo_container)
            originalPaddingRight = logoContainer?.paddingRight ?: 0
            // The right padding is first reduced by 168. On the first pre-draw it is reduced by
            // the measured menu width instead; for example, an original padding of 200 with a
            // width of 120 gives 80.
            logoContainer?.setPadding(logoContainer.paddingLeft, logoContainer.paddingTop, originalPaddingRight - 168, logoContainer.paddingBottom)

            val mMenu = toolbar.getChildAt(toolbar.childCount - 1)
            mMenu.viewTreeObserver.addOnPreDrawListener(object :
                ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    val width = mMenu.width
                    if (width != 168) {
                        logoContainer?.setPadding(
                            logoContainer.paddingLeft,
                            logoContainer.paddingTop,
                            originalPaddingRight - width,
                            logoContainer.paddingBottom
                        )
                    }

                    // The listener removes itself, so the adjustment runs once for each menu
                    // creation.
                    mMenu.viewTreeObserver.removeOnPreDrawListener(this)
                    return true
                }
            })
        }
    }

    /**
     * Loads badge icon resource items for icon in tabbar of Main activity
     */
    private fun loadBadgeJsonForIconInToolbar(iconName: String) {

        //Load Media entries
        val projection = arrayOf(
            "_id",
            "name",
            "type",
            "path"
        )
        // Selects media rows of type icon with the given name. No cursor or no row returns without
        // loading anything.
        val queryWhere = "type = ? AND name = ?"
        val queryArgs = arrayOf("icon", iconName)
        val cursor = context?.contentResolver?.query(
            ConfigContract.MediaEntry.CONTENT_URI,
            projection,
            queryWhere,
            queryArgs,
            null
        )

        cursor ?: return

        if (cursor!!.count <= 0) {
            cursor.close()
            return
        }

        //Construct base Url for resources
        //Load base urls
        val projection2 = arrayOf("VALUE")

        //Build selection clause
        val selectionClause = "KEY = ? OR KEY = ?"
        // Reads the values stored under the keys base and media to build a base URL.
        val selectionArgs = arrayOf("base", "media")

        val cursorBaseUrls = context?.contentResolver?.query(
            ConfigContract.UrlEntry.CONTENT_URI,
            projection2, selectionClause, selectionArgs, null
        )

        var baseUrl: String? = null
        //Construct base Url for resources
        if (cursorBaseUrls != null && cursorBaseUrls.count <= 0) {
            cursorBaseUrls.close()
        } else if (cursorBaseUrls != null) {

            cursorBaseUrls!!.moveToFirst()

            val buf = StringBuilder()

            do {

                val url = cursorBaseUrls!!.getString(cursorBaseUrls!!
                    .getColumnIndex("VALUE"))

                // Values starting with "http" go in front and all others are appended. Rows B then
                // A, where only A starts with "http", therefore give A followed by B.
                if (url.startsWith("http")) {
                    buf.insert(0, url)
                } else {
                    buf.append(url)
                }

                cursorBaseUrls!!.moveToNext()

            } while (!cursorBaseUrls!!.isAfterLast)

            cursorBaseUrls.close()

            baseUrl = buf.toString()
        }

        // The combined base only has to exist. Each row's path is used as given, both as cache key
        // and as local file path.
        if (baseUrl != null) {
            cursor!!.moveToFirst()

            do {

                var url = cursor!!.getString(cursor!!
                    .getColumnIndex("path"))

                if (url != null) {

                    var cachedBitmap = ImageLoader.getCachedBitmap(url)

                    // A cached bitmap is applied at once. Otherwise the file is loaded in the
                    // background and the handler applies it when loading finishes.
                    if (cachedBitmap == null) {

                        ImageLoader.loadBitmapFromLocalPath(url, url, 0, LocalLoadBitmapHandler(this@KioskCoverflowRefactored, iconName))

                    } else {
                        addIconToTabbar(cachedBitmap!!, iconName)
                    }
                }
                cursor!!.moveToNext()

            } while (!cursor!!.isAfterLast)

        }

        cursor!!.close()
    }

    /**
     * Receives the result of a background bitmap load. It holds the fragment only weakly and keeps
     * the icon name so the bitmap reaches the right menu item.
     */
    private class LocalLoadBitmapHandler(fragment: KioskCoverflowRefactored, val iconName: String) : Handler() {
        private val parent = WeakReference<KioskCoverflowRefactored>(fragment)

        override fun handleMessage(msg: Message?) {

            val reference = parent.get()
            if (reference != null) {
                val what = msg?.what
                // Both 200 and 400 lead to a cache lookup by the "URL" entry of the message data.
                // A missing bitmap, another code or a fragment already cleared does nothing.
                if (what == 200 || what == 400) {
                    val cachedBitmap = ImageLoader.getCachedBitmap(
                        msg?.data?.getString(
                            "URL"
                        )
                    ) ?: return
                    reference.addIconToTabbar(cachedBitmap!!, iconName)
                }
            }
        }
    }

    /**
     * Pairs with the bindService and observe calls made when the view and activity were created.
     */
    override fun onDestroyView() {
        activity?.unbindService(connection)
        AccessorLiveDataIssueDownloadProgress.data.removeObservers(this)
        super.onDestroyView()
    }

    /**
     * Date handed to the calendar dialog. It starts at now and is replaced by updateData with the
     * day actually shown.
     */
    private var selectedDateInCalendar : Date = Date()

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when(item.itemId) {

            R.id.kiosk_cover_flow_item_reload -> {
                TrackingManager.getInstance().trackEventNew(context,
                    "navbar",
                    "click_right_item",
                    "reload",
                    0)
                // Same request as in onCreateView, except that the third argument is 1 instead of
                // 2.
                fetchJson(urlToData, DATA_TO_SHOW_LOADER_ID, 1, 1, true)
                swipeRefreshLayout?.isRefreshing = true
                return true
            }

            R.id.kiosk_coverflow_calendar -> {

                TrackingManager.getInstance().trackEventNew(context,
                    "navbar",
                    "click_right_item",
                    "calendar",
                    0)
                //Open calendar dialog
                val args = Bundle()
                args.putSerializable("bundle_date", selectedDateInCalendar)

                val excludedDays = ArrayList<String>()

                // Collects the day part of every regular issue among the first top-level child's
                // entries and passes the list under "excluded_days".
                shownData?.children?.firstOrNull()?.children?.forEach { child ->
                    if (child.meta?.type == "regular") {
                        val publicationDate = child.meta?.publication_date
                        if (publicationDate != null && publicationDate.contains("T")) {
                            excludedDays.add(publicationDate.split("T")[0])
                        }
                    }
                }


                args.putSerializable("excluded_days", excludedDays)
                val dialog = CustomDialogFragment.newInstance(args)
                // The target fragment and request code route the picked date back to
                // onActivityResult.
                dialog.setTargetFragment(this, CALENDAR_REQUEST_CODE)
                val fragmentManager = fragmentManager ?: throw NullPointerException()
                dialog.show(fragmentManager, "date_picker")
                return true
            }

        }

        return false
    }

    private var urlToData : String = ""

    /**
     * Reads the URL given by newInstance. onCreateView later replaces it when a region is stored.
     */
    override fun setArguments(args: Bundle?) {

        args?.let {
            // A missing key gives an empty string, so urlToData is never null.
            urlToData = it.getString("URL", "")
        }

        super.setArguments(args)
    }

    /**
     * Checks the subscription state of the selected region, binds the content service, sets up
     * page tracking and starts the first fetch.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.kiosk_cover_flow_refactored, container, false)

        var openLoginNext = false
        var intent: Intent? = null
        val permissions = mutableListOf<String>()

        // The layout is needed only for its spinner; pull to refresh stays off.
        swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.kiosk_cover_flow_swipe_refresh)

        //Disable swipe to refresh
        swipeRefreshLayout?.isEnabled = false

        //Add permissions to global list
        val arrayListAllPermissionSite = UserConfigurationManager.getPropertySerializable(activity!!, "user_selected_permissions") as? ArrayList<*>
        // Only String entries are kept, each once.
        if (arrayListAllPermissionSite != null) {
            for (permission in arrayListAllPermissionSite) {
                if (permission is String && !permissions.contains(permission))
                    permissions.add(permission)
            }
        }

        //Check current permission-state
        var profile: RegionData? = UserConfigurationManager.getPropertySerializable(activity!!, "user_selected_region") as? RegionData

        // Without a selected region, the first entry of "all_regions" becomes the selection and is
        // stored back.
        if (profile == null) {
            val allProfilesArrayList = UserConfigurationManager.getPropertySerializable(activity!!, "all_regions") as? ArrayList<*>
            if (allProfilesArrayList != null && allProfilesArrayList!!.size > 0) {
                val firstProfile = allProfilesArrayList!![0]
                if (firstProfile is RegionData) {
                    profile = firstProfile
                    UserConfigurationManager.setPropertySerializable(activity!!, "user_selected_region", profile)
                }
            }
        }

        var remainingSubscriptionDays = 0
        var isLoggedIn = false

        // A region with permissions counts as logged in only if one of the user's permissions is
        // among them. A region without permissions, or no region at all, counts as logged in.
        if ((profile?.permissions?.size ?: 0) > 0) {

            for (permission in permissions) {

                if (permission.contains("remaining_subscription_days")) {
                    // Entries of the form remaining_subscription_days=number are not matched
                    // against the region. The number after "=" is kept only when it is 1, 3 or at
                    // most 0; for example, 7 is ignored and -2 is kept.
                    val components = permission.split(Regex("="))

                    val days = Integer.parseInt(components[1])

                    if (days == 1 || days == 3 || days <= 0) {
                        remainingSubscriptionDays = days
                    }
                    continue
                }

                if (profile?.permissions?.contains(permission) == true) {
                    isLoggedIn = true
                    break
                }
            }
        } else {
            isLoggedIn = true
        }

        // The enable_debug_login resource turns the subscription screen off.
        if (!isLoggedIn && !resources.getBoolean(R.bool.enable_debug_login)) {
            openLoginNext = true
        }

        //Check if user needs to re-subscribe
        if (openLoginNext) {
            val extras = Bundle()
            extras.putBoolean("should_start_next_activity", false)
            // The kept day count goes to the subscription screen; it stays 0 when no matching
            // entry was found.
            extras.putInt("data", remainingSubscriptionDays)
            intent = Intent(context, SubscriptionExpirationActivity::class.java)
            intent!!.putExtras(extras)
        } else {
            intent = null
        }

        // Binds on every view creation, whatever the login result; onDestroyView unbinds.
        activity?.bindService(Intent(activity, ContentService::class.java), connection, Context.BIND_AUTO_CREATE)

        if (intent != null) {
            startActivity(intent)
            (context as? Activity)?.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
            // Leaves the kiosk by switching to My downloads or by finishing the activity.
            if (!isLoggedIn) {
                // After the subscription screen opens, the kiosk is left by switching to My
                // downloads or, in other hosts, by finishing the activity.
                if (activity is MainContentActivity) {
                    (activity as? MainContentActivity)?.changeToMyDownloads()
                } else if (activity is MainContentActivityTablet) {
                    (activity as? MainContentActivityTablet)?.changeToMyDownloads()
                } else {
                    activity?.finish()
                }
            }
        }

        discreteScrollView = view!!.findViewById<DiscreteScrollView>(R.id.picker)

        discreteScrollView?.addOnItemChangedListener(object : DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder> {
            // Compares the new position with currentPage to track a move forward or backward; the
            // same position tracks nothing.
            override fun onCurrentItemChanged(holder: RecyclerView.ViewHolder?, adapterPosition: Int) {

                if (adapterPosition > currentPage)
                    TrackingManager.getInstance().trackEventNew(context,
                        "epaper_carousel",
                        "go_to_next_page",
                        "",
                        0)
                else if (adapterPosition < currentPage)
                    TrackingManager.getInstance().trackEventNew(context,
                        "epaper_carousel",
                        "go_to_previous_page",
                        "",
                        0)

                currentPage = adapterPosition
            }
        })



        // A stored region replaces the URL from the arguments with one built from its scheme and
        // host and its kiosk url.
        val currentRegion = UserConfigurationManager.getPropertySerializable(activity!!, "user_selected_region") as RegionData?

        currentRegion?.let {

            val currSchemeAndHost = it.currSchemeAndHost
            val kioskUrl = it.kioskUrl

            urlToData = NetworkUtils.buildNetworkUri(currSchemeAndHost, kioskUrl).toString()
        }

        //Load icon images for calendar and reload image on Tabbar
        loadBadgeJsonForIconInToolbar("menu_icon_calendar")
        loadBadgeJsonForIconInToolbar("icon_reload")

        // The fetch runs even when the subscription screen was opened above. Its result arrives in
        // handleFetchedJson.
        fetchJson(urlToData, DATA_TO_SHOW_LOADER_ID, 2, 1, true)
        swipeRefreshLayout?.isRefreshing = true

        return view
    }

    /**
     * Every update of the shared download progress data is passed to the adapter, which updates
     * the matching item's state in the scroll view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        AccessorLiveDataIssueDownloadProgress.data.observe(this, object : Observer<Pair<String, HashMap<String, Int>?>> {
            override fun onChanged(newDownloadData: Pair<String, HashMap<String, Int>?>?) {

                //Update download status (if necessary) on DiscreteScrollView
                mAdapter?.notifyItemWithDownloadData(discreteScrollView, newDownloadData!!)

            }
        })

    }

    /**
     * Only results of the kiosk request are handled. Any result that is not a ResponseObject just
     * stops the spinner.
     */
    override fun handleFetchedJson(url: String?, tag: Int, requestType: Int, result: Any?) {

        if (tag == DATA_TO_SHOW_LOADER_ID) {

            if (result is ResponseObject) {

                // Cleared before each rebuild of the carousel.
                LeanMeanStateMachine.getInstance().clearState("PADDING_COVER_FLOW")

                //Update UI
                updateData(result, null)
            }
            else {
                swipeRefreshLayout?.isRefreshing = false
            }
        }
    }

    /**
     * Last adapter position reported by the scroll listener, used to tell forward from backward
     * moves.
     */
    private var currentPage: Int = 0

    override fun onResume() {
        super.onResume()

    }

    /**
     * A picked date filters the last response again without fetching. A return from the reader
     * makes the adapter redraw its items.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == CALENDAR_REQUEST_CODE) {

            if (resultCode == Activity.RESULT_OK) {

                val theDate = GregorianCalendar.getInstance() as GregorianCalendar

                // Today's values are used only when no result intent arrives. Month is zero-based,
                // as Calendar.MONTH expects.
                val year = data?.getIntExtra("year", -1) ?: theDate.get(Calendar.YEAR)
                val month = data?.getIntExtra("month", -1) ?: theDate.get(Calendar.MONTH)
                val day = data?.getIntExtra("day", -1) ?: theDate.get(Calendar.DAY_OF_MONTH)

                theDate.set(Calendar.YEAR, year)
                theDate.set(Calendar.MONTH, month)
                theDate.set(Calendar.DAY_OF_MONTH, day)

                val obj = ResponseObject()
                obj.dataObject = shownData

                // shownData may be null here if no fetch has succeeded yet.
                updateData(obj, theDate)
            }
        }
        else if (requestCode == START_READER_REQUEST_CODE) {
            mAdapter?.notifyDataSetChanged()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Creates the progress dialog only for a freshly started download when none is shown. Later
     * calls only replace its message, and only when a message is given.
     */
    fun publishProgress(progress: String?, downloadJustStarted: Boolean) {

        if (progressDialog == null && downloadJustStarted) {
            // The dialog is indeterminate and cancelable; "Wird heruntergeladen" is the fallback
            // message.
            progressDialog = ProgressDialog.show(context, "", progress ?: "Wird heruntergeladen", true, true, object : DialogInterface.OnCancelListener {
                override fun onCancel(dialog: DialogInterface?) {

                    //Cancel download here
                    val viewModel = ViewModelProviders.of(this@KioskCoverflowRefactored)[ViewModelIssueExtensionPdfDownloader::class.java]
                    viewModel.cancelCurrentDownload()

                    //Remove Observer from ViewModel
                    viewModel.data.removeObservers(this@KioskCoverflowRefactored)

                    if (progressDialog != null) {
                        progressDialog?.dismiss()
                        progressDialog = null
                    }
                }
            })
        } else if (progress != null) {
            progressDialog?.setMessage(progress)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * Bindings to service to enable local API access
     */
    private var binder: ContentServiceInterface? = null
    /**
     * binder is set on connect and cleared on disconnect. Every use goes through ?. so calls made
     * while unbound do nothing.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {binder = null}
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {binder = service as ContentServiceInterface}
    }

    /**
     * Receives progress messages holding a weak reference to the fragment. It forwards them to
     * publishProgress and, on a final message, records a downloaded image.
     */
    class ProgressHandler(parent: KioskCoverflowRefactored) : Handler() {
        var parent: WeakReference<KioskCoverflowRefactored>? = WeakReference(parent)

        override fun handleMessage(msg: Message?) {

            val data = msg?.data
            val p = parent?.get()

            if (data != null && p != null) {

                val progress = data.getString("progress", "")
                val autoload = data.getBoolean("startup_autodownload_enabled", false)

                p.publishProgress(progress, autoload)

                // An empty progress with autoload off is treated as the end. The URL and local
                // path, if both are present, are inserted as an image cache entry.
                if (progress == "" && !autoload) {

                    val url = data.getString("URL")
                    val localpath = data.getString("localpath")

                    if (url != null && localpath != null) {

                        //Add entry to DB
                        val values = ContentValues()
                        values.put(
                            ImageContract.ImageEntry.IMAGE_URL,
                            url)
                        values.put(
                            ImageContract.ImageEntry.IMAGE_LOCAL_PATH,
                            localpath)

                        p.context?.contentResolver?.insert(ImageContract.ImageEntry.CONTENT_URI, values)
                    }
                }
            }

            super.handleMessage(msg)
        }
    }

    companion object {

        /**
         * Tag passed to fetchJson and checked in handleFetchedJson to recognise the kiosk request.
         */
        val DATA_TO_SHOW_LOADER_ID = 124682
        val START_READER_REQUEST_CODE = 20
        val CALENDAR_REQUEST_CODE = 2345

        /**
         * Creates the fragment with the kiosk URL in its arguments, which setArguments copies into
         * urlToData.
         */
        fun newInstance(url: String) : KioskCoverflowRefactored {
            val instance = KioskCoverflowRefactored()

            val bundle = Bundle()
            bundle.putString("URL", url)

            instance.arguments = bundle

            return instance
        }
    }

}

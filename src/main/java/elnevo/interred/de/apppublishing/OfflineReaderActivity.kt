/*
 * Shows a downloaded issue as a horizontally paged list of pages, with a two-part page counter and
 * a toolbar button that opens a page chooser. onCreate takes the issue URL from the intent extras
 * or the saved state, binds ContentService, wires the scroll view to the adapter, starts loading
 * the toolbar icon and requests the issue JSON, which handleFetchedJson turns into the adapter's
 * page list. Once the service connects, checkIfIssueCompleted compares the download counts and may
 * offer to resume an unfinished download. Download-progress LiveData refreshes single pages as
 * they arrive, and the chooser's result scrolls to the picked page.
 */
package elnevo.interred.de.apppublishing

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import elnevo.interred.de.apppublishing.adapter.OfflinePageListAdapter
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.ImageLoader
import elnevo.interred.de.apppublishing.utils.TrackingManager
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract
import elnevo.interred.de.apppublishing.utils.customviews.CustomDiscreteScrollView
import elnevo.interred.de.apppublishing.utils.liveData.AccessorLiveDataIssueDownloadProgress

import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.data.RegionData
import pridano.interred.de.datalibrary.data.ResponseObject

import com.crashlytics.android.Crashlytics
import com.yarolegovich.discretescrollview.DiscreteScrollView

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class OfflineReaderActivity : BaseActivity() {

    private var discreteScrollView: CustomDiscreteScrollView? = null
    private var progressIndicator: RelativeLayout? = null
    private var indicatorOneTextView: TextView? = null
    private var indicatorTwoTextView: TextView? = null
    /**
     * The toolbar icon can finish loading before or after the menu is inflated, so this item and
     * pagesMenuItemIcon are filled in either order, and whichever side comes second applies the
     * icon.
     */
    private var pagesMenuItem: MenuItem? = null
    private var pagesMenuItemIcon: Bitmap? = null
    /**
     * Holds the binder only while the service is connected. It is null before onServiceConnected
     * and after onServiceDisconnected.
     */
    var mBinder: ContentServiceInterface? = null
    private val TAG = OfflineReaderActivity::class.java.simpleName
    /**
     * Pages of the issue, replaced in handleFetchedJson. Its size drives the counter total and
     * decides whether the page chooser may open.
     */
    private var dataToShow = arrayListOf<DataObjectRefactored>()
    /**
     * Key of the issue being read. It stays empty until it is read from the intent or the saved
     * state, and it is matched against the URL in each download-progress emission.
     */
    var urlToData = ""
    private var savedPosition = 0
    /**
     * One adapter instance for the activity's lifetime, so the pages set in handleFetchedJson and
     * the per-item change notifications reach the same list.
     */
    private val recyclerAdapter: OfflinePageListAdapter = OfflinePageListAdapter()

    companion object {
        // Loader id passed to fetchJson and checked in handleFetchedJson, so results fetched under
        // other ids are ignored.
        const val JSON_LOADER = 300
        // Request code that lets onActivityResult tell the page chooser's result apart from other
        // results.
        const val REQUEST_CODE_PAGE_CHOOSER = 2211
    }

    override fun onStart() {
        // Any exception from the crash logger is swallowed so that a logging failure cannot break
        // the lifecycle callback.
        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity Started")
        } catch (e: java.lang.Exception) {
        }
        super.onStart()
    }

    override fun onDestroy() {

        // Unbinds the connection made in onCreate, whether or not the service is connected.
        unbindService(serviceConnection)

        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity destroyed")
        } catch (e: java.lang.Exception) {
        }

        super.onDestroy()
    }

    private val serviceConnection = object : ServiceConnection {

        // Binders that do not implement ContentServiceInterface are ignored, so mBinder stays null
        // and the completeness check does not run.
        override fun onServiceConnected(className: ComponentName, iService: IBinder) {
            if (iService is ContentServiceInterface) {
                mBinder = iService

                checkIfIssueCompleted()
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mBinder = null
        }
    }

    private var imageDownloadObserver: Observer<Pair<String, HashMap<String, Int>?>>? = null

    /**
     * Registers at most one observer, bound to this activity's lifecycle. Emissions for other
     * issues are skipped. The "alreadyDownloaded" count is used as a 1-based position: a count of
     * 5 refreshes adapter item 4.
     */
    private fun observeImageDownloads() {
        if (imageDownloadObserver == null) {
            imageDownloadObserver = Observer { pair ->
                if (urlToData == pair?.first) {
                    val updateHashMap = pair?.second
                    if (updateHashMap != null) {
                        val downloadedItems = updateHashMap["alreadyDownloaded"]
                        if (downloadedItems != null) {
                            recyclerAdapter.notifyItemChanged(downloadedItems - 1)
                        }
                    }
                }
            }
            AccessorLiveDataIssueDownloadProgress.data.observe(this, imageDownloadObserver!!)
        }
    }

    /**
     * Runs on the main dispatcher so the dialogs can be shown after the suspending status lookup.
     * The dialog appears only when both counts are present, fewer items are done than expected,
     * and no download is running for this URL. For example, 12 of 20 while idle shows a dialog,
     * and 20 of 20 shows nothing.
     */
    private fun checkIfIssueCompleted() {

        GlobalScope.launch(Dispatchers.Main) {

            val currentDownloadStatus = AccessorLiveDataIssueDownloadProgress.checkDownloadStatusSuspending(urlToData, null, applicationContext)

            // The activity may have closed while the lookup was suspended. Showing a dialog on a
            // finishing window would fail.
            if (isFinishing || isDestroyed) return@launch

            val downloadStatus = currentDownloadStatus?.second

            val alreadyDownloadedItems: Int? = downloadStatus?.get("alreadyDownloaded")
            val toBeDownloadedItems: Int? = downloadStatus?.get("toBeDownloaded")

            if (alreadyDownloadedItems != null &&
                    toBeDownloadedItems != null &&
                    alreadyDownloadedItems < toBeDownloadedItems &&
                    !AccessorLiveDataIssueDownloadProgress.isDownloading(urlToData)
            ) {

                // When online, the user may resume through RetryDownloadListener or cancel. When
                // offline, only an informational dialog is shown.
                if (AppUtils.isNetworkOnline(this@OfflineReaderActivity)) {

                    AlertDialog.Builder(this@OfflineReaderActivity)
                            .setTitle("Download nicht vollständig")
                            .setMessage("Der Download dieser Ausgabe ist nicht vollständig. Soll der Download fortgesetzt werden?")
                            .setPositiveButton("OK", RetryDownloadListener(this@OfflineReaderActivity))
                            .setNegativeButton("Abbrechen", CancelDownloadListener)
                            .show()
                } else {
                    AlertDialog.Builder(this@OfflineReaderActivity)
                            .setTitle("Download nicht vollständig")
                            .setMessage("Der Download kann nicht fortgesetzt werden, da keine Internetverbindung besteht.")
                            .setPositiveButton("OK", NoNetworkDialogListener)
                            .show()
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Phones are locked to portrait. Tablets keep the default orientation.
        if (!isTablet) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        val intent = intent

        intent?.extras?.let {
            urlToData = it.getString("offline_url", "")
            savedPosition = it.getInt("layout_position", 0)
        }

        // Intent extras take priority. The saved bundle is read only when the extras gave no URL.
        if (urlToData == "" && savedInstanceState != null) {
            // Get data from saved Bundle
            urlToData = savedInstanceState.getString("offline_url", "")
        }

        Log.d("JOJO", "URL TO DATA: $urlToData")

        // BIND_AUTO_CREATE creates the service if it is not running. onDestroy releases this
        // binding.
        bindService(Intent(this, ContentService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)

        setContentView(R.layout.offline_reader_activity)
        progressIndicator = findViewById(R.id.progressbar)
        discreteScrollView = findViewById(R.id.paged_recycler_discrete)
        discreteScrollView?.adapter = recyclerAdapter
        discreteScrollView?.setOverScrollEnabled(false)
        // Turns the 0-based adapter position into the 1-based page number shown, so position 0 of
        // 8 pages shows "01" and "08".
        discreteScrollView?.addOnItemChangedListener(object : DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder> {
            override fun onCurrentItemChanged(holder: RecyclerView.ViewHolder?, adapterPosition: Int) {
                updateIndicatorText(adapterPosition + 1, dataToShow.size)
            }
        })
        indicatorOneTextView = findViewById(R.id.page_indicator_one)
        indicatorTwoTextView = findViewById(R.id.page_indicator_two)

        val regionData = UserConfigurationManager.getPropertySerializable(
                this@OfflineReaderActivity,
                "user_selected_region"
        )

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        // A new instance always starts with an empty list, so this branch runs on every creation.
        // The counter first shows "0" and "0" until pages arrive.
        if (dataToShow.size == 0) {
            updateIndicatorText(0, 0)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)

            loadIconIntoTabbar("icon_pages")

            // The response is expected in handleFetchedJson under JSON_LOADER.
            fetchJson(urlToData, JSON_LOADER, 2, 1, false)
        }

        observeImageDownloads()
    }

    /**
     * Pages are the children of the first child of the response's data object. The list is
     * replaced only when the new count is nonzero and differs from the current one, so a repeat
     * delivery with the same count does not reset the adapter. On replacement, the counter moves
     * to page 1 of N and the loading indicator is hidden.
     */
    override fun handleFetchedJson(urlRequested: String?, loaderIDForURL: Int, responseTypeCorrect: Int, result: Any?) {

        if (loaderIDForURL == JSON_LOADER && result is ResponseObject) {

            if (result.dataObject != null
                    && result.dataObject.children != null
                    && result.dataObject.children?.size ?: 0 > 0
            ) {

                val children = result.dataObject.children?.get(0)?.children ?: arrayListOf<DataObjectRefactored>()

                if (children.size != dataToShow.size && children.size > 0) {
                    updateIndicatorText(1, children.size)

                    dataToShow.clear()
                    dataToShow.addAll(children)

                    val regionData = UserConfigurationManager.getPropertySerializable(
                            this@OfflineReaderActivity,
                            "user_selected_region"
                    )

                    progressIndicator?.visibility = View.GONE

                    recyclerAdapter.setData(dataToShow)

                }
            }
        }
    }

    /**
     * Pads values from 1 to 9 to two digits. Other values, including 0, negative numbers and 10 or
     * more, are shown as they are: 3 becomes "03", 0 becomes "0" and 12 becomes "12".
     */
    fun updateIndicatorText(newIndicatorNumber: Int, newIndicatorTotalNumber: Int) {
        val indicatorNumberString = if (1 > newIndicatorNumber || 9 < newIndicatorNumber)
            "" + newIndicatorNumber else "0" + newIndicatorNumber
        val indicatorTotalNumberString = if (1 > newIndicatorTotalNumber || 9 < newIndicatorTotalNumber)
            "" + newIndicatorTotalNumber else "0" + newIndicatorTotalNumber

        indicatorOneTextView?.text = indicatorNumberString
        indicatorTwoTextView?.text = indicatorTotalNumberString
    }

    /**
     * Both handled items are tracked before acting. The superclass result is returned in every
     * case, including after finish().
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        if (item != null && item?.itemId == android.R.id.home) {
            TrackingManager.getInstance().trackEventNew(this@OfflineReaderActivity, "navbar", "click_left_item", "navbar_back", 0)
            finish()
        } else if (item != null && item?.itemId == R.id.offline_gallery_reader_activity_pages_menu_item) {

            TrackingManager.getInstance().trackEventNew(this@OfflineReaderActivity, "navbar", "click_right_item", "epaper_table_of_contents", 0)

            var regionData = UserConfigurationManager.getPropertySerializable(
                    this@OfflineReaderActivity,
                    "user_selected_region"
            ) as? RegionData

            // Falls back to the first stored region when the user has not selected one.
            if (regionData == null) {
                val propertySerializableAllRegions = UserConfigurationManager.getPropertySerializable(
                        this@OfflineReaderActivity,
                        "all_regions"
                ) as ArrayList<*>


                if (propertySerializableAllRegions.size > 0 && propertySerializableAllRegions[0] is RegionData) {
                    regionData = propertySerializableAllRegions[0] as RegionData
                }
            }

            // Opens the chooser only when pages are loaded and the region has a non-empty base
            // URL. If either is missing, the tap does nothing beyond tracking.
            if(dataToShow.size > 0 && regionData?.currSchemeAndHost ?: "" != "") {
                val intent = Intent(this@OfflineReaderActivity, OfflineGalleryPageChooserActivity::class.java)

                var intentExtras = android.os.Bundle()
                intentExtras.putString("base_url", regionData?.currSchemeAndHost ?: "")
                intentExtras.putString("URL", urlToData)
                intent.putExtras(intentExtras)

                startActivityForResult(intent, REQUEST_CODE_PAGE_CHOOSER)

                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {

        // Only the URL is kept. onCreate reads it back only if the intent extras supplied none.
        outState.putString("offline_url", urlToData)

        // Call super last
        super.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.offline_reader_activity_menu, menu)

        val pagesMenuItem_ = menu.findItem(R.id.offline_gallery_reader_activity_pages_menu_item)

        pagesMenuItem_?.let {
            pagesMenuItem = it

            // Applies a bitmap that finished loading before the menu existed. The null-icon check
            // keeps an icon that is already set from being replaced.
            if (pagesMenuItemIcon != null && pagesMenuItem?.icon == null) {
                pagesMenuItem?.icon = BitmapDrawable(this.resources, pagesMenuItemIcon)
                pagesMenuItem?.isVisible = true
            }
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == REQUEST_CODE_PAGE_CHOOSER && resultCode == Activity.RESULT_OK) {
            val extras = data?.extras

            extras?.let { extrasProvided ->
                val recyclerPagePosition = extrasProvided.getInt("recycler_position", -1)

                // Scrolls only for positions from 0 to itemCount - 1, re-enabling scrolling on the
                // view first.
                if (recyclerPagePosition > -1 && recyclerAdapter.itemCount > recyclerPagePosition) {
                    discreteScrollView?.setEnabled(true)
                    discreteScrollView?.enableScrolling()
                    discreteScrollView?.scrollToPosition(recyclerPagePosition)
                }

                updateIndicatorText(recyclerPagePosition + 1, recyclerAdapter.itemCount)
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * If the menu is already inflated, the icon is applied at once. Otherwise it is stored for
     * onCreateOptionsMenu to apply.
     */
    private fun addIconToTabbar(logo: Bitmap) {

        if (pagesMenuItem != null) {
            pagesMenuItem?.icon = BitmapDrawable(this.resources, logo)
            pagesMenuItem?.isVisible = true
        } else {
            pagesMenuItemIcon = logo
        }
    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

    /**
     * Looks up the media row whose name equals iconName and uses the path from its first row. A
     * non-empty path starts a bitmap load whose completion is reported to LocalLoadBitmapHandler.
     * The cursor is closed whether or not a row was found.
     */
    private fun loadIconIntoTabbar(iconName: String) {
        val projection = arrayOf("path")
        val selection = "name = ?"
        val selectionArgs = arrayOf(iconName)

        val contentResolver = contentResolver
        var cursor: Cursor? = null

        if (contentResolver != null) {
            cursor = contentResolver.query(
                    ConfigContract.MediaEntry.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null
            )
        }

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()

            val mediaPath = cursor.getString(cursor.getColumnIndex("path"))
            if (mediaPath != null && mediaPath != "") {
                ImageLoader.loadBitmapFromLocalPath(mediaPath, mediaPath, 0, LocalLoadBitmapHandler(this))
            }
        }
        cursor?.close()
    }

    /**
     * Holds the activity weakly so that pending messages do not keep a destroyed activity in
     * memory. Messages that arrive after the activity is collected are dropped.
     */
    private class LocalLoadBitmapHandler(parentActivity: OfflineReaderActivity) : Handler() {
        private val parent: WeakReference<OfflineReaderActivity> =
                WeakReference(parentActivity)

        override fun handleMessage(msg: Message?) {
            parent.get()?.let { parent ->

                val uiMessageType = msg?.what

                // Message code 300 takes no action. For codes 200 and 400, the handler reads the
                // URL from the message data and adds the cached bitmap to the toolbar if one
                // exists. All other codes are ignored.
                if (uiMessageType != null && uiMessageType == 300) {

                } else if (uiMessageType != null && uiMessageType == 200
                        || uiMessageType != null && uiMessageType == 400) {
                    val mediaURL = msg?.data?.getString("URL")

                    val logoBitmap = ImageLoader.getCachedBitmap(mediaURL)

                    if (logoBitmap != null) {
                        parent.addIconToTabbar(logoBitmap)
                    }

                    return
                }
            }
        }
    }
}

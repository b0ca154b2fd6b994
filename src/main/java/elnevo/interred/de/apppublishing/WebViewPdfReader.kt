/*
 * Shows an e-paper page in a WebView and uses the toolbar menu to show and drive the offline
 * download of that issue. The WebView sends token and client headers on every load it starts,
 * answers HTTP auth challenges with stored or resource credentials, and opens every other link in
 * ArticleViewModeActivity. The menu shows one of four states for the issue keyed by offlineUrl:
 * downloadable, downloaded, unfinished, or a progress bar. Downloads start or resume by binding
 * ContentService, and progress arrives through AccessorLiveDataIssueDownloadProgress. Every menu
 * update depends on the menu field, which is only set in onCreateOptionsMenu, so observers that
 * fire before then change nothing.
 */
package elnevo.interred.de.apppublishing

import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.ImageLoader
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.TrackingManager
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import elnevo.interred.de.apppublishing.utils.ViewIdGenerator
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract
import elnevo.interred.de.apppublishing.utils.liveData.AccessorLiveDataIssueDownloadProgress
import elnevo.interred.de.apppublishing.utils.viewModel.ViewModelCheckForDownloadedContent

import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.data.RegionData
import pridano.interred.de.datalibrary.data.ResponseObject
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard
import pridano.interred.de.datalibrary.database.standard.entity.EntityOfflineCache

import com.crashlytics.android.Crashlytics

import java.lang.ref.WeakReference
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

import kotlin.Pair

/**
 * Activity to display an e-paper in a web view with htaccess support
 */

open class WebViewPdfReader : BaseActivity() {
    /**
     * Tag for the Crashlytics lifecycle log lines in onStart and onDestroy.
     */
    private val TAG = WebViewPdfReader::class.java.simpleName
    /**
     * Key under which UserConfigurationManager holds the serialized RegionData. It is read for the
     * token header and again when building download data.
     */
    private val PREF_REGION = "user_selected_region"
    /**
     * Page shown in the WebView. Navigations to exactly this string stay here, and it is also
     * written into the offline cache entry.
     */
    var url: String = ""
    /**
     * Key for this issue in the download progress LiveData, the downloaded-content check and
     * resumeDownload. When it is empty, onCreateOptionsMenu skips all download state logic.
     */
    var offlineUrl: String = ""
    /**
     * The value "preview" suppresses the download menu and all download state handling.
     */
    var ePaperType: String = ""
    /**
     * Null until onCreateOptionsMenu runs. Every icon and observer update goes through it and does
     * nothing while it is null.
     */
    var menu: Menu? = null

    override fun onStart() {
        try {
            // Wrapped in try so a logging failure cannot stop the activity from starting.
            Crashlytics.log(Log.DEBUG, TAG, "Activity Started");
        } catch (e: Exception) {

        }
        super.onStart()
    }

    var shouldShowDownloadButton: Boolean = false
    var webView: WebView? = null
    /**
     * Sent with the initial load and with each reload of the same URL in shouldOverrideUrlLoading,
     * so the page keeps its headers after the WebView redirects through this client.
     */
    var extraHeaders :HashMap<String,String> = HashMap()
    var swipeRefreshWebView: SwipeRefreshLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without extras, url stays empty and the WebView is asked to load an empty string.
        val b : Bundle? = intent.extras
        if(b != null){
            url = b.getString("URL","")
            if(!url.startsWith("http")){
                val rData = DatabaseStandard.getInstance(applicationContext)?.daoUrlTable()?.getUrlWithKey("currSchemeAndHost")?.value
                if (rData != null) {
                    url = NetworkUtils.buildNetworkUri(rData, url).toString()
                }
            }

            offlineUrl = b.getString("offline_url","")
            ePaperType = b.getString("type","")
            // Portrait is locked only on non-tablet devices. Tablets keep free rotation even when
            // the flag is set.
            val lockOrientationS = b.getBoolean("lock_orientation",false)
            if(lockOrientationS && !isTablet){
                this@WebViewPdfReader.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            }
        }
        // Must come before the findViewById calls, which return null without the layout.
        setContentView(R.layout.pdf_reader_web_view_fragment)
        webView = this.findViewById(R.id.reader_web_view)
        swipeRefreshWebView = this.findViewById(R.id.swipe_refresh_web_view)
        webView?.settings?.javaScriptEnabled = true
        // The region may be absent. Its scheme and host form part of the hashed token header.
        val rData = UserConfigurationManager.getPropertySerializable(this, PREF_REGION) as? RegionData
        extraHeaders = hashMapOf()
        // The header value is the SHA-512 of the network token concatenated with the region's
        // scheme and host.
        extraHeaders.put("X-TOKEN", AppUtils.sha512(NetworkUtils.getTheToken() + rData?.currSchemeAndHost))
        extraHeaders.put("HTTP-X-CLIENT", "wrapper-app")
        extraHeaders.put("x-client", "wrapper-app")
        webView?.webViewClient = object: WebViewClient() {
            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                // Credentials default to the string resources and are replaced by the htaccess
                // table row whose base URL matches this host.
                val db = DatabaseStandard.getInstance(this@WebViewPdfReader)
                var username = getString(R.string.htaccess_username)
                var password = getString(R.string.htaccess_password)

                var baseUrl = host
                if (!baseUrl.startsWith("http")) {
                    baseUrl = "https://$host"
                }
                val htAccessResult = db?.daoHtAccessTable()?.getHtAccessByBaseUrl(baseUrl)
                if (htAccessResult != null) {
                    username = htAccessResult.username
                    password = htAccessResult.password
                }

                // Always proceeds, so the user is never asked for credentials.
                handler.proceed(username, password)
            }

            override  fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning true for both branches means the WebView never navigates on its own.
                // Foreign links leave the activity, and the own URL is reloaded so extraHeaders
                // are attached.
                if(request.url.toString() != url){
                    // every url other than the loaded one is opened in the article view
                    val webviewIntent = Intent(this@WebViewPdfReader, ArticleViewModeActivity::class.java)
                    val requestUrl = request.url.toString()
                    val b = Bundle()
                    b.putString("URL", requestUrl)
                    webviewIntent.putExtras(b)
                    startActivity(webviewIntent)
                }else {
                    view?.loadUrl(request.url.toString(),extraHeaders);
                }

                return true
            }

            // String variant of the same rule, used by WebView versions that do not call the
            // WebResourceRequest overload.
            override  fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if(url != this@WebViewPdfReader.url){
                    // every url other than the loaded one is opened in the article view
                    val webviewIntent = Intent(this@WebViewPdfReader, ArticleViewModeActivity::class.java)
                    val requestUrl = url
                    val b = Bundle()
                    b.putString("URL", requestUrl)
                    webviewIntent.putExtras(b)
                    startActivity(webviewIntent)
                }else {
                    view?.loadUrl(url,extraHeaders);
                }
                return true
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // The swipe layout's spinner serves only as a loading indicator.
                swipeRefreshWebView?.setRefreshing(true)
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                swipeRefreshWebView?.setRefreshing(false)
                // After the first finished page the swipe gesture is turned off, so pulling down
                // cannot trigger a refresh.
                swipeRefreshWebView?.setEnabled(false)
                super.onPageFinished(view, url)
            }
        }

        webView?.webChromeClient = WebChromeClient()
        webView?.loadUrl(url, extraHeaders)

        val actionBar = findViewById<Toolbar>(R.id.toolbar)
        // The toolbar must be set as the support action bar before supportActionBar and the
        // options menu callbacks use it.
        setSupportActionBar(actionBar)
        webView?.settings?.domStorageEnabled = true
        webView?.settings?.useWideViewPort = true
        webView?.settings?.setSupportZoom(true)
        webView?.settings?.loadWithOverviewMode = true
        webView?.settings?.builtInZoomControls = true
        webView?.settings?.displayZoomControls = false
        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        super.onCreate(savedInstanceState)
    }

    /**
     * Also reached from the custom action views set in addIconToTabbar, which forward their clicks
     * here with the matching item.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem?): Boolean {
        when (menuItem?.itemId) {
            android.R.id.home -> {
                TrackingManager.getInstance().trackEventNew(this@WebViewPdfReader, "navbar", "click_left_item", "navbar_back", 0)
                finish()
            }
            // Hides the tapped icon and shows the progress bar. It then registers the progress
            // observer before starting the download, so early progress updates are not missed.
            R.id.webview_fragment_downloadable -> {
                TrackingManager.getInstance().trackEventNew(this@WebViewPdfReader, "navbar", "click_right_item", "issue_download", 0)
                menuItem?.isVisible = false
                setupIssueDownloadProgressBar(menu)
                trackIssueDownload()
                downloadIssue()
            }
            // Only tracked. Tapping the downloaded icon triggers nothing else.
            R.id.webview_fragment_downloaded -> {
                TrackingManager.getInstance().trackEventNew(this@WebViewPdfReader, "navbar", "click_right_item", "issue_downloaded", 0)
            }
            // Same progress bar setup as a new download, but it resumes the existing entry for
            // offlineUrl through the service.
            R.id.webview_fragment_unfinished_download -> {
                menuItem?.isVisible = false
                setupIssueDownloadProgressBar(menu)
                resumeIssueDownload()
                trackIssueDownload()
            }
        }
        // Home and download actions are handled above. The superclass result is returned for every
        // item.
        return super.onOptionsItemSelected(menuItem)
    }

    override fun onBackPressed() {
        // Ends the activity explicitly before the default back handling runs.
        finish()
        super.onBackPressed()
    }

    /**
     * Turns the progress menu item into a custom action view. A click on it is only tracked and
     * does not cancel or change the download.
     */
    private fun setupIssueDownloadProgressBar(menu: Menu?) {
        val progressBar = menu?.findItem(R.id.webview_fragment_download_progress_menu_item)
        if (progressBar != null) {
            progressBar.setActionView(R.layout.action_view_download_progress)
            progressBar.setVisible(true)
            progressBar.actionView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    TrackingManager.getInstance().trackEventNew(this@WebViewPdfReader, "navbar", "click_right_item", "issue_download", 0)
                }
            })
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Preview pages get no download menu items, but the empty menu is still stored so later
        // lookups return null instead of failing.
        if(ePaperType != "preview"){
            menuInflater.inflate(R.menu.webviewfragment_download_state, menu)
        }
        this@WebViewPdfReader.menu = menu

        if(offlineUrl.isNotEmpty() && ePaperType != "preview"){
            // A running download is detected either from the "download_running" extra or from live
            // progress for offlineUrl. In that case every item is hidden and only the progress bar
            // is shown.
            val moveToNotificationTray = intent.getBooleanExtra("download_running",false)
            if (moveToNotificationTray || AccessorLiveDataIssueDownloadProgress.isDownloading(offlineUrl)) {
                val downloadProgressBar = menu.findItem(R.id.webview_fragment_download_progress_menu_item)
                // The null check on actionView prevents setting up the progress view twice when
                // the menu is recreated while it already shows progress.
                if (downloadProgressBar != null && downloadProgressBar.actionView == null) {
                    for (i in 0..(menu.size() - 1)) {
                        menu.getItem(i).setVisible(false)
                    }

                    setupIssueDownloadProgressBar(menu)

                }
            } else {
                // With no running download, the view model decides which single state icon to
                // show.
                this@WebViewPdfReader.checkForDownloadedContent()
            }
            // Registered in both branches, so a download that starts or ends later still updates
            // the menu.
            trackIssueDownload()
            loadBadgesForToolbar()
        }


        return true
    }

    override fun onDestroy() {
        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity destroyed");
        } catch (e: Exception) {}
        super.onDestroy()
    }

    /**
     * Gets all the download status icons and set them up as the menu items in the toolbar
     */
    private fun loadBadgesForToolbar() {
        // Fetches the media rows for the two badge icons, so each result row carries an icon's
        // local file path and its name.
        val cursor = contentResolver?.query(ConfigContract.MediaEntry.CONTENT_URI, arrayOf("_id", "name", "type", "path"), "type = ? AND name IN (?,?)", arrayOf("icon", "icon_download", "icon_check"), null)
        if (cursor != null && cursor.moveToFirst()) {
            var baseUrl: String? = null

            val urlsCursor = contentResolver?.query(ConfigContract.UrlEntry.CONTENT_URI, arrayOf("VALUE"), "KEY IN (?, ?)", arrayOf("base", "media"), null)
            if (urlsCursor != null && urlsCursor.moveToFirst()) {
                val baseUrlBuilder = StringBuilder()

                do {
                    val value = urlsCursor.getString(urlsCursor.getColumnIndex("VALUE"))
                    if (value.startsWith("http")) {
                        baseUrlBuilder.insert(0, value)
                    } else {
                        baseUrlBuilder.append(value)
                    }
                } while (urlsCursor.moveToNext())
                baseUrl = baseUrlBuilder.toString()

            }
            urlsCursor?.close()

            // The joined URL is only checked for null. Icons are processed only when at least one
            // URL part exists.
            if (baseUrl != null) {
                do {
                    val type = cursor.getInt(cursor.getColumnIndex("_id"))
                    val typeName = cursor.getString(cursor.getColumnIndex("type"))
                    val columnName = cursor.getString(cursor.getColumnIndex("name"))
                    val iconPath = cursor.getString(cursor.getColumnIndex("path"))

                    // A bitmap already in memory is attached at once. Otherwise it is loaded from
                    // disk and delivered later to LocalLoadBitmapHandler.
                    if (iconPath != null) {
                        val cachedImage = ImageLoader.getCachedBitmap(iconPath)
                        if (cachedImage == null){
                            ImageLoader.loadBitmapFromLocalPath(iconPath, columnName, 0, LocalLoadBitmapHandler(this))
                        }else{
                            addIconToTabbar(columnName, cachedImage)
                        }
                    }
                } while (cursor.moveToNext())
            }
        }
        // Closed on every path, including when the query returned no rows.
        cursor?.close()
    }

    private fun addIconToTabbar(name: String, bitmapImage: Bitmap) {
        // Only the two badge names map to menu items. Any other name returns null and the bitmap
        // is ignored.
        val id: Int? = when (name) {
            "icon_download" -> {  //download badge
                R.id.webview_fragment_downloadable
            }
            "icon_check" -> { //already downloaded badge
                R.id.webview_fragment_downloaded
            }
            else -> {
                null
            }
        }
        if (id != null) {

            // Inflated without a parent because the menu item, not a view group, hosts the action
            // view.
            val actionView = this.layoutInflater.inflate(R.layout.action_view_download_state, null, false)
            val iconImageView = actionView.findViewById<ImageView>(R.id.action_view_download_state_image_view)
            iconImageView?.setImageBitmap(bitmapImage)
            menu?.findItem(id)?.setActionView(actionView)

            // A custom action view does not trigger the item's own selection, so clicks are
            // forwarded to onOptionsItemSelected by hand.
            actionView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    onOptionsItemSelected(menu?.findItem(id))
                }
            })
        }
    }

    /**
     * Loads a badge from remote
     */
    private fun downloadBadgeImage(data: ResponseObject?) {
        val imageUrl = data?.dataObject?.children?.first()?.content?.url
        if (imageUrl != null) {
            val type = data?.dataObject?.children?.first()!!.type

            var imageUrlWithSuffix = imageUrl

            if (!imageUrl.endsWith(".png")) {
                imageUrlWithSuffix = imageUrl + ".png"
            }

            ImageLoader.loadBitmapFromRemote(imageUrlWithSuffix, getString(R.string.server_preferred_request_method), this.filesDir?.absolutePath, type, RemoteLoadBitmapHandler(this@WebViewPdfReader))
        }
    }

    /**
     * Builds the parameter map for ContentService.fetchIssueFromRemote. Nothing happens unless
     * both the stored RegionData and a DataObjectRefactored in the "data" extra are present.
     */
    private fun downloadIssue() {
        val downloadData = HashMap<String, String?>()

        // basic and dynamic configuration important for create the  ContentService instance
        val rData = UserConfigurationManager.getPropertySerializable(applicationContext, PREF_REGION) as? RegionData

        if (rData != null) {
            val regionKey = rData.regionKey
            downloadData.put("region_names", regionKey)
            if (!downloadData.containsKey("title")) {
                downloadData.put("title", rData.regionSubLabel)
            }

            if (!downloadData.containsKey("subTitle")) {
                downloadData.put("subTitle", rData.regionLabel)
            }

            // The map carries the base host, the issue key and the page URL. The page URL may be
            // replaced below by the article's own URL.
            downloadData.put("base_url", rData.currSchemeAndHost)
            downloadData.put("offline_url", offlineUrl)
            downloadData.put("URL", url)

            val i = intent
            if (i != null) {
                val b = i.extras
                if (b != null) {
                    val dataO = b.getSerializable("data")
                    if (dataO != null) {
                        if (dataO is DataObjectRefactored) {

                            val data = dataO
                            val articleUrl = data.meta?.url
                            if (articleUrl != null && articleUrl != ""){
                                // A relative article URL is resolved against the region's scheme
                                // and host, just as the page URL is in onCreate.
                                if(!articleUrl.startsWith("http")){
                                    downloadData.put("URL", NetworkUtils.buildNetworkUri(rData.currSchemeAndHost, articleUrl).toString())
                                } else {
                                    downloadData.put("URL", articleUrl)
                                }
                            }

                            // The publication date must have the form yyyy-MM-dd. If it parses, it
                            // is stored as epoch milliseconds of local midnight. If parsing fails,
                            // the error is logged and bundle_date is left out.
                            val publicationDateString = data.meta?.publication_date
                            val dateFormat = "yyyy-MM-dd"
                            val locale = Locale.GERMAN
                            val inputDateFormat = SimpleDateFormat(dateFormat, locale)
                            var publicationDate : Date? = null

                            try {
                                if (publicationDateString != null) {
                                    publicationDate = inputDateFormat.parse(publicationDateString)
                                }
                            } catch (e: ParseException) {
                                Log.e("WebViewPdfReader",e.localizedMessage)
                            }

                            if(publicationDate != null){
                                downloadData.put("bundle_date", publicationDate.time.toString())
                            }

                            val children = data.children
                            if (children != null) {
                                var imageUrl = ""

                                // the last child of media type 11 provides the image url
                                for (child in children) {
                                    if (child.type != 11) {
                                        continue
                                    }
                                    val imageUrlC = child.content?.url
                                    if (imageUrlC != null) {
                                        imageUrl = imageUrlC
                                    }
                                }

                                if(imageUrl != ""){
                                    if(!imageUrl.startsWith("http")){
                                        imageUrl = NetworkUtils.buildNetworkUri(rData.currSchemeAndHost, imageUrl).toString()
                                    }
                                    downloadData.put("image_url",imageUrl)
                                }
                            }

                            // Captured in a val so the service callback, which runs later, reads a
                            // fixed value.
                            val dateFromString = publicationDate
                            val serviceConnection = object : ServiceConnection {
                                // Runs once the service is bound. It writes the cache row first,
                                // then starts the fetch, then unbinds, so the row exists even if
                                // the download never completes.
                                override fun onServiceConnected(name: ComponentName, service: IBinder) {
                                    val currentTimestamp = Date().time

                                    // The content objects of types 11, 6 and 5 supply the image
                                    // URL and the two text fields of the cache entry. Any missing
                                    // one is stored as null.
                                    val imageUrl = AppUtils.findContentObjectByType(data, 11)?.url
                                    val webPageTitle = AppUtils.findContentObjectByType(data, 6)?.text
                                    val webPageSubTitle = AppUtils.findContentObjectByType(data, 5)?.text
                                    val regionData = UserConfigurationManager.getPropertySerializable(applicationContext, PREF_REGION) as? RegionData

                                    //Store current catched object no matter if it has been catched completely or not
                                    val entityOfflineCache = EntityOfflineCache(null,url,offlineUrl,imageUrl,webPageTitle,webPageSubTitle,dateFromString,regionData?.regionKey, null,Date(currentTimestamp))

                                    val db = DatabaseStandard.getInstance(applicationContext)
                                    if(db != null)
                                        db.daoOfflineCacheTable()?.insertEntitiesOfflineCache(entityOfflineCache)

                                    // The binder must implement ContentServiceInterface, otherwise
                                    // this cast throws.
                                    val contentService = service as ContentServiceInterface
                                    contentService.fetchIssueFromRemote(downloadData)
                                    // Unbinding right after the call, since the connection is used
                                    // only for this one request.
                                    unbindService(this)
                                }

                                override fun onServiceDisconnected(name: ComponentName) {

                                }

                            }
                            val intent = Intent(this@WebViewPdfReader, ContentService::class.java)
                            // BIND_AUTO_CREATE creates the service if it is not running.
                            // downloadData is read only when the callback fires.
                            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)

                        }
                    }
                }
            }
        }
    }

    private fun resumeIssueDownload() {
        // Same bind, call, unbind pattern as downloadIssue, but it only resumes the entry for
        // offlineUrl and writes no new cache row.
        val serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                val contentService = service as ContentServiceInterface
                contentService.resumeDownload(offlineUrl)

                // Re-registers the progress observer after resuming.
                trackIssueDownload()

                unbindService(this)
            }

            override fun onServiceDisconnected(name: ComponentName) {

            }

        }
        val intent = Intent(this@WebViewPdfReader, ContentService::class.java)
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)

    }

    private fun trackIssueDownload() {
        // Shared progress stream whose values pair an issue key with a progress map, or with null
        // when no progress data is present.
        val dataLiveData = AccessorLiveDataIssueDownloadProgress.data
        // Clears this activity's earlier observers first, so repeated calls from the menu setup,
        // clicks and resume leave only one active observer.
        dataLiveData.removeObservers(this)
        dataLiveData.observe(this, Observer{ downloadDataPair ->
            if (AccessorLiveDataIssueDownloadProgress.isDownloading(offlineUrl)) {
                // Updates for other issues are ignored, as are all updates while offlineUrl is not
                // downloading.
                val requestedUrl = downloadDataPair.first
                val downloadData = downloadDataPair.second
                if (requestedUrl == offlineUrl) {
                    if (downloadData != null) {
                        val alreadyDownloaded = downloadData.get("alreadyDownloaded")
                        val toBeDownloaded = downloadData.get("toBeDownloaded")
                        if (alreadyDownloaded != null && toBeDownloaded != null) {
                            val menu = this@WebViewPdfReader.menu
                            if (menu != null) {
                                //CHANGE STATE FROM DOWNLOAD PROGRESS BAR TO DOWNLOADED ICON
                                val downloadProgressBar = menu.findItem(R.id.webview_fragment_download_progress_menu_item)
                                if (downloadProgressBar != null) {
                                    // Equal counts mean completion, for example 12 of 12, so the
                                    // progress bar is removed and the downloaded icon shown.
                                    // Otherwise, if the bar is hidden because another state icon
                                    // is showing, everything else is hidden and the bar shown
                                    // again.
                                    if (alreadyDownloaded == toBeDownloaded) {
                                        downloadProgressBar.setActionView(null)
                                        downloadProgressBar.setVisible(false)

                                        val downloadedState = menu.findItem(R.id.webview_fragment_downloaded)
                                        downloadedState?.setVisible(true)
                                    } else if (!downloadProgressBar.isVisible) {
                                        //hide download failed state
                                        for (i in 0..(menu?.size()!! - 1)) {
                                            menu?.getItem(i)?.setVisible(false)
                                        }

                                        downloadProgressBar.setVisible(true)
                                    }
                                }
                            }
                        }
                    } else {
                        // no progress data: only the unfinished download item stays visible
                        val menu = this@WebViewPdfReader.menu
                        // Without progress data, the unfinished download item is the only one left
                        // visible, and the user can resume from it.
                        if (menu != null) {
                            for (i in 0..(menu?.size()!! - 1)) {
                                val item = menu?.getItem(i)
                                if(item?.itemId != R.id.webview_fragment_unfinished_download){
                                    item?.setVisible(false)
                                }else{
                                    item?.setVisible(true)
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    private fun checkForDownloadedContent() {
        // A fresh ID per call tags this request, because the view model and its LiveData outlive
        // single calls.
        val requestCode = ViewIdGenerator.generateViewId()
        val viewModel: ViewModelCheckForDownloadedContent = ViewModelProviders.of(this).get(ViewModelCheckForDownloadedContent::class.java)
        viewModel.data?.removeObservers(this)
        // A null pair passes the filter and means no download record, so the downloadable icon is
        // shown. A pair with another request code is ignored.
        viewModel.data?.observe(this, Observer{ pair: Pair<Int, Boolean>? ->
            if (pair != null && requestCode != pair!!.first)
                return@Observer

            // While the issue is downloading, the progress observer owns the menu, so this result
            // is dropped.
            if (AccessorLiveDataIssueDownloadProgress.isDownloading(offlineUrl))
                return@Observer

            var downloadStatus = false
            var alreadyShowingIcon = false

            if (pair != null) {
                downloadStatus = pair!!.second
            }


            val menu = this@WebViewPdfReader.menu
            if (menu != null) {
                // Only one icon is set. If any item is already visible, for example a progress bar
                // set up meanwhile, the menu is left alone.
                for (i in 0..(menu!!.size() - 1)) {
                    val menuItem = menu.getItem(i)
                    if (menuItem.isVisible) {
                        alreadyShowingIcon = true
                        break
                    }
                }


                if (!alreadyShowingIcon) {
                    // The pair decides the icon. Null shows downloadable, (id, true) shows
                    // downloaded and (id, false) shows unfinished.
                    val id: Int = if (pair == null) {
                        R.id.webview_fragment_downloadable
                    } else {
                        if (downloadStatus) {
                            //CHANGE STATE FROM DOWNLOADABLE ICON TO DOWNLOADED ICON
                            R.id.webview_fragment_downloaded
                        } else {
                            //CHANGE STATE FROM DOWNLOADABLE ICON TO FAILED ICON
                            R.id.webview_fragment_unfinished_download
                        }
                    }

                    val downloadedState = menu.findItem(id)
                    if (downloadedState != null) {
                        downloadedState.setVisible(true)
                    }
                }
            }
        })

        // Issued after the observer is attached, so the result cannot arrive before anyone is
        // listening.
        viewModel.checkForDownloadedContent(requestCode, offlineUrl)
    }

    /**
     * Handles the result of loading an icon bitmap from a local path
     *
     * @param fragment Reference to the WebViewPdfReader
     */
    private class LocalLoadBitmapHandler(fragment: WebViewPdfReader) : Handler() {
        /**
         * A weak reference, so a pending image load does not keep a finished activity in memory.
         * Messages arriving after it is collected are dropped.
         */
        private val parent: WeakReference<WebViewPdfReader> = WeakReference(fragment)

        /**
         * Handles message Handler communications
         *
         * @param msg Incoming message
         */
        override fun handleMessage(msg: android.os.Message?) {
            parent.get()?.let { reader ->
                when (msg?.what) { //what are Messages about and depending on the case will react
                    // Codes 200 and 400 are handled alike. The icon is attached only if the bitmap
                    // under the returned "URL" key is now in the memory cache.
                    200, 400 -> {
                        val data = msg?.data

                        data?.let {
                            val bitmapLocalPath = data?.getString("URL")

                            bitmapLocalPath?.let {
                                val bitmapImage = ImageLoader.getCachedBitmap(bitmapLocalPath)

                                if (bitmapImage != null) {
                                    reader.addIconToTabbar(bitmapLocalPath, bitmapImage)
                                }
                            }
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Handles the end of a remote badge download. It records the saved file path in the media
     * table and then attaches the image, from memory if cached or else through a local load.
     */
    private class RemoteLoadBitmapHandler(fragment: WebViewPdfReader) : Handler() {

        /**
         * Weak reference for the same reason as in LocalLoadBitmapHandler.
         */
        private val parent: WeakReference<WebViewPdfReader> = WeakReference(fragment)

        override fun handleMessage(m: Message) {
            parent.get()?.let { reader ->
                when (m?.what) {
                    200, 400 -> {
                        val data = m?.data
                        data?.let {
                            val bitmapLocalPath = data?.getString("localpath")
                            val url = data?.getString("URL")
                            val viewId = data?.getInt("view_id")

                            //Store local path of the new image into images table
                            val cv: ContentValues = ContentValues()
                            // The new local path is written to the media row whose _id equals the
                            // "view_id" from the message, so later runs can load the badge from
                            // disk.
                            cv.put("path", bitmapLocalPath)

                            val whereClause = "_id = ?"
                            val whereArgs = arrayOf("$viewId")

                            try {
                                reader.contentResolver?.update(
                                        ConfigContract.MediaEntry.CONTENT_URI,
                                        cv,
                                        whereClause,
                                        whereArgs)
                            } catch (ex: IllegalArgumentException) {
                                // A rejected update is only printed, and attaching the image still
                                // goes ahead.
                                ex.printStackTrace()
                            }

                            //If bitmap image is already on memory we load it directly
                            if (url != null) {
                                // Attaching from memory skips the disk read. addIconToTabbar acts
                                // only if the key is one of the two badge names.
                                val bitmapImage = ImageLoader.getCachedBitmap(url)
                                if (bitmapImage != null) {
                                    // Load badge image to toolbar
                                    reader.addIconToTabbar(url, bitmapImage)
                                    return
                                }
                            }
                            // Fallback when the bitmap is not cached. The file is read from disk
                            // and its result goes through LocalLoadBitmapHandler to attach the
                            // badge.
                            ImageLoader.loadBitmapFromLocalPath(bitmapLocalPath,
                                    bitmapLocalPath,
                                    0,
                                    LocalLoadBitmapHandler(reader))
                        }
                    }
                    else -> {}
                }
            }
        }
    }

}

package elnevo.interred.de.apppublishing.tasks

import android.content.Context
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.AsyncTask
import android.os.Build
import android.util.Log

import elnevo.interred.de.apppublishing.ContentService
import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.exceptions.ServerErrorException
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.JSONParser
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract

import pridano.interred.de.datalibrary.data.DataObjectContentRefactored
import pridano.interred.de.datalibrary.data.DataObjectMetaRefactored
import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.data.ResponseObject
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard
import pridano.interred.de.datalibrary.database.standard.entity.EntityFeature
import pridano.interred.de.datalibrary.database.standard.entity.EntityOfflineCache

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent

import java.io.IOException
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

/**
 * Holds the service only weakly so a pending download does not keep it alive. If it has been
 * collected by the time the task finishes, the result is dropped.
 */
class AsyncIssueDownloadTask(val context: Context,
                             private val resources: Resources,
                             private val database: DatabaseStandard?,
                             private val contentServiceReference: WeakReference<ContentService>) : AsyncTask<Void, Void, HashMap<String, String>>() {

    override fun doInBackground(vararg params: Void?): HashMap<String, String>? {
        Log.d("TOMABE", "Started async issue download")

        val issueData: HashMap<String, String>? = autoDownloadOfflineStructures(context)

        issueData?.let {
            // Every key read here is always put by autoDownloadOfflineStructures, so these early
            // returns skip only the history row. The map is still handed to onPostExecute either
            // way.
            val onlineUrl = it["URL"] ?: return it
            val offlineUrl = it["offline_url"] ?: return it
            val imageUrl = it["image_url"] ?: return it
            val title = it["title"] ?: return it
            val subTitle = it["subTitle"] ?: return it
            val currentTime = Date()

            val regionNames = it["region_names"] ?: return it
            val offlineCacheIssueHistory = EntityOfflineCache(null, onlineUrl, offlineUrl, imageUrl, title, subTitle, currentTime, regionNames, null)

            // When no database was passed in, the history row is not written.
            database?.daoOfflineCacheTable()?.insertEntitiesOfflineCache(offlineCacheIssueHistory)
            return@let it
        }

        return issueData
    }

    /**
     * This runs on the main thread. A null result or a collected service means no fetch is
     * started.
     */
    override fun onPostExecute(result: HashMap<String, String>?) {
        super.onPostExecute(result)
        result?.let { issueData ->
            val contentService: ContentService? = contentServiceReference.get()
            contentService?.let {
                it.fetchIssueFromRemote(issueData)
            }
        }
    }

    private fun getOfflineStructureURL(context: Context): String {
        val contentResolver = context.contentResolver
        val KEY = "KEY"
        val VALUE = "VALUE"
        val projection = arrayOf(KEY, VALUE)
        val selection = "$KEY IN(?,?,?)"
        val selectionArgs = arrayOf("kiosk", "currSchemeAndHost", "base")
        val cursor = contentResolver.query(ConfigContract.UrlEntry.CONTENT_URI, projection, selection, selectionArgs, null)
        var url = ""
        var entries = 0
        cursor?.let {
            if (it.count == 3) {
                it.moveToFirst()
                var combinedUrl = ""
                // Stops at the first row with an empty key or value
                while (true) {
                    val key = it.getString(it.getColumnIndex(KEY))
                    val value = it.getString(it.getColumnIndex(VALUE))
                    if (key != null && key != "" && value != null && value != "") {
                        // Row order from the provider is not fixed, so scheme-and-host is
                        // prepended and kiosk appended. Either order yields "A" + "B" for
                        // scheme-and-host "A" and kiosk "B".
                        if (key == "kiosk") combinedUrl += value
                        else if (key == "currSchemeAndHost") combinedUrl = value + combinedUrl
                        else if (key == "base") {

                        }
                        entries++
                        it.moveToNext()
                        if (!it.isAfterLast) continue
                    }
                    // The URL stays empty unless all three rows had a non-empty key and value.
                    if (combinedUrl != "" && entries == 3) {
                        url = combinedUrl
                    }
                    break
                }
            }
            it.close()
        }
        return url
    }

    /**
     * Returns null when the network check fails, the request fails or no issue matches today.
     */
    private fun autoDownloadOfflineStructures(context: Context): HashMap<String, String>? {
        val url = getOfflineStructureURL(context)
        Log.d("TOMABE", "Initializing Auto-Download for ePaper-App at '$url'")

        /** Analytics **/
        var customEvent: CustomEvent = CustomEvent("Offline JPGs Autodownload Start")
        Answers.getInstance().logCustom(customEvent)
        /** ********* **/

        var imageUrl = ""
        var pdfOfflineUrl = ""
        var baseUrl = ""
        var issueFound = false

        val currentDate: Calendar = GregorianCalendar.getInstance()
        // The fields are joined without padding, and Calendar.MONTH is zero-based.
        val lastDownloadTimestamp: String = "" + currentDate.get(Calendar.YEAR) + currentDate.get(Calendar.MONTH) + currentDate.get(Calendar.DAY_OF_MONTH)

        // Get last selected regio
        UserConfigurationManager.readPreferredEdition(context)

        // Save valid date-information about when the last auto-download was executed
        UserConfigurationManager.setAutodownloadLastRun(context, lastDownloadTimestamp)

        // Check the network state
        val connMgr: ConnectivityManager? = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        connMgr?.let {
            val activeNetworkInfo: NetworkInfo? = connMgr.activeNetworkInfo
            var wifi = false

            // ConnectivityManager.activeNetwork exists only from API 23. Older devices fall back
            // to the NetworkInfo type.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && connMgr.activeNetwork != null) {
                val networkCapabilities = connMgr.getNetworkCapabilities(connMgr.activeNetwork)
                if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    wifi = true
                }
            } else {
                if (activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI) {
                    wifi = true
                }
            }
            // With the Wi-Fi-only setting on, Ethernet is accepted as well. Leaving here skips the
            // fetch, and no map is built.
            if (UserConfigurationManager.getAutoDownloadWifiOnly(context) && !wifi && activeNetworkInfo?.type != ConnectivityManager.TYPE_ETHERNET) {
                return@let
            }

            UserConfigurationManager.getUserPermissions(context)

            var baseURL: String = url

            if (url.startsWith("http")) {
                val domainEndIndex = url.indexOf('/', startIndex = 8) // 8 = index of the domain-start without protocol-prefix
                if (domainEndIndex >= 0) baseURL = url.substring(startIndex = 0, endIndex = domainEndIndex)
            }

            // Check for existing username and password for the server and put them into the header meta map
            val headerMetaDefaultMap = HashMap<String, String>()
            val htAccess = DatabaseStandard.getInstance(context)?.daoHtAccessTable()?.getHtAccessByBaseUrl(baseUrl = baseURL)
            htAccess?.let {
                headerMetaDefaultMap.put("HT_ACCESS_USERNAME", it.username)
                headerMetaDefaultMap.put("HT_ACCESS_PASSWORD", it.password)
            }

            var kioskJson: String? = null
            try {
                val requestMethod: String = context.getString(R.string.server_preferred_request_method)
                kioskJson = NetworkUtils.loadJsonFromRemote(url = url, requestMethod = requestMethod, isChecksumRequest = false, postParamPayload = headerMetaDefaultMap)

            } catch (e: IOException) {
                // Network or server errors end the lookup quietly, and the caller gets null.
                return@let

            } catch (e: ServerErrorException) {
                return@let
            }

            // Make sure valid json is given...
            kioskJson?.let {

                val ePaperKioskDataObject: ResponseObject? = JSONParser.transformJsonToDataObject(it)
                val mainKioskChild: ArrayList<DataObjectRefactored>? = ePaperKioskDataObject?.dataObject?.children

                // Get the content-count and make sure it is valid
                if (mainKioskChild != null && mainKioskChild.size > 0) {
                    // Only the first child of the kiosk root is searched for issues.
                    val kioskChildren: ArrayList<DataObjectRefactored>? = mainKioskChild[0]?.children

                    if (kioskChildren != null) {
                        // Only the first region published today is used for auto-download
                        for (issue in kioskChildren) {
                            val meta: DataObjectMetaRefactored? = issue.meta
                            if (meta != null) {
                                // Check with the publication date if the element has been published today
                                val publicationTimeStamp: String = meta.publication_timestamp

                                // If this is the case, we have a valid issue which we can use for auto-download
                                if (AppUtils.isDateStringEqualsToToday(dateString = publicationTimeStamp) && meta.type != null && meta.type == "regular") {

                                    // Get feature offline_pdf_reader from database
                                    val feature: EntityFeature? =
                                            database?.daoFeatureTable()?.getFeatureWithLabel("offline_pdf_reader")

                                    // Make sure that the offlinePdf element is used and not the offline_url if the pdf-offline-reader
                                    // feature is activated within the database or the debugging flag is set in the android application
                                    if (resources.getBoolean(R.bool.enable_debug_pdf_offline_view) || feature?.enabled == true) {
                                        pdfOfflineUrl = if (meta.offline_pdf != null) {
                                            meta.offline_pdf!!
                                        } else { // Fallback in case the offlinePdf field cannot be found
                                            meta.offline_url ?: ""
                                        }
                                    } else {
                                        // Here we get the link to the jpg/offline_url of the regio page within the parsed regio element
                                        pdfOfflineUrl = meta.offline_url ?: ""
                                    }

                                    // Get the url of that page
                                    baseUrl = meta.url

                                    // Find the thumbnail download-url of the issue
                                    val thumbnail: DataObjectContentRefactored? = AppUtils.findContentObjectByType(data = issue, type = 11)
                                    // The image path is empty when no content object of that type
                                    // exists.
                                    imageUrl = if (thumbnail != null) { thumbnail.url!! } else { "" }

                                    Log.d("TOMABE", "Fetched offline-url from epaper-kiosk data: '$pdfOfflineUrl'")
                                    // Only the first qualifying child is used.
                                    issueFound = true
                                    break
                                }
                            }
                        }
                    }
                }
            }

        }

        if (!issueFound) return null

        var domain = ""
        try {
            // URL.host excludes any port, so the domain is scheme plus host only. The paths from
            // the metadata are appended to it, and stay bare if the URL was empty or malformed.
            val kioskUrl = URL(url)
            domain = "" + kioskUrl.protocol + "://" + kioskUrl.host
        } catch (ex: MalformedURLException) {
            // url was empty or malformed
        }

        // Meta information for pushing to history later in case actual epaper has been downloaded without any errors
        var issueData = object : HashMap<String, String>() {}
        issueData.put("title", "")
        issueData.put("subTitle", "")

        val m = Date()

        // Meta-data
        issueData.put("data", "720x1184")
        issueData.put("image_url", domain + imageUrl)

        var regionNameSingular: String = UserConfigurationManager.getProperty(context, "regio_plain", "")
        issueData.put("title", regionNameSingular)
        var regionNamePlural: String = UserConfigurationManager.getProperty(context, "regio_object", "")
        issueData.put("subTitle", regionNamePlural)
        var regionNames: String = UserConfigurationManager.getProperty(context, "regio_key", "")
        issueData.put("region_names", regionNames)
        issueData.put("offline_url", domain + pdfOfflineUrl)
        issueData.put("URL", domain + baseUrl)
        issueData.put("base_url", domain)
        // This is the time the task ran, not the issue's publication time.
        issueData.put("bundle_date", "" + currentDate.getTimeInMillis())

        return issueData
    }
}

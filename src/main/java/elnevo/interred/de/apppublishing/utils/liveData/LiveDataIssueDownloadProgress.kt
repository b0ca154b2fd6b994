/*
 * Tracks per-URL download progress for issues and publishes it as LiveData pairs of a URL and a
 * map holding "alreadyDownloaded" and "toBeDownloaded" counts, or a null map when a download is
 * dropped. A caller registers a download with addDownloadToTrack and then reports each finished
 * item with increaseAlreadyDownloadedFor. The entry leaves downloadsToTrack when its count reaches
 * the total or when downloadFailed is called. Separately, checkDownloadStatus rebuilds counts for
 * a URL, with an optional fallback URL, from the database tables and from files on disk.
 * checkDownloadStatusSuspending runs that same check on Dispatchers.Default.
 */
package elnevo.interred.de.apppublishing.utils.liveData

import android.content.SharedPreferences
import android.content.res.Resources

import androidx.lifecycle.MutableLiveData

import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.JSONParser
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager

import pridano.interred.de.datalibrary.data.RegionData
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard
import pridano.interred.de.datalibrary.database.standard.entity.EntityContent

import java.io.File
import java.security.NoSuchAlgorithmException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive

/**
 * The emitted map is the same instance stored in downloadsToTrack, so an observer holding it sees
 * later increments too.
 */
class LiveDataIssueDownloadProgress: MutableLiveData<Pair<String, HashMap<String, Int>?>>() {

    /**
     * Keyed by URL; presence of a key is what isDownloading reports, and each inner map carries
     * only the two counter keys.
     */
    private val downloadsToTrack = HashMap<String, HashMap<String, Int>>()

    /**
     * A URL that is already tracked is ignored and nothing is posted; a new entry starts with zero
     * items downloaded.
     */
    fun addDownloadToTrack(amountOfStuffToDownload: Int, url: String) {
        if (!downloadsToTrack.containsKey(url)) {
            downloadsToTrack[url] = hashMapOf("alreadyDownloaded" to 0, "toBeDownloaded" to amountOfStuffToDownload)
            value = Pair(url, downloadsToTrack[url])
        }
    }

    /**
     * Same as the overload above but seeds the counter, e.g. 3 of 10 items already on disk when
     * the download begins.
     */
    fun addDownloadToTrack(amountOfStuffToDownload: Int, alreadyDownloaded: Int, url: String) {
        if (!downloadsToTrack.containsKey(url)) {
            downloadsToTrack[url] = hashMapOf("alreadyDownloaded" to alreadyDownloaded, "toBeDownloaded" to amountOfStuffToDownload)
            value = Pair(url, downloadsToTrack[url])
        }
    }

    /**
     * Removes the entry even if it was never tracked, and always posts a null map so observers can
     * clear their progress display.
     */
    fun downloadFailed(url: String) {
        downloadsToTrack.remove(url)
        value = Pair(url, null)
    }

    fun isDownloading(url: String): Boolean {
        return  downloadsToTrack.keys.contains(url)
    }

    /**
     * Untracked URLs are silently ignored. Example: total 5 and count 4 becomes 5, that pair is
     * posted, and only then is the entry removed, so observers still receive the final count.
     */
    fun increaseAlreadyDownloadedFor(url: String) {
        val progress = downloadsToTrack[url]
        if (progress != null) {
            val alreadyDownloaded = progress["alreadyDownloaded"] ?: 0
            val toDownload = progress["toBeDownloaded"]
            progress["alreadyDownloaded"] = alreadyDownloaded + 1
            value = Pair(url, progress)
            // Completion is an exact equality test, so an entry seeded with a count already at or
            // above its total never completes here and stays tracked.
            if (toDownload != null && (alreadyDownloaded + 1) == toDownload) {
                downloadsToTrack.remove(url)
            }
        }
    }

    /**
     * Returns null only when database is null; otherwise it returns the resolved URL with a counts
     * map, or with null when nothing usable was found.
     */
    fun checkDownloadStatus(
        relevantUrl: String,
        secondRelevantUrl: String?,
        database: DatabaseStandard?,
        propertySerializablePreferences: SharedPreferences,
        textureValuePreferences: SharedPreferences,
        resources: Resources,
        absoluteCachDirPath: String
        ): Pair<String, HashMap<String, Int>?>? {
        if ( database != null  ) {
            var contentFinished = false
            var reportedUrl: String? = null

            var url = relevantUrl
            // Relative URLs get the stored scheme and host prepended; if none is stored, the
            // relative string itself is used for the lookups.
            if (!url.startsWith("http")) {
                val schemeAndHost = database.daoUrlTable().getUrlWithKey("currSchemeAndHost")
                if (schemeAndHost != null) {
                    url = NetworkUtils.buildNetworkUri(schemeAndHost.value, url).toString()
                }
            }
            var wasChecked = false
            var toDownload = 0
            var alreadyDownloaded = 0
            // Everything hinges on an offline-cache entry; without one, wasChecked stays false and
            // the result map is null.
            val cachedData = database.daoOfflineCacheTable().getOneEntityOfflineCache(url)
            if (cachedData != null) {
                wasChecked = true
                // A PDF counts as one item and only scores 1 of 1 when its local file exists;
                // otherwise both counts stay 0.
                if (url.endsWith(".pdf")) {
                    if (cachedData.localPath != null) {
                        val localPdf = File(cachedData.localPath!!)
                        if (localPdf.exists()) {
                            alreadyDownloaded = 1
                            toDownload = 1
                            contentFinished = true
                        }
                    }
                } else {
                    // Any non-PDF URL is treated as an issue. contentFinished is set once the
                    // content row is found, even for a partial download or a total of -1, so the
                    // secondary URL is then skipped.
                    val issue = database.daoContentTable().getOneEntityContentWithRequestUrl(url)
                    if (issue != null) {
                        val checkIssueResults =
                            checkIfIssueDownloadIsComplete(
                                issue, database, propertySerializablePreferences, textureValuePreferences, resources, absoluteCachDirPath
                            )
                        alreadyDownloaded = checkIssueResults.first
                        toDownload = checkIssueResults.second
                        contentFinished = true
                    }
                }
            }

            // If we have a secondary url check it if the first was not finished
            if (!contentFinished && secondRelevantUrl != null) {
                var secondaryUrl = secondRelevantUrl
                if (!secondaryUrl.startsWith("http")) {
                    val schemeAndHost =
                        database.daoUrlTable().getUrlWithKey("currSchemeAndHost")
                    if (schemeAndHost != null) {
                        secondaryUrl = NetworkUtils.buildNetworkUri(schemeAndHost.value, secondaryUrl).toString()
                    }
                }
                val secondCachedData = database.daoOfflineCacheTable().getOneEntityOfflineCache(secondaryUrl)
                if (secondCachedData != null) {
                    wasChecked = true
                    if (secondaryUrl.endsWith(".pdf")) {
                        if (secondCachedData.localPath != null) {
                            val localPdf = File(secondCachedData.localPath!!)
                            if (localPdf.exists()) {
                                contentFinished = true
                                alreadyDownloaded = 1
                                toDownload = 1
                            }
                        }
                    } else {
                        val issue = database.daoContentTable().getOneEntityContentWithRequestUrl(secondaryUrl)
                        if (issue != null) {
                            val checkIssueResults =
                                checkIfIssueDownloadIsComplete(
                                    issue, database, propertySerializablePreferences, textureValuePreferences, resources, absoluteCachDirPath
                                )
                            alreadyDownloaded = checkIssueResults.first
                            toDownload = checkIssueResults.second
                            contentFinished = true
                        }
                    }
                    // Only report the secondary url when it was actually found to be usable
                    if (contentFinished) {
                        reportedUrl = secondaryUrl
                    }
                }
            }

            // A map is built only when a cache entry was found and the total is positive. A parse
            // failure (-1), an issue with no articles, or a cached PDF whose file is missing all
            // yield null.
            val results =
                if ( wasChecked && toDownload > 0 ) {
                    HashMap<String, Int>()
                } else {
                    null
                }
            results?.set("alreadyDownloaded", alreadyDownloaded)
            results?.set("toBeDownloaded", toDownload)

            // The URL reported is the resolved absolute form, not necessarily the string the
            // caller passed.
            return if (reportedUrl != null) { Pair(reportedUrl, results) } else { Pair(url, results) }
        }

        return null
    }

    suspend fun checkDownloadStatusSuspending(
        relevantUrl: String,
        secondRelevantUrl: String?,
        database: DatabaseStandard?,
        propertySerializablePreferences: SharedPreferences,
        textureValuePreferences: SharedPreferences,
        resources: Resources,
        absoluteCachDirPath: String
    ): Pair<String, HashMap<String, Int>?>? {
        // The async job is a child of the caller's context, so cancelling the caller also cancels
        // this database and file check.
        val responseFromAnotherThread = CoroutineScope(coroutineContext).async (Dispatchers.Default, CoroutineStart.DEFAULT ) {
            checkDownloadStatus(relevantUrl, secondRelevantUrl, database, propertySerializablePreferences, textureValuePreferences, resources, absoluteCachDirPath)
        }
        // A caller that is already cancelled gets null instead of awaiting, since await would
        // otherwise throw a cancellation exception.
        return if (coroutineContext.isActive) { responseFromAnotherThread.await() } else { null }
    }

    // Returns (downloaded items, total items); total is -1 when the content could not be parsed
    private fun checkIfIssueDownloadIsComplete(
        contentEntity: EntityContent,
        database: DatabaseStandard,
        propertySerializablePreferences: SharedPreferences,
        textureValuePreferences: SharedPreferences,
        resources: Resources,
        absoluteCachDirPath: String
    ): Pair<Int, Int> {
        var alreadyDownloaded = 0
        // -1 survives when the stored JSON is empty or cannot be parsed, and it signals an unknown
        // total to checkDownloadStatus.
        var toDownload = -1

        // Anything other than RegionData, including an empty stored string, leaves selectedRegion
        // null. That gives an empty base for image URLs and leaves relative PDF links unresolved.
        val settings = UserConfigurationManager.stringToObject( propertySerializablePreferences.getString("user_selected_region", "") )
        val selectedRegion = if (settings is RegionData) { settings }  else { null }

        val mainLevel = if ("" != contentEntity.json) { JSONParser.transformJsonToDataObject(contentEntity.json) }  else { null }
        if ( mainLevel != null) {
            // Only the children of the first child count as articles; if that level is missing,
            // the total is 0.
            val articles = mainLevel.dataObject.children?.firstOrNull()?.children ?: arrayListOf()
            // Articles without a matching object or with an empty url still count toward the total
            // but can never count as downloaded.
            toDownload = articles.size
            articles.forEach { article ->
                val articleImage = AppUtils.findContentObjectByType(article, 11)
                if ( articleImage != null  && "" != articleImage.url ) {
                    if (!articleImage.url.endsWith("pdf") ) {
                        // Looks up the image cached under either its original-size URL or its
                        // max-texture-size URL.
                        val cachedImages = database.daoImageTable().getMultipleEntityImageWithImageUrls(
                            AppUtils.buildUrlForImageWithBaseUrlInOriginalSize(
                                database,
                                articleImage.url,
                                (selectedRegion?.currSchemeAndHost ?: "")
                            ),
                            AppUtils.buildUrlForImageWithMaxTextureSize(
                                database,
                                resources,
                                textureValuePreferences,
                                articleImage.url,
                                true
                            )
                        )
                        // break keeps an article from counting twice when both image variants are
                        // on disk.
                        for (imageEntity in cachedImages) {
                            if ("" != imageEntity.imageLocalPath) {
                                val localImage = File(imageEntity.imageLocalPath!!)
                                if (localImage.exists() && !localImage.isDirectory ) {
                                    alreadyDownloaded += 1
                                    break
                                }
                            }
                        }
                    } else {
                        val pdfLink = if (!articleImage.url.startsWith("http") && selectedRegion != null) {
                            NetworkUtils.buildNetworkUri(selectedRegion.currSchemeAndHost, articleImage.url).toString()
                        } else { articleImage.url }
                        // The PDF's cache path is derived from its link; if the hash algorithm is
                        // unavailable, the path is empty and the article is not counted.
                        val localPdfPath = try {
                            AppUtils.getRandomTempFileWithoutCreating(pdfLink, absoluteCachDirPath)
                        } catch (nsa: NoSuchAlgorithmException) { "" }
                        if ("" != localPdfPath) {
                            val localPdf = File(localPdfPath)
                            // Zero-length files are excluded, so a download that was started but
                            // left empty does not count.
                            if (localPdf.exists() && !localPdf.isDirectory && localPdf.length() > 0) {
                                alreadyDownloaded += 1
                            }
                        }
                    }
                }
            }
        }

        // Example: 4 articles with 3 of them present locally returns (3, 4).
        return Pair(alreadyDownloaded, toDownload)
    }

}

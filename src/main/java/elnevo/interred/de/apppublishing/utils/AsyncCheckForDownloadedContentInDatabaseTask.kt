/*
 * Checks in the background whether the item behind a URL is stored for offline use, and gives the
 * listener on the main thread an index and a completeness flag. doInBackground makes a relative
 * URL absolute with the stored scheme and host, then looks up an offline cache row. A PDF URL is
 * judged by whether its local file exists. Any other URL is judged by the stored content JSON,
 * through checkIfIssueDownloadIsComplete. onPostExecute passes the result, which may be null, to
 * the optional listener.
 */
package elnevo.interred.de.apppublishing.utils

import android.content.SharedPreferences
import android.content.res.Resources
import android.os.AsyncTask

import pridano.interred.de.datalibrary.data.RegionData
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard
import pridano.interred.de.datalibrary.database.standard.entity.EntityContent

import java.io.File
import java.security.NoSuchAlgorithmException

class AsyncCheckForDownloadedContentInDatabaseTask(private val contentCheckMessageListener: ContentCheckMessageInterface?,
                                                   private val database: DatabaseStandard?,
                                                   private val resources: Resources,
                                                   private val textureValuePreferences: SharedPreferences,
                                                   private val propertySerializablePreferences: SharedPreferences,
                                                   private val absoluteCachDirPath: String) : AsyncTask<Pair<Int, String>, Unit, Pair<Int, Boolean>?>() {

    /**
     * This callback interface is used to return the result to the asynctask class initiator.
     * The result contains the index of the content object given as an input object, and the boolean value assigned
     * means whether all the items belonging to that content object were downloaded or not.
     * The result is null if no offline cache entry exists for the content object.
     */
    fun interface ContentCheckMessageInterface {
        fun message(result: Pair<Int, Boolean>?)
    }

    /**
     * Only the first pair is read, and its first value is echoed back as the index so the caller
     * can match the answer to its input. The result is null when no pair is given, the database is
     * null, or no cache row matches the resolved URL.
     */
    override fun doInBackground(vararg params: Pair<Int, String>?): Pair<Int, Boolean>? {
        if (params.isEmpty()) {
            return null
        }
        if (database == null) {
            return null
        }
        return params.firstOrNull()?.let { pair ->
            val index = pair.first
            // A relative path such as "issues/5.pdf" gets the stored currSchemeAndHost in front of
            // it. If that key is not stored, the raw relative string is used for the lookups.
            val url = pair.second.run {
                if (!startsWith("http")) {
                    val schemeHost = database.daoUrlTable().getUrlWithKey("currSchemeAndHost")
                    if (schemeHost != null) {
                        NetworkUtils.buildNetworkUri(schemeHost.value, this@run).toString()
                    } else {
                        this@run
                    }
                } else {
                    this@run
                }
            }
            val pdfEntity = database.daoOfflineCacheTable().getOneEntityOfflineCache(url)
            if (pdfEntity != null) {
                // A cache row alone is not enough: a PDF also needs its recorded file to exist,
                // and a null localPath gives false.
                val isValid = if (url.endsWith(".pdf")) {
                    val filepath = pdfEntity.localPath
                    filepath?.run {
                        File(filepath).exists()
                    } ?: false
                } else {
                    // Without a content row for the same request URL, the result is false.
                    val issueContentEntity = database.daoContentTable().getOneEntityContentWithRequestUrl(url)
                    issueContentEntity?.run {
                        checkIfIssueDownloadIsComplete(this)
                    } ?: false
                }
                Pair(index, isValid)
            } else {
                null
            }
        }
    }

    override fun onPostExecute(result: Pair<Int, Boolean>?) {
        contentCheckMessageListener?.message(result)
    }

    /**
     * Returns true only when the loaded count equals the child count. For example, three children
     * with two images on disk and one PDF missing give 2 versus 3, so false. With no stored JSON
     * the total stays -1, so the result is false. An empty child list gives 0 versus 0, which is
     * true.
     */
    private fun checkIfIssueDownloadIsComplete(contentEntity: EntityContent): Boolean {
        val selectedRegion = UserConfigurationManager.stringToObject(
            propertySerializablePreferences.getString("user_selected_region", ""))
        val regionData = selectedRegion as? RegionData
        var successfullyLoadedItemsCount = 0
        var totalItemsCount = -1
        val storedJson = contentEntity.json
        val responseObject = if ("" != storedJson) {
            JSONParser.transformJsonToDataObject(storedJson)
        } else {
            null
        }
        if (responseObject != null) {
            // Only the children of the first child are counted, and any missing level becomes an
            // empty list.
            val children1 = responseObject.dataObject.children?.firstOrNull()?.children ?: arrayListOf()
            totalItemsCount = children1.size
            for (item in children1) {
                // Items with no type-11 content object or an empty URL still count toward the
                // total but never as loaded.
                val itemContentObject = AppUtils.findContentObjectByType(item, 11)
                if (itemContentObject != null && "" != itemContentObject.url) {
                    // This test matches any URL ending in "pdf", without the dot that
                    // doInBackground checks for.
                    if (!itemContentObject.url.endsWith("pdf")) {
                        // It's an image. It counts as downloaded if its original-size or its
                        // texture-size version is stored locally.
                        if (database != null) {
                            database.daoImageTable()?.getMultipleEntityImageWithImageUrls(
                                arrayOf(
                                    AppUtils.buildUrlForImageWithBaseUrlInOriginalSize(database, itemContentObject.url ?: "", regionData?.currSchemeAndHost ?: ""),
                                    AppUtils.buildUrlForImageWithMaxTextureSize(database, resources, textureValuePreferences, itemContentObject.url ?: "", true)))
                                ?.let { images ->
                                    for (image in images) {
                                        // Both URL variants may have rows, and the break keeps one
                                        // item from being counted twice.
                                        if (!(image.imageLocalPath == "")) {
                                            val imageFile = File(image.imageLocalPath)
                                            if (imageFile.exists() && !imageFile.isDirectory) {
                                                successfullyLoadedItemsCount += 1
                                                break
                                            }
                                        }
                                    }
                                }
                        }
                    } else {
                        // It's a PDF. It counts as downloaded if a non-empty temp file exists for it.
                        val pdfFileUrl = itemContentObject.url ?: ""
                        val resolvedUrl = if (!pdfFileUrl.startsWith("http") && regionData != null) {
                            NetworkUtils.buildNetworkUri(regionData.currSchemeAndHost, pdfFileUrl).toString()
                        } else {
                            pdfFileUrl
                        }
                        var magazinePdfLocalTempPath = ""
                        try {
                            magazinePdfLocalTempPath = AppUtils.getRandomTempFileWithoutCreating(
                                resolvedUrl,
                                absoluteCachDirPath)
                        } catch (e: NoSuchAlgorithmException) {
                            // The path stays empty, so the item counts as not downloaded.
                        }
                        if ("" != magazinePdfLocalTempPath) {
                            val file = File(magazinePdfLocalTempPath)
                            // A zero-length file counts as not downloaded.
                            if (file.exists() && !file.isDirectory && file.length() > 0) {
                                successfullyLoadedItemsCount += 1
                            }
                        }
                    }
                }
            }
        }
        return successfullyLoadedItemsCount == totalItemsCount
    }
}

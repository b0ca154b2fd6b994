package elnevo.interred.de.apppublishing.utils.liveData

import android.content.Context
import android.database.Cursor

import androidx.lifecycle.LiveData

import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract

import pridano.interred.de.datalibrary.data.RegionData

import java.io.File

import kotlin.Pair

// Handles the tasks for communicating with the database.
class LiveDataDeleteIssueOrPdf(private val applicationContext: Context?) :
    LiveData<Pair<Boolean, String>>() {

    // If an entry for the selected issue is in the database, the issue will be deleted with all content.
    // The mechanic will be slightly different from issues to pdf as the caching mechanic is different
    // for both of these features and they are saved in the database differently.
    // The removal of any saved issue content itself is done via "AppUtils.deleteIssueContentAndImages"
    fun deleteIssueOrPdf(sourceUrl: String, regionKey: String) {
        val projection = arrayOf(ConfigContract.OfflineDocumentCache.LOCAL_PATH)
        val selection = ConfigContract.OfflineDocumentCache.OFFLINE_URL + " = ?"
        val selectionArgs = arrayOf(sourceUrl)

        var cursor: Cursor? = null

        // The branch is chosen only by a case-sensitive ".pdf" suffix; every other URL is treated
        // as an issue.
        if (sourceUrl.endsWith(".pdf")) {
            if (applicationContext != null) {
                // With a null context the cursor stays null, so no file is deleted.
                cursor = applicationContext.contentResolver?.query(
                    ConfigContract.OfflineDocumentCache.CONTENT_URI,
                    projection, selection, selectionArgs, null
                )
            }

            if (cursor != null) {
                if (cursor.count > 0) {
                    // Only the first matching row's local file is removed.
                    cursor.moveToFirst()
                    val localPath =
                        cursor.getString(cursor.getColumnIndex(ConfigContract.OfflineDocumentCache.LOCAL_PATH))

                    if (localPath != null) {
                        val file = File(localPath)
                        if (file.exists()) {
                            file.delete()
                        }
                    }
                }
                cursor.close()
            }
        } else {
            if (applicationContext != null) {
                // If the stored region list is missing or is not an ArrayList, no issue content is
                // deleted.
                val allRegionsTemp =
                    UserConfigurationManager.getPropertySerializable(
                        applicationContext,
                        "all_regions"
                    )

                if (allRegionsTemp != null) {
                    if (allRegionsTemp is ArrayList<*>) {
                        for (regionTemp in allRegionsTemp) {
                            if (regionTemp is RegionData) {
                                // Stops at the first region with a matching key; its scheme and
                                // host locate the content.
                                if (regionTemp.regionKey == regionKey) {
                                    val currSchemeAndHost = regionTemp.currSchemeAndHost
                                    AppUtils.deleteIssueContentAndImages(
                                        applicationContext,
                                        applicationContext.contentResolver,
                                        sourceUrl,
                                        currSchemeAndHost
                                    )
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }

        // The cache entry is removed in both branches, even when no file or region was found.
        if (applicationContext != null) {
            applicationContext.contentResolver?.delete(
                ConfigContract.OfflineDocumentCache.CONTENT_URI,
                ConfigContract.OfflineDocumentCache.OFFLINE_URL + " = ?",
                arrayOf(sourceUrl)
            )
        }
    }
}

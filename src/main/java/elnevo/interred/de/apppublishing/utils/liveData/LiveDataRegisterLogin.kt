/*
 * Runs registration and login requests on a private thread pool and publishes the result object of
 * each finished request to observers of this LiveData. Both entry points first cut the target URL
 * down to scheme and host. They look that base up in the htaccess table of the standard database
 * and pass any stored credentials to the task as an override map. When a task finishes, its
 * listener updates stored user configuration and tracking, then sets the result as the value, so
 * observers see one value per completed request.
 */
package elnevo.interred.de.apppublishing.utils.liveData

import android.content.Context
import android.content.pm.PackageInfo

import androidx.lifecycle.MutableLiveData

import elnevo.interred.de.apppublishing.utils.AsyncAuthAdapterLoginTask
import elnevo.interred.de.apppublishing.utils.AsyncRegisterTask
import elnevo.interred.de.apppublishing.utils.TrackingManager
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager

import pridano.interred.de.datalibrary.database.standard.DatabaseStandard
import pridano.interred.de.datalibrary.database.standard.entity.EntityHtAccess

import java.io.Serializable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class LiveDataRegisterLogin : MutableLiveData<Any>() {
    /*
     * Gets the number of available cores
     * (not always the same as the maximum number of cores)
     */
    private val NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors()

    // Sets the amount of time an idle thread waits before terminating
    private val KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS
    /**
     * Idle threads above the core pool size end after 10 seconds.
     */
    private val KEEP_ALIVE_TIME = 10
    /**
     * Unbounded queue owned by the executor; tasks wait here while all running threads are busy.
     */
    private val mTaskQueue = LinkedBlockingQueue<Runnable>()
    private val mRegisterLoginExecutor: ThreadPoolExecutor

    fun register(username: String, salutation: String, firstname: String, lastname: String, productshortcut: String,
                 optinPrivacy: String, optinNewsletter: String, pInfo: PackageInfo?, appName: String,
                 registerUrl: String, technicalError: String, context: Context) {
        // Stays the full URL when it does not start with "http", so the lookup then uses the raw
        // string.
        var baseUrl: String = registerUrl

        // Reduce the URL to scheme and host for the htaccess lookup
        if (registerUrl.startsWith("http")) {
            // The search for '/' starts at index 8, past the two slashes after the scheme, so the
            // first slash after the host marks the cut; with no such slash the whole URL is kept
            // as the base.
            baseUrl = registerUrl.indexOf('/', 8).let { if (it >= 0) registerUrl.substring(0, it) else registerUrl }
        }

        // Null when the database instance or a matching row is missing; then no credentials are
        // sent.
        val access: EntityHtAccess? = DatabaseStandard.getInstance(context)?.daoHtAccessTable()
                ?.getHtAccessByBaseUrl(baseUrl)

        // Handed to the task even when empty, which means no htaccess credentials.
        val httpLoginOverrides = HashMap<String, String>()
        if (access != null) {
            httpLoginOverrides["HT_ACCESS_USERNAME"] = access.username
            httpLoginOverrides["HT_ACCESS_PASSWORD"] = access.password
        }

        // Clears the stored region selection before publishing; setValue, unlike postValue, must
        // be called on the main thread.
        val registerCallback = AsyncRegisterTask.RegisterListener { result ->
            UserConfigurationManager.setPropertySerializable(context, "user_selected_region", null)
            setValue(result)
        }

        AsyncRegisterTask(username, salutation,
                firstname, lastname, productshortcut,
                optinPrivacy, optinNewsletter, pInfo, appName, registerUrl,
                technicalError, registerCallback, httpLoginOverrides).executeOnExecutor(mRegisterLoginExecutor)
    }

    fun login(url: String, username: String, password: String, pInfo: PackageInfo, appName: String, context: Context) {
        var baseUrl: String = url

        // Reduce the URL to scheme and host for the htaccess lookup
        if (url.startsWith("http")) {
            val firstSlash: Int = url.indexOf('/', 8)
            baseUrl = if (firstSlash >= 0) url.substring(0, firstSlash) else url
        }

        val access: EntityHtAccess? = DatabaseStandard.getInstance(context)?.daoHtAccessTable()
                ?.getHtAccessByBaseUrl(baseUrl)

        val httpLoginOverrides = HashMap<String, String>()
        if (access != null) {
            httpLoginOverrides["HT_ACCESS_USERNAME"] = access.username
            httpLoginOverrides["HT_ACCESS_PASSWORD"] = access.password
        }

        val loginCallback = AsyncAuthAdapterLoginTask.LoginListener { result ->
            if (result.success && result.plenigoId != "") {
                TrackingManager.getInstance().trackEventNew(context, "premium", "login_user_successfull", "", 0)
                UserConfigurationManager.setProperty(context, "username_set", username)
                UserConfigurationManager.setProperty(context, "plenigo_id", result.plenigoId)
                UserConfigurationManager.setProperty(context, "first_name", result.firstname)
                UserConfigurationManager.setProperty(context, "last_name", result.lastname)
                if (result.permission.isNotEmpty()) {
                    UserConfigurationManager.setPropertySerializable(context, "user_selected_permissions", result.permission as Serializable)
                } else {
                    TrackingManager.getInstance().trackEventNew(context, "premium", "login_user_no_rights", "", 0)
                }
            } else if (!result.success) {
                TrackingManager.getInstance().trackEventNew(context, "premium", "login_user_failed", "", 0)
            } else if (result.permission.isEmpty()) {
                TrackingManager.getInstance().trackEventNew(context, "premium", "login_user_no_rights", "", 0)
            }

            // The result is set as value in every case, including failures.
            setValue(result)
        }

        AsyncAuthAdapterLoginTask(url, username, password, pInfo, appName, loginCallback, httpLoginOverrides)
                .executeOnExecutor(mRegisterLoginExecutor)
    }

    /**
     * With 8 available cores the pool keeps 4 core threads and allows at most 8.
     */
    init {
        mRegisterLoginExecutor = ThreadPoolExecutor(
                NUMBER_OF_CORES shr 1,  // Initial pool size
                NUMBER_OF_CORES,  // Max pool size
                KEEP_ALIVE_TIME.toLong(), KEEP_ALIVE_TIME_UNIT, mTaskQueue)
    }
}

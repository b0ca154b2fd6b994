/*
 * Adds the app's own PackageInfo, its app_name string and the application context to register and
 * login requests and forwards them to one LiveDataRegisterLogin, which getData returns for
 * observing results.
 */
package elnevo.interred.de.apppublishing.utils.viewModel

import android.app.Application
import android.content.pm.PackageInfo

import androidx.lifecycle.AndroidViewModel

import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.utils.liveData.LiveDataRegisterLogin

class ViewModelRegisterLogin(private val mApplication: Application): AndroidViewModel(mApplication) {

    private val liveData = LiveDataRegisterLogin()

    fun register(username: String,
                 salutation: String,
                 firstname: String,
                 lastname: String,
                 productshortcut: String,
                 optinPrivacy: String,
                 optinNewsletter: String,
                 registerUrl: String,
                 technicalError: String) {

        val packageInfo: PackageInfo = mApplication.packageManager.getPackageInfo(mApplication.packageName, 0)
        var appName: String? = mApplication.getString(R.string.app_name)

        // An empty string replaces a null app name, so the non-null assertion in the next call
        // cannot fail; the empty let block only lets the elvis branch run on null.
        appName?.let {
        } ?: kotlin.run {
            appName = ""
        }
        liveData.register(username, salutation, firstname, lastname, productshortcut, optinPrivacy, optinNewsletter, packageInfo, appName!!, registerUrl, technicalError, mApplication.applicationContext)
    }

    fun login(url: String, username: String, password: String) {
        val packageInfo: PackageInfo = mApplication.packageManager.getPackageInfo(mApplication.packageName, 0)
        var appName: String? = mApplication.getString(R.string.app_name)
        // Same fallback as in register, written as a plain null check.
        if(appName == null){
            appName = ""
        }
        liveData.login(url, username, password, packageInfo, appName, mApplication.applicationContext)
    }

    /**
     * Returns the same instance on every call.
     */
    fun getData(): LiveDataRegisterLogin{
        return liveData
    }

}

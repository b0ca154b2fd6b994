/*
 * Tracks network connectivity for an activity-scoped view model. A broadcast receiver is
 * registered on the application context when the model is created and unregistered in onCleared.
 * Each connectivity-change broadcast makes the model query AppUtils.isNetworkOnline again and post
 * the result into a LiveData that the UI observes read-only.
 */
package elnevo.interred.de.apppublishing.utils.viewModel.activityViewModel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import elnevo.interred.de.apppublishing.utils.AppUtils

import java.lang.ref.WeakReference

class BaseActivityViewModel(private val mApplication: Application) :
    BaseViewModel(mApplication) {
    private val receiver: ConnectionReceiver
    private val internalNetworkOnlineLiveData: MutableLiveData<Boolean>

    init {
        // Dynamically register for any network changes
        receiver = ConnectionReceiver(this)
        try {
            mApplication.registerReceiver(
                receiver,
                IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
            )
        } catch (RE: RuntimeException) {
            // registration failures are ignored
        }
        // No initial value is set, so observers get nothing until onNetworkChanged runs for the
        // first broadcast.
        internalNetworkOnlineLiveData = MutableLiveData()
    }

    val networkOnlineLiveData: LiveData<Boolean>
        get() = internalNetworkOnlineLiveData

    private fun onNetworkChanged() {
        // Assigning value needs the main thread; this holds because the receiver is registered
        // without a handler, so onReceive runs on the main thread.
        internalNetworkOnlineLiveData.value = AppUtils.isNetworkOnline(
            mApplication.applicationContext
        )
    }

    override fun onCleared() {
        // De-register the network state receiver
        try {
            mApplication.unregisterReceiver(receiver)
        } catch (re: RuntimeException) {
            // unregistration failures are ignored
        }
        super.onCleared()
    }

    class ConnectionReceiver(parent: BaseActivityViewModel) : BroadcastReceiver() {
        /**
         * Weak so the registered receiver does not keep a cleared view model reachable; once the
         * model has been collected, broadcasts are ignored.
         */
        private val parent: WeakReference<BaseActivityViewModel>
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != null &&
                intent.action == "android.net.conn.CONNECTIVITY_CHANGE"
            ) {
                parent.get()?.onNetworkChanged()
            }
        }

        init {
            this.parent = WeakReference(parent)
        }
    }
}

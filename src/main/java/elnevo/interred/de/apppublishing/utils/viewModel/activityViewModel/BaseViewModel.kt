/*
 * Base view model whose coroutine scope runs on the main dispatcher and is cancelled in onCleared,
 * so coroutines launched from subclasses stop with the model.
 */
package elnevo.interred.de.apppublishing.utils.viewModel.activityViewModel

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.plus

open class BaseViewModel(application: Application) : AndroidViewModel(application), CoroutineScope by MainScope() + Job() {
    override fun onCleared() {
        super.onCleared()

        try {
            // Cancels the scope's job, ending every coroutine launched from it.
            cancel()
        } catch ( e:java.lang.IllegalArgumentException){
            // cancellation failures are ignored
        }
    }
}

/*
 * Creates one LiveDataPackAndGo and exposes it as data with its concrete type; the view model adds
 * no methods of its own.
 */
package elnevo.interred.de.apppublishing.utils.viewModel

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import elnevo.interred.de.apppublishing.utils.liveData.LiveDataPackAndGo

class ViewModelPackAndGo(mApplication: Application): AndroidViewModel(mApplication) {

    private val liveData: LiveDataPackAndGo = LiveDataPackAndGo()

    val data: LiveDataPackAndGo = liveData

}

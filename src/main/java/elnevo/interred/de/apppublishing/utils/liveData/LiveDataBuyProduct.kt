package elnevo.interred.de.apppublishing.utils.liveData

import android.os.Bundle

import androidx.lifecycle.LiveData

import elnevo.interred.de.apppublishing.tasks.AsyncTaskBuyProduct

// Calls the preset C.I. for buying a product.
class LiveDataBuyProduct : LiveData<Int>(),
    AsyncTaskBuyProduct.BuyProductInterface {

    /**
     * Codes 0 and 1 report purchases through message; 2 and 3 report permission fetches through
     * setResult.
     */
    companion object {

        // Value signalling that a purchase was successful.
        val PERMISSION_ADDED = 0

        // Values that will be used to identify the outcome of a purchase or a permission fetch.
        var PERMISSION_ADDED_ERROR = 1
            private set
        var PERMISSIONS_FETCHED = 2
            private set
        var PERMISSIONS_FETCHED_ERROR = 3
            private set
    }

    // Starts the corresponding AsyncTask which itself will
    // set the corresponding values for this livedata object.
    fun buyProduct(args: Bundle) {
        // A new purchase starts without the outcome of the last one, so observers wait for its own.
        value = null
        AsyncTaskBuyProduct(this, args).execute()
    }

    // Setter for this object.
    fun setResult(result: Boolean) {
        // LiveData requires setting value on the main thread.
        value = if (result) PERMISSIONS_FETCHED
        else PERMISSIONS_FETCHED_ERROR
    }

    /**
     * Callback from AsyncTaskBuyProduct once the purchase has finished.
     */
    override fun message(data: Boolean) {
        value = if (data) PERMISSION_ADDED
        else PERMISSION_ADDED_ERROR
    }
}

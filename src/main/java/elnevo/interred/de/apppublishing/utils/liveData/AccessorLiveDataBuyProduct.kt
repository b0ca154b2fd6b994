package elnevo.interred.de.apppublishing.utils.liveData

import android.os.Bundle

// Object is in Kotlin the replacement for Singletons.
// Those can now then be accessed from all around the app.
object AccessorLiveDataBuyProduct {

    // Public property, can be read from every class in the correct scope.
    val data = LiveDataBuyProduct()

    // Receives the starting command from the user.
    fun buyProduct(args: Bundle) {
        data.buyProduct(args)
    }

    /**
     * Reports the outcome of a permission fetch, not of a purchase; the purchase outcome comes
     * from buyProduct.
     */
    fun setResult(result: Boolean) {
        data.setResult(result)
    }
}

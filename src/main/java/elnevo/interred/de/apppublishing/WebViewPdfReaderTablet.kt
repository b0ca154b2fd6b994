/*
 * Adds debug logging to Crashlytics when the activity starts and is destroyed, and otherwise
 * behaves exactly like WebViewPdfReader, leaving all reading to that parent class.
 */
package elnevo.interred.de.apppublishing

import android.util.Log
import com.crashlytics.android.Crashlytics

class WebViewPdfReaderTablet : WebViewPdfReader() {

    private val TAG = WebViewPdfReaderTablet::class.java.simpleName

    override fun onStart() {
        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity Started")
        } catch (e: Exception) {
        }

        super.onStart()
    }

    override fun onDestroy() {
        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity destroyed")
        } catch (e: Exception) {
        }

        super.onDestroy()
    }

}

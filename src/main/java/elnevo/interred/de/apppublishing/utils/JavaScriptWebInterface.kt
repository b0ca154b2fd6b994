/*
 * Passes WebView JavaScript calls to a Handler: "swipe_left" sends what 1, "swipe_right" sends
 * what 2, and any other action sends what 0.
 */
package elnevo.interred.de.apppublishing.utils

import android.os.Handler
import android.os.Message
import android.webkit.JavascriptInterface

class JavaScriptWebInterface(private val messageHandler: Handler) {
    @JavascriptInterface
    fun postMessage(action: String) {
        val message = Message()
        if (action == "swipe_left") message.what = 1
        if (action == "swipe_right") message.what = 2
        messageHandler.sendMessage(message)
    }
}

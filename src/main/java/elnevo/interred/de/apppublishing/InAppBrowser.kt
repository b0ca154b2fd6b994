/*
 * Shows a web page full screen under an overline and headline, with close, share, refresh, back
 * and forward buttons. onCreate takes the URL and both headings from saved state, falling back to
 * the launching intent, then builds extra request headers: a SHA-512 token, client markers and a
 * comma-joined permission list. Its WebViewClient reloads links to the selected region's host with
 * those headers and answers that host's HTTP auth challenges, while other hosts get default
 * handling. The swipe-refresh layout serves as the loading indicator, and onSaveInstanceState
 * writes the same three keys onCreate reads.
 */
package elnevo.interred.de.apppublishing

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.FontManager
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager

import pridano.interred.de.datalibrary.data.RegionData

import com.crashlytics.android.Crashlytics

class InAppBrowser : BaseActivity() {

    var refreshLayout : SwipeRefreshLayout? = null
    private val TAG = InAppBrowser::class.java.simpleName
    /**
     * Starting URL. Share and refresh both use it, not the page currently shown.
     */
    var mUrl = ""
    val DEFAULT_URL = "about:blank"
    var overlineText = ""
    var headlineText = ""

    override fun onStart() {
        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity Started")
        } catch (exception: Exception) {
        }

        super.onStart()
    }

    override fun onDestroy() {
        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity destroyed")
        } catch (exception: Exception) {
        }

        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.in_app_browser_layout)

        // A saved URL equal to DEFAULT_URL counts as missing, so the intent's URL is tried next.
        mUrl = savedInstanceState?.getString("URL", DEFAULT_URL) ?: DEFAULT_URL

        if (mUrl.equals(DEFAULT_URL)) {
            mUrl = intent.extras?.getString("URL", DEFAULT_URL) ?: DEFAULT_URL
        }

        val decorView= window.decorView
        decorView.systemUiVisibility= View.SYSTEM_UI_FLAG_FULLSCREEN

        // getString with a default never returns null here, so the intent is read only when there
        // is no saved state at all. A restored activity keeps "" even if the intent carries a
        // heading.
        overlineText = savedInstanceState?.getString("overline", "") ?: intent.extras?.getString("overline", "") ?: ""
        headlineText = savedInstanceState?.getString("headline", "") ?: intent.extras?.getString("headline", "") ?: ""

        val myweb = findViewById<WebView>(R.id.content_web_view)
        val close = findViewById<ImageView>(R.id.web_view_close_button)

        close?.setOnClickListener {
            finish()
        }

        val overline = findViewById<TextView>(R.id.webview_overline)
        val head = findViewById<TextView>(R.id.webview_headline)

        overline?.setText(overlineText)
        head?.setText(headlineText)

        overline?.typeface = FontManager.getInstance(this).getOnboardingTextFont()
        head?.typeface = FontManager.getInstance(this).getOnboardingTextFont()

        refreshLayout = findViewById(R.id.swipe_refresh_layout)

        val user_selected_region = UserConfigurationManager.getPropertySerializable(this, "user_selected_region") as? RegionData
        val stringToHashTest = NetworkUtils.theToken.plus(user_selected_region?.currSchemeAndHost) ?: "";

        val extraHeaders = HashMap<String, String>()
        extraHeaders.put("X-TOKEN", AppUtils.sha512(stringToHashTest))
        extraHeaders.put("HTTP-X-CLIENT", "wrapper-app")
        extraHeaders.put("x-client", "wrapper-app")
        var x_permission_value: String = "";

        // Builds the x-permissions value. For example,
        // ["news","remaining_subscription_days_5","sport"] becomes "news,sport,", and the trailing
        // comma is then removed. Non-string entries are skipped, and a missing list gives "".
        val user_selected_permissions = UserConfigurationManager.getPropertySerializable(this@InAppBrowser, "user_selected_permissions") as? ArrayList<*>
        val stringBuilder = StringBuilder()
        if (user_selected_permissions != null) {
            for (permission in user_selected_permissions) {
                if (permission is String) {
                    if(!permission.contains("remaining_subscription_days")) {
                        stringBuilder.append(permission + ",")
                    }
                }
            }
        }

        //Remove last comma
        if (stringBuilder.isNotEmpty()) {
            stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(","))
        }

        x_permission_value = stringBuilder.toString()
        extraHeaders.put("x-permissions", x_permission_value)
        // ownHost is null when no region is stored or its value has no host. isOwnHost then fails
        // for every host, so link clicks get default handling and auth requests are cancelled.
        val ownHost = Uri.parse(user_selected_region?.currSchemeAndHost ?: "").host

        myweb?.webViewClient = (object : WebViewClient() {
            // Links on the region's host are loaded by hand so the extra headers go with them.
            // Returning true stops the WebView from also loading the link without them.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (request == null || !isOwnHost(request.url?.host, ownHost)) {
                    return super.shouldOverrideUrlLoading(view, request)
                }
                view?.loadUrl(request.url.toString(), extraHeaders)
                return true
            }

            // String-based overload called by older WebView versions, with the same host rule as
            // the request-based one.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url == null || !isOwnHost(Uri.parse(url).host, ownHost)) {
                    return super.shouldOverrideUrlLoading(view, url)
                }
                view?.loadUrl(url,extraHeaders)
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The swipe-refresh spinner is shown from page start to page finish. It is not
                // wired to a pull-to-refresh reload here.
                refreshLayout?.isRefreshing = true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                refreshLayout?.isRefreshing = false
            }

            // Credentials from string resources are sent only to the region's own host. Challenges
            // from every other host are cancelled.
            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                if (isOwnHost(host, ownHost)) {
                    handler.proceed(getString(R.string.htaccess_username), getString(R.string.htaccess_password));
                } else {
                    handler.cancel()
                }
            }
        })
        myweb?.webChromeClient = WebChromeClient()

        myweb?.settings?.javaScriptEnabled = true
        myweb?.settings?.useWideViewPort = true
        // Cached copies are used whenever present, even if expired, so the refresh button may show
        // cached content.
        myweb?.settings?.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

        // The first load carries the same headers as later same-host navigations.
        myweb?.loadUrl(mUrl, extraHeaders)

        val shareButton = findViewById<ImageView>(R.id.share_web_view)
        shareButton?.setOnClickListener() {
            startShare("", mUrl)
        }
        val refreshButton = findViewById<ImageView>(R.id.refresh_web_view)
        refreshButton?.setOnClickListener() {
            myweb?.loadUrl(mUrl, extraHeaders)
        }

        val backward = findViewById<ImageView>(R.id.navigation_web_view_back)
        val forward = findViewById<ImageView>(R.id.navigation_web_view_forward)
        backward?.setOnClickListener {
            myweb?.goBack()
        }
        forward?.setOnClickListener {
            myweb?.goForward()
        }

        super.onCreate(savedInstanceState)
    }

    private fun isOwnHost(host: String?, ownHost: String?): Boolean {
        // Compares case-insensitively, so "Example.org" matches "example.org". A null ownHost
        // always yields false, even when host is null too.
        return ownHost != null && ownHost.equals(host, ignoreCase = true)
    }

    private fun startShare(subject: String, text: String) {

        // Plain-text share of the subject and text, offered through a chooser titled "TEILEN".
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.type = "text/plain"
        // NEW_TASK lets the chosen target open in its own task rather than this activity's.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        startActivity(Intent.createChooser(intent, "TEILEN"))
    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Keys match those read in onCreate, so a recreated activity restores the starting URL and
        // headings instead of the intent's values.
        outState.putString("URL", mUrl)
        outState.putString("overline", overlineText)
        outState.putString("headline", headlineText)
        super.onSaveInstanceState(outState)
    }
}

/*
 * Shows one web page, passed in the "URL" extra, in a WebView and sends every navigation through
 * openLink. onCreate reads the stored region and takes its host as the app's own host. It then
 * builds a header map holding a SHA-512 value of the token plus that scheme-and-host, and two
 * client markers. openLink loads links on that host with the headers and other web links without
 * them, and hands non-web schemes to other apps.
 */
package elnevo.interred.de.apppublishing

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager

import pridano.interred.de.datalibrary.data.RegionData

import com.crashlytics.android.Crashlytics

import java.util.HashMap

class ArticleViewModeActivity : BaseActivity() {
    private val TAG = ArticleViewModeActivity::class.java.simpleName

    var urlToData = ""
    var extraHeaders = HashMap<String, String>()
    /**
     * Host of the region's scheme-and-host. It stays null when no region is stored, because
     * parsing an empty string gives no host, and then no link gets the headers.
     */
    private var ownHost: String? = null

    override fun onStart() {
        // Logging errors are swallowed so the lifecycle call still reaches super.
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = intent
        val extras = intent.extras
        if (extras != null) {
            this.urlToData = extras.getString("URL", "")
        }

        // Phones are locked to portrait; tablets keep any orientation.
        if (!isTablet) {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        val selectedRegion = UserConfigurationManager.getPropertySerializable(this, "user_selected_region")

        var regionData: RegionData? = null
        if (selectedRegion is RegionData) {
            regionData = selectedRegion
        }

        extraHeaders = HashMap<String, String>()
        ownHost = Uri.parse(regionData?.currSchemeAndHost ?: "").host

        // With no stored region the safe call yields null, and string concatenation appends the
        // text null to the token before hashing.
        val toBeHashed = NetworkUtils.getTheToken() + regionData?.currSchemeAndHost
        extraHeaders["X-TOKEN"] = AppUtils.sha512(toBeHashed)
        extraHeaders["HTTP-X-CLIENT"] = "wrapper-app"
        setContentView(R.layout.article_view_mode_activity)
        val webView = findViewById<WebView>(R.id.article_view_web_view)

        extraHeaders["x-client"] = "wrapper-app"

        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.domStorageEnabled = true
        // Both overloads return true, so the WebView never follows a link itself; openLink reloads
        // every navigation and decides whether the headers go along.
        webView?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                openLink(view, request?.url.toString())
                return true
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                openLink(view, url)
                return true
            }
        }
        webView?.settings?.useWideViewPort = true;
        webView?.settings?.setSupportZoom(true);
        // With wide viewport and overview mode the page starts zoomed out to its full width; pinch
        // zoom stays on while the on-screen zoom buttons are hidden.
        webView?.settings?.loadWithOverviewMode = true;
        webView?.settings?.builtInZoomControls = true;
        webView?.settings?.displayZoomControls = false;
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        webView?.webChromeClient = WebChromeClient()
        // The first page takes the same route, so it gets the headers only when its host matches
        // ownHost.
        openLink(webView, urlToData)

        findViewById<ImageView>(R.id.close_article_image_view)?.setOnClickListener {
            finish()
        }

    }

    /**
     * Links on the app's own host load with the app's headers and other web links without them;
     * any other scheme (mail, phone, another app) goes to the app that handles it.
     */
    private fun openLink(webView: WebView?, url: String?) {
        val uri = Uri.parse(url ?: return)
        if (uri.scheme != "http" && uri.scheme != "https") {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
            }
        } else if (ownHost != null && ownHost.equals(uri.host, ignoreCase = true)) {
            webView?.loadUrl(url, extraHeaders)
        } else {
            webView?.loadUrl(url)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }
}

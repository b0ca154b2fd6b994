/*
 * Loads the given address in a WebView with JavaScript on, after buildContentUrl makes it absolute
 * without the output parameter. HTTP authentication is answered with the configured credentials
 * only for the host of that same address, and other hosts get WebViewClient's default handling.
 */
package elnevo.interred.de.apppublishing.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import android.webkit.WebViewClient

import elnevo.interred.de.apppublishing.R

/**
 * Shows the web page at url; links open inside the same view.
 */
class WebViewFragment : BaseFragment() {
    private var url: String? = null

    companion object {
        @JvmStatic
        fun newInstance(url: String?): WebViewFragment {
            val fragment = WebViewFragment()
            val bundle = Bundle()
            bundle.putString("URL", url)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun setArguments(args: Bundle?) {
        url = args?.getString("URL")
        super.setArguments(args)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.web_view_fragment, container, false)
        val webView = view.findViewById<WebView>(R.id.fragment_web_view)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                val ctx = context
                val startUrl = url
                // The allowed host is worked out again from the start url on each challenge and is
                // null once detached. Example: a start url on host A lets a challenge from A
                // proceed, while one from host B falls to the default.
                val allowedHost = if (ctx != null && startUrl != null) Uri.parse(buildContentUrl(ctx, startUrl, false)).host else null
                if (allowedHost != null && host.equals(allowedHost, ignoreCase = true)) {
                    handler.proceed(getString(R.string.htaccess_username), getString(R.string.htaccess_password))
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                }
            }
        }
        val theUrl = url
        // Nothing is loaded without a url.
        if (theUrl != null && context != null) {
            webView.loadUrl(buildContentUrl(requireContext(), theUrl, false))
        }
        return view
    }
}

/*
 * Shows a list of content rows loaded as JSON and provides buildContentUrl, which turns a relative
 * or absolute address into the full request url used here, in KioskFragment and in
 * WebViewFragment. onCreateView creates one ListContentAdapter per view and starts a load;
 * pull-to-refresh loads again with invalidate set. handleFetchedJson sorts the root's children in
 * place and hands the whole response to the adapter.
 */
package elnevo.interred.de.apppublishing.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.adapter.ListContentAdapter
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract

import pridano.interred.de.datalibrary.data.ResponseObject

/**
 * A list of content rows (teasers, an article, a gallery...) loaded from the JSON at url.
 */
class ListContentFragment : BaseFragment() {
    private var title: String? = null
    private var url: String? = null
    /**
     * Passed on to ListContentAdapter; false when the argument is absent.
     */
    private var isSearch = false
    private var adapter: ListContentAdapter? = null
    private var refreshLayout: SwipeRefreshLayout? = null

    companion object {
        const val CONTENT_JSON_LOADER = 800

        @JvmStatic
        fun newInstance(title: String?, url: String?, isSearch: Boolean): ListContentFragment {
            val fragment = ListContentFragment()
            val bundle = Bundle()
            bundle.putString("title", title)
            bundle.putString("URL", url)
            bundle.putBoolean("search", isSearch)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun setArguments(args: Bundle?) {
        title = args?.getString("title")
        url = args?.getString("URL")
        // getBoolean already defaults to false; the elvis operator covers a null bundle.
        isSearch = args?.getBoolean("search", false) ?: false
        super.setArguments(args)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.list_content_fragment, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.list_content_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Created once per view and kept, so each later result goes through setData instead of a
        // new adapter.
        adapter = ListContentAdapter(childFragmentManager, isSearch)
        recyclerView.adapter = adapter
        refreshLayout = view.findViewById(R.id.list_content_swipe_refresh_layout)
        refreshLayout?.setOnRefreshListener { updateData(true) }
        updateData(false)
        return view
    }

    /**
     * Loads the list again: from the cache and the server, or from the server only when
     * invalidate is set.
     */
    fun updateData(invalidate: Boolean) {
        val context = context ?: return
        val theUrl = url ?: return
        // invalidate chooses load type 1, otherwise type 2 is used.
        fetchJson(buildContentUrl(context, theUrl), CONTENT_JSON_LOADER, if (invalidate) 1 else 2, 1, true)
    }

    override fun handleFetchedJson(url: String?, id: Int, loadType: Int, result: Any?) {
        if (id == CONTENT_JSON_LOADER && result is ResponseObject) {
            refreshLayout?.isRefreshing = false
            val root = result.dataObject
            // The children are replaced by their sorted order before the adapter sees the
            // response; a null root is passed on as it is.
            if (root != null) {
                root.children = sortChildren(root)
            }
            adapter?.setData(result)
        }
    }
}

/**
 * A relative url is joined to the base url (URLS row "base", else string base_url); the app's
 * output parameter is added, if asked for, when the url lacks it.
 */
internal fun buildContentUrl(context: Context, url: String, addOutputParam: Boolean = true): String {
    var absoluteUrl = url
    // Anything starting with http, https included, counts as absolute and is kept unchanged.
    if (!url.startsWith("http")) {
        var baseUrl = context.getString(R.string.base_url)
        // A row of the URL table with KEY base overrides the base_url string, but only when its
        // VALUE is not empty.
        val cursor = context.contentResolver.query(ConfigContract.UrlEntry.CONTENT_URI, arrayOf("VALUE"), "KEY = ?", arrayOf("base"), null)
        if (cursor != null) {
            if (cursor.moveToFirst() && !cursor.getString(cursor.getColumnIndex("VALUE")).isNullOrEmpty()) {
                baseUrl = cursor.getString(cursor.getColumnIndex("VALUE"))
            }
            cursor.close()
        }
        // The relative url is joined to the base through NetworkUtils.buildNetworkUri.
        absoluteUrl = NetworkUtils.buildNetworkUri(baseUrl, url).toString()
    }
    val outputKey = context.getString(R.string.server_app_output_param_key)
    // The text check keeps the parameter from being added twice. With key k and value v,
    // list?page=2 becomes list?page=2&k=v and list becomes list?k=v, while a url already holding
    // k= stays as it is.
    if (addOutputParam && !absoluteUrl.contains("$outputKey=")) {
        absoluteUrl += (if (absoluteUrl.contains("?")) "&" else "?") + outputKey + "=" + context.getString(R.string.server_app_output_param_value)
    }
    return absoluteUrl
}

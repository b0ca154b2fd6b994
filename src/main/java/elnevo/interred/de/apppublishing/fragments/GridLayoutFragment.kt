/*
 * Loads list content from a JSON URL and shows it in a grid through ListContentAdapter. Its
 * settings come from the Bundle that newInstance writes and setArguments reads back into fields,
 * so they are set before onCreateView. The first load passes load type 2 and pull to refresh
 * passes 1, both through fetchJson under GRID_JSON_LOADER. handleFetchedJson stops the refresh
 * spinner, sorts the root's children and hands the response to the adapter.
 */
package elnevo.interred.de.apppublishing.fragments

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.adapter.ListContentAdapter

import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.data.ResponseObject

/**
 * The items of a grid (a ressort, a news ticker segment, search results) loaded from the JSON at
 * url, one column in portrait and two in landscape or on tablets.
 */
class GridLayoutFragment : BaseFragment() {
    private var sourceType: String? = null
    private var template: String? = null
    private var setName: String? = null
    private var search = false
    private var url: String? = null
    private var pullToRefresh = true
    private var ressortFilterActivated = false
    private var orientation = Configuration.ORIENTATION_PORTRAIT
    private var adapter: ListContentAdapter? = null
    private var refreshLayout: SwipeRefreshLayout? = null

    companion object Factory {
        /**
         * Id passed to fetchJson and checked in handleFetchedJson, so that only this fragment's
         * grid request is taken as its result.
         */
        const val GRID_JSON_LOADER = 900

        fun newInstance(
            sourceType: String?, template: String?, set: String?, search: Boolean, url: String?,
            data: DataObjectRefactored?, pullToRefresh: Boolean, ressortFilterActivated: Boolean, orientation: Int
        ): GridLayoutFragment {
            val fragment = GridLayoutFragment()
            val bundle = Bundle()
            bundle.putString("source_type", sourceType)
            bundle.putString("template", template)
            bundle.putString("set", set)
            bundle.putBoolean("search", search)
            bundle.putString("URL", url)
            bundle.putSerializable("data", data)
            bundle.putBoolean("pull_to_refresh", pullToRefresh)
            bundle.putBoolean("ressort_filter_activated", ressortFilterActivated)
            bundle.putInt("orientation", orientation)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Reading the fields here fills them whenever arguments are set, so the keys and types must
     * match those newInstance writes. Missing keys fall back to the defaults given here, for
     * example pull to refresh on. Null args leave the fields as they are.
     */
    override fun setArguments(args: Bundle?) {
        if (args != null) {
            sourceType = args.getString("source_type")
            template = args.getString("template")
            setName = args.getString("set")
            search = args.getBoolean("search", false)
            url = args.getString("URL")
            pullToRefresh = args.getBoolean("pull_to_refresh", true)
            ressortFilterActivated = args.getBoolean("ressort_filter_activated", false)
            orientation = args.getInt("orientation", Configuration.ORIENTATION_PORTRAIT)
        }
        super.setArguments(args)
    }

    fun getSearch(): Boolean {
        return search
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.grid_layout_fragment, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.grid_recycler_view)
        // Two columns on a tablet in any orientation or in landscape, and one otherwise. The
        // orientation is the value passed in, not one read from the current configuration.
        val spanCount = if (isTablet || orientation == Configuration.ORIENTATION_LANDSCAPE) 2 else 1
        recyclerView.layoutManager = GridLayoutManager(context, spanCount)
        adapter = ListContentAdapter(childFragmentManager, search)
        recyclerView.adapter = adapter
        refreshLayout = view.findViewById(R.id.grid_swipe_refresh_layout)
        // When disabled, the swipe gesture does nothing and only the initial load runs.
        refreshLayout?.isEnabled = pullToRefresh
        refreshLayout?.setOnRefreshListener { loadData(1) }
        loadData(2)
        return view
    }

    private fun loadData(loadType: Int) {
        // Returns without fetching when the fragment has no context or no URL was given.
        val context = context ?: return
        val theUrl = url ?: return
        // The stored url is passed through buildContentUrl with the current context before the
        // fetch.
        fetchJson(buildContentUrl(context, theUrl), GRID_JSON_LOADER, loadType, 1, true)
    }

    override fun handleFetchedJson(url: String?, id: Int, loadType: Int, result: Any?) {
        // Results with another id or of another type are ignored, and the refresh spinner is left
        // as it is.
        if (id == GRID_JSON_LOADER && result is ResponseObject) {
            refreshLayout?.isRefreshing = false
            val root = result.dataObject
            if (root != null) {
                // The children are replaced by sortChildren's result before setData, so the
                // adapter only ever receives the sorted order.
                root.children = sortChildren(root)
            }
            adapter?.setData(result)
        }
    }
}

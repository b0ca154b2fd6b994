/*
 * Loads the kiosk JSON into a list of issues and keeps the downloads button's count and background
 * in step with the stored PDFs. onCreateView wires the views, starts a load and sets the button at
 * once from the local store. The base class's fetchJson answers through handleFetchedJson, which
 * stops the refresh spinner, builds the tablet or smartphone adapter from the sorted issues and
 * counts again. onActivityResult recounts for any request code, so the button is refreshed after
 * any screen this fragment started for a result.
 */
package elnevo.interred.de.apppublishing.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import elnevo.interred.de.apppublishing.DownloadedIssuesActivity
import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.adapter.KioskIssueSmartphoneAdapter
import elnevo.interred.de.apppublishing.utils.contracts.PdfContract
import elnevo.interred.de.apppublishing.viewholder.KioskIssueTabletAdapter

import pridano.interred.de.datalibrary.data.ResponseObject

/**
 * The kiosk of the main screen: the issues of the kiosk JSON at url and a button to the
 * downloaded issues that counts them.
 */
class KioskFragment : BaseFragment() {
    /**
     * Read from the arguments in setArguments; while it is null, fetchData does nothing.
     */
    private var url: String? = null
    private var title: String? = null
    private var recyclerView: RecyclerView? = null
    private var refreshLayout: SwipeRefreshLayout? = null
    private var downloadedIssuesButton: Button? = null

    companion object {
        /**
         * Passed to fetchJson as the loader id and matched in handleFetchedJson, so results of any
         * other load are ignored here.
         */
        const val KIOSK_JSON_LOADER = 600
        const val DOWNLOADED_ISSUES_REQUEST_CODE = 234

        @JvmStatic
        fun newInstance(url: String?, title: String?): KioskFragment {
            val fragment = KioskFragment()
            val bundle = Bundle()
            bundle.putString("URL", url)
            bundle.putString("title", title)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Copies the values into fields as soon as arguments are set, before onCreateView runs; the
     * keys must match those written by newInstance.
     */
    override fun setArguments(args: Bundle?) {
        url = args?.getString("URL")
        title = args?.getString("title")
        super.setArguments(args)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.kiosk_fragment, container, false)
        recyclerView = view.findViewById(R.id.kiosk_issues_recycler_view)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        refreshLayout = view.findViewById(R.id.kiosk_swipe_refresh_layout)
        // Pull-to-refresh uses load type 1, the type ListContentFragment uses when it invalidates;
        // the first load in onCreateView uses 2.
        refreshLayout?.setOnRefreshListener { fetchData(1) }
        downloadedIssuesButton = view.findViewById(R.id.button_kiosk_downloaded_issues)
        downloadedIssuesButton?.setOnClickListener {
            startActivityForResult(Intent(activity, DownloadedIssuesActivity::class.java), DOWNLOADED_ISSUES_REQUEST_CODE)
        }
        fetchData(2)
        updateMyDownloadButton()
        return view
    }

    private fun fetchData(loadType: Int) {
        // Returns quietly when detached or without a url, and the refresh spinner is then left as
        // it is.
        val context = context ?: return
        val theUrl = url ?: return
        fetchJson(buildContentUrl(context, theUrl), KIOSK_JSON_LOADER, loadType, 1, true)
    }

    override fun handleFetchedJson(url: String?, id: Int, loadType: Int, result: Any?) {
        if (id == KIOSK_JSON_LOADER && result is ResponseObject) {
            refreshLayout?.isRefreshing = false
            // The spinner is stopped before this check, so it ends even when the result holds no
            // object of type 43 and the method returns here.
            val issues = getDataObjectByType(result.dataObject, 43) ?: return
            // Both adapters get the children already sorted by sortChildren; isTablet comes from
            // the base class.
            recyclerView?.adapter = if (isTablet) KioskIssueTabletAdapter(sortChildren(issues)) else KioskIssueSmartphoneAdapter(sortChildren(issues))
            updateMyDownloadButton()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        updateMyDownloadButton()
    }

    /**
     * Shows the number of downloaded issues on the button, greyed while there is none.
     */
    fun updateMyDownloadButton() {
        val context = context ?: return
        val button = downloadedIssuesButton ?: return
        // Counts the rows of the PDF table; a null cursor leaves the button unchanged.
        val cursor = context.contentResolver.query(PdfContract.PdfEntry.CONTENT_URI, null, null, null, null) ?: return
        val numIssues = cursor.count
        cursor.close()
        button.background = ResourcesCompat.getDrawable(
            resources,
            if (numIssues == 0) R.drawable.kiosk_button_downloaded_issues_background_inactive else R.drawable.kiosk_button_downloaded_issues_background,
            context.theme
        )
        // Example: with 0 rows the inactive background is set and the format string my_downloads
        // receives 0; with 3 rows it gets the active background and 3.
        button.text = String.format(getString(R.string.my_downloads), numIssues)
    }
}

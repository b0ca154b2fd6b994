/*
 * Shows the locally cached downloads as a list built from a content-provider query, and lets the
 * user open an item or swipe it away with an undo window. updateData reads every cached row,
 * groups issues and PDF supplements into a map for the adapter, and subscribes to
 * download-progress LiveData so the list is redrawn while an issue downloads. A bound content
 * service supplies the binder that answers download-state questions; it is bound in onCreateView
 * and unbound in onDestroyView. A swipe removes the row from the adapter at once, and the real
 * delete goes to a view model only when the snackbar closes without undo.
 */
package elnevo.interred.de.apppublishing.fragments

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import elnevo.interred.de.apppublishing.ContentService
import elnevo.interred.de.apppublishing.ContentServiceInterface
import elnevo.interred.de.apppublishing.OfflineReaderActivity
import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.SimplePdfReader
import elnevo.interred.de.apppublishing.WebViewPdfReader
import elnevo.interred.de.apppublishing.adapter.MyDownloadsRefactoredAdapter
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.TrackingManager
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract.OfflineDocumentCache.CONTENT_URI
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract.OfflineDocumentCache.IMAGE_URL
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract.OfflineDocumentCache.LOCAL_PATH
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract.OfflineDocumentCache.OFFLINE_URL
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract.OfflineDocumentCache.ONLINE_URL
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract.OfflineDocumentCache.REGION
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract.OfflineDocumentCache.RELEASE_DATE
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract.OfflineDocumentCache.SUBTITLE
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract.OfflineDocumentCache.TITLE
import elnevo.interred.de.apppublishing.utils.liveData.AccessorLiveDataIssueDownloadProgress
import elnevo.interred.de.apppublishing.utils.viewModel.ViewModelDeleteIssueOrPdf
import pridano.interred.de.datalibrary.data.MyDownloadsRefactoredDataClass
import pridano.interred.de.datalibrary.data.RegionData
import com.google.android.material.snackbar.Snackbar
import java.util.Date

/**
 * Acts as the adapter's click listener, so taps on rows arrive in onItemHolderClicked.
 */
class MyDownloadsRefactored : BaseFragment(), MyDownloadsRefactoredAdapter.OnItemHolderClick {

    /**
     * Null until onServiceConnected runs and again after a disconnect; callers compare with ==
     * true, so a missing binder counts as false.
     */
    private var binder: ContentServiceInterface? = null
    lateinit var container: View
    var title = ""
    /**
     * Filled by updateData with the offline URL of each cursor row; the progress observer ignores
     * events whose key is not in this list.
     */
    val dataToShow = ArrayList<String>()
    val adapter = MyDownloadsRefactoredAdapter(this)
    var recycler: RecyclerView? = null
    var deleteIssueOrPdfModel: ViewModelDeleteIssueOrPdf? = null
    var mostRecentlyDeletedDownloadObject: MyDownloadsRefactoredDataClass? = null
    var latestSnackbar: Snackbar? = null
    /**
     * Set when the user taps undo on the current snackbar, so onDestroyView can tell whether a
     * pending delete is still open.
     */
    var latestSnackbarActionTaken = false

    companion object {
        /**
         * Puts the title into the arguments bundle; setArguments below reads it back into the
         * title field.
         */
        fun newInstance(title: String): MyDownloadsRefactored {
            val fragment = MyDownloadsRefactored()
            val args = Bundle()
            args.putString("title", title)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Reads the title as soon as arguments are attached, falling back to an empty string when the
     * key is absent.
     */
    override fun setArguments(args: Bundle?) {
        if (args != null) {
            title = args.getString("title", "")
        }
        super.setArguments(args)
    }

    /**
     * Offline URLs ending in .pdf open straight from local storage; any other item gets a dialog
     * with reading options, showing cover title and subtitle only when each is non-null.
     */
    override fun onItemHolderClicked(
        offlineUrl: String,
        onlineUrl: String,
        region: String,
        coverTitle: String?,
        coverSubtitle: String?
    ) {
        TrackingManager.getInstance().trackEventNew(context, "epaper_downloads", "click", offlineUrl, 0)
        //if url is PDF, immediately open
        if (offlineUrl.endsWith(".pdf")) {
            openSupplement(offlineUrl)
        } else {
            val d = DialogReformed()
            if (coverTitle != null) {
                d.setTitle(coverTitle, DialogReformed.Bold)
            }
            if (coverSubtitle != null) {
                d.setMessage(coverSubtitle, DialogReformed.Small)
            }
            // The online option is offered only if the network is up while the dialog is built,
            // and its action checks again on tap because the connection may drop while the dialog
            // is open.
            if (AppUtils.isNetworkOnline(context)) {
                d.addAction(DialogReformed.DialogAction(
                    "Online mit Artikelmodus"
                ) {

                        if (AppUtils.isNetworkOnline(context)) {

                            val viewerIntent = Intent(context, WebViewPdfReader::class.java)
                            viewerIntent.putExtra("lock_orientation", true)
                            viewerIntent.putExtra("URL", onlineUrl)
                            viewerIntent.putExtra("offline_url", offlineUrl)

                            startActivity(viewerIntent)
                            val activity = context as? Activity
                            activity?.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing)
                        }
                    }
                )
            }
            d.addAction(DialogReformed.DialogAction(
                "PDF blättern"
            ) {

                    val viewerIntent = Intent(context, OfflineReaderActivity::class.java)
                    // A relative offline URL is resolved against the scheme and host of the region
                    // stored under user_selected_region; the stored value is cast to RegionData,
                    // so a missing or different value throws here.
                    val url = if (offlineUrl.startsWith("http")) {
                        offlineUrl
                    } else {
                        val baseURI = (UserConfigurationManager.getPropertySerializable(
                            activity as Context,
                            "user_selected_region"
                        ) as RegionData).currSchemeAndHost
                        NetworkUtils.buildNetworkUri(baseURI, offlineUrl).toString()
                    }

                    viewerIntent.putExtra("URL", url)
                    viewerIntent.putExtra("URL", onlineUrl)
                    viewerIntent.putExtra("offline_url", url)
                    viewerIntent.putExtra("region_key", region)
                    startActivity(viewerIntent)
                    val activity = context as? Activity
                    activity?.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing)
                }
            )
            d.addAction(DialogReformed.DialogAction("Abbrechen"))
            // fragmentManager is forced non-null, so this must run while the fragment is attached.
            d.show(fragmentManager!!, "TAG")
        }
    }

    /**
     * Looks up the local file path for the given offline URL and opens it in SimplePdfReader; if
     * no row matches or the path is empty, nothing happens.
     */
    private fun openSupplement(offlineUrl: String) { //check if the supplement is in database
        val projection = arrayOf(LOCAL_PATH)
        val selection = "$OFFLINE_URL = ?"
        val selectionArgs = arrayOf(offlineUrl)
        var localpath = ""
        //query the database
        val c = (activity as Context).contentResolver.query(CONTENT_URI, projection, selection, selectionArgs, null)
        if (c != null) {
            if (c.count > 0) {
                c.moveToFirst()
                // Only the first matching row is used when several share the same offline URL.
                localpath = c.getString(c.getColumnIndex(LOCAL_PATH))
            }
            c.close()
        }
        //check if the supplement is in storage
        if (localpath != "" && context != null) { //exists - open the file
            val i = Intent(activity, SimplePdfReader::class.java)
            val b = Bundle()
            b.putString("localpath", localpath)
            i.putExtras(b)
            startActivity(i)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view model is scoped to this fragment and later receives the confirmed deletes from
        // preDeleteItem.
        deleteIssueOrPdfModel = ViewModelProviders.of(this).get(ViewModelDeleteIssueOrPdf::class.java)
        val rootView = inflater.inflate(R.layout.my_downloads_refactored, container, false)
        this.container = rootView

        val recycler = rootView.findViewById<RecyclerView>(R.id.my_downloads_refactored_recycler_view)
        this.recycler = recycler

        // Drag flags are 0, so only left swipes start and no drag ever reaches onMove.
        val callback = object : ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                preDeleteItem(viewHolder)
            }

            override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                // Only rows with view type 1 can be swiped; every other row returns 0 and stays
                // put.
                return if (viewHolder.itemViewType != 1) {
                    0
                } else { // Swipe only allowed over issue
                    super.getSwipeDirs(recyclerView, viewHolder)
                }
            }
        }
        ItemTouchHelper(callback).apply {
            attachToRecyclerView(recycler)
        }

        // Bind Content Service
        val activity = activity
        // Binding is asynchronous, so binder stays null until the connection callback fires, and
        // the updateData call below may run without it.
        activity?.bindService(Intent(activity, ContentService::class.java), mConnection, Context.BIND_AUTO_CREATE)

        //fetch data

        updateData()
        return rootView
    }

    /**
     * Refreshes the list each time the fragment returns to the foreground, so downloads finished
     * or removed elsewhere show up.
     */
    override fun onResume() {
        updateData()
        super.onResume()
    }

    private fun updateData() { //fetch data
        val projection = arrayOf(
            ONLINE_URL, OFFLINE_URL, IMAGE_URL, RELEASE_DATE, REGION, SUBTITLE, TITLE
        )
        // Returns without touching the list when there is no context or the query yields no
        // cursor.
        val c = this.context?.contentResolver?.query(CONTENT_URI, projection, null, null, null) ?: return
        // Issues are keyed by their release date, PDF supplements by the negated release date
        val dataModel: HashMap<Long, ArrayList<MyDownloadsRefactoredDataClass>> = HashMap()
        if (c.count > 0) {
            c.moveToFirst()
            dataToShow.clear()
            do {
                val onlineUrl = c.getString(c.getColumnIndex(ONLINE_URL))
                val offlineUrl = c.getString(c.getColumnIndex(OFFLINE_URL))
                val iconUrl = c.getString(c.getColumnIndex(IMAGE_URL))
                val releaseDateLong = c.getLong(c.getColumnIndex(RELEASE_DATE))
                val region = c.getString(c.getColumnIndex(REGION))
                val title = c.getString(c.getColumnIndex(TITLE))
                val subtitle = c.getString(c.getColumnIndex(SUBTITLE))
                val releaseDate = Date(releaseDateLong)
                val currentObject = MyDownloadsRefactoredDataClass(
                    onlineUrl, offlineUrl, iconUrl, releaseDate, region, title, subtitle
                )
                // Rows with a null or empty offline URL stay out of the map, though their URL
                // still goes to dataToShow. Example: a row dated 1000 whose offline URL ends in
                // .pdf lands under key -1000, while an issue with that date lands under 1000, so
                // they fall into separate lists.
                if (currentObject.offlineUrl != null && currentObject.offlineUrl != "") {
                    if (!currentObject.offlineUrl!!.endsWith(".pdf")) {
                        if (dataModel[releaseDateLong] == null) {
                            dataModel[releaseDateLong] = ArrayList()
                        }
                        // The contains check keeps an object equal to one already stored from
                        // being added twice under the same key.
                        if (dataModel[releaseDateLong]?.contains(currentObject) == false) {
                            dataModel[releaseDateLong]?.add(currentObject)
                        }
                    } else {
                        if (dataModel[-releaseDateLong] == null) {
                            dataModel[-releaseDateLong] = ArrayList()
                        }
                        if (dataModel[-releaseDateLong]?.contains(currentObject) == false) {
                            dataModel[-releaseDateLong]?.add(currentObject)
                        }
                    }
                }
                dataToShow.add(offlineUrl)
            } while (c.moveToNext())
        }
        // The adapter receives the whole map, empty when the cursor had no rows; layout manager
        // and adapter are reassigned on every call.
        adapter.setData(dataModel)
        recycler?.setHasFixedSize(true)
        recycler?.layoutManager = LinearLayoutManager(context)
        recycler?.adapter = adapter
        // Local to this call and shared by every event the observer registered below receives.
        var reloaded = false
        AccessorLiveDataIssueDownloadProgress.data.observe(
                this,
                object : Observer<Pair<String, HashMap<String, Int>?>> {
                    override fun onChanged(t: Pair<String, HashMap<String, Int>?>?) {
                        if (t != null) {
                            if (dataToShow.contains(t.first)) {
                                // Trace: while reloaded is false, events for a running download
                                // redraw the list; the first event that finds the download
                                // complete sets reloaded to true, after which running events are
                                // ignored but complete ones still redraw.
                                if ((!reloaded && binder?.isDownloadRunning(t.first) == true) ||
                                    binder?.checkIfIssueDownloadIsComplete(t.first) == true
                                ) {
                                    reloaded = binder?.checkIfIssueDownloadIsComplete(t.first) == true
                                    adapter.notifyDataSetChanged()
                                }
                            }
                        }
                    }
                })

        // Closed only after the loop and the adapter update, once every value has been copied out
        // of the cursor.
        c.close()
    }

    /**
     * Stores the service's binder on connect and clears it on disconnect; the cast assumes the
     * service hands back a ContentServiceInterface.
     */
    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            binder = service as ContentServiceInterface
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            binder = null
        }
    }

    /**
     * Removes the swiped row from the adapter immediately and shows a snackbar; the stored
     * download is deleted through the view model only if the snackbar closes without undo,
     * otherwise the row is put back.
     */
    private fun preDeleteItem(viewHolder: RecyclerView.ViewHolder?) {
        //get the adapter position of the deleted issue
        val position = viewHolder?.let { recycler?.getChildAdapterPosition(it.itemView) }
        //save the issue for undo
        latestSnackbar = Snackbar.make(container, R.string.issue_deleted, Snackbar.LENGTH_LONG)
        // Captured only by this snackbar's callbacks, so an undo on an earlier snackbar cannot
        // affect this one; the field below mirrors it for onDestroyView.
        var actionTaken = false
        latestSnackbarActionTaken = false
        // A null position means nothing is removed and nothing is deleted later.
        val deletedDownloadObject: MyDownloadsRefactoredDataClass? = if (position != null) adapter.removeItem(position) else null
        mostRecentlyDeletedDownloadObject = deletedDownloadObject
        latestSnackbar?.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                super.onDismissed(transientBottomBar, event)
                if (!actionTaken && position != null) {
                    val b = deletedDownloadObject?.offlineUrl
                    val r = deletedDownloadObject?.region
                    if (b != null && r != null) {
                        // Passes the fragment itself along with the offline URL and the region as
                        // a string.
                        deleteIssueOrPdfModel?.deleteIssueOrPdf(b, r.toString(), this@MyDownloadsRefactored)
                    }
                }
            }
        })
        latestSnackbar?.setAction(R.string.issue_deleted_undo) {
            actionTaken = true
            latestSnackbarActionTaken = true
            // Reinserts the same object removeItem returned; the delete in onDismissed is then
            // skipped because actionTaken is true.
            adapter.addItem(deletedDownloadObject)
        }
        latestSnackbar?.show()
    }

    override fun onDestroyView() {
        //excute delete operation before we leave
        if (latestSnackbar != null) {
            // Only a visible snackbar whose undo was not tapped is dismissed, which fires
            // onDismissed and its delete; an undone or already closed snackbar is left alone.
            if (latestSnackbar?.isShown == true && !latestSnackbarActionTaken) {
                latestSnackbar?.dismiss()
                latestSnackbar = null
            }
        }
        // Removes the progress observers that updateData registered with this fragment as owner.
        AccessorLiveDataIssueDownloadProgress.data.removeObservers(this)

        val activity = activity
        // Matches the bindService call in onCreateView, so the connection is released each time
        // the view is destroyed.
        activity?.unbindService(mConnection)
        super.onDestroyView()
    }
}

/*
 * Shows the user's ressort list and lets the user reorder it by long-press drag and switch single
 * ressorts on or off by tapping. The list comes from RessortsManager and is held in dataToShow,
 * whose index is the adapter position minus one because adapter position 0 is never dragged,
 * dropped onto or mapped into the list. A drag only moves views while it runs. The list is
 * reordered and saved as a whole when the drag ends, while a tap saves only the toggled entity.
 */
package elnevo.interred.de.apppublishing

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import elnevo.interred.de.apppublishing.adapter.RessortsActivityAdapter
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.ItemClickSupport
import elnevo.interred.de.apppublishing.utils.RessortsManager
import elnevo.interred.de.apppublishing.utils.TrackingManager
import elnevo.interred.de.apppublishing.viewholder.SwitchViewHolder
import pridano.interred.de.datalibrary.data.RessortEntity
import pridano.interred.de.datalibrary.data.RessortEntityDatabase
import com.crashlytics.android.Crashlytics

class RessortsActivity : BaseActivity(), ItemClickSupport.OnItemClickListener {

    /**
     * Entries are reordered in clearView and toggled in onItemClicked; adapter position p maps to
     * index p - 1.
     */
    private var dataToShow = ArrayList<RessortEntity>()
    private val TAG = RessortsActivity::class.java.simpleName
    private var sharedPreferences: SharedPreferences? = null

    override fun onDestroy() {
        super.onDestroy()
        // Releases the ressort database instance when this screen goes away.
        RessortEntityDatabase.destroyInstance()
        // Logging errors are swallowed so that they cannot break the lifecycle call.
        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity destroyed")
        } catch (e: Exception) {
        }

    }

    override fun onStart() {
        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity started")
        } catch (e: Exception) {
        }

        super.onStart()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Phones get a fixed orientation and the phone layout; tablets keep rotation and use the
        // tablet layout.
        if (!AppUtils.isTablet(applicationContext)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
            setContentView(R.layout.topics_activity)
        } else {
            setContentView(R.layout.topics_activity_tablet)
        }

        sharedPreferences = this.getSharedPreferences("ressortPreferences", Context.MODE_PRIVATE)

        //setup the toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        AppUtils.colorizeToolbar(toolbar, R.color.toolbar_icon_color, this, null)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        val toolbarTitle = resources.getString(R.string.ressorts_toolbar_title)

        // An empty title resource leaves the toolbar's default title in place.
        if (toolbarTitle != "") {
            setToolbarTitle(toolbarTitle)
        }

        val topicsRecyclerView = findViewById<RecyclerView>(R.id.topicsRecyclerView)
        topicsRecyclerView.layoutManager = LinearLayoutManager(this)

        // Loaded in the user's saved order; the same list object is handed to the adapter below.
        dataToShow = ArrayList(RessortsManager.getUserSortedRessortEntities(applicationContext))
        val ressortsActivityAdapter = RessortsActivityAdapter(dataToShow, application)

        val callback = setUpCallback(ressortsActivityAdapter)

        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(topicsRecyclerView)
        topicsRecyclerView.itemAnimator = DefaultItemAnimator()
        topicsRecyclerView.adapter = ressortsActivityAdapter

        // Taps on rows are routed to onItemClicked.
        ItemClickSupport.addTo(topicsRecyclerView).setOnItemClickListener(this)
    }

    private fun setUpCallback(ressortsActivityAdapter: RessortsActivityAdapter): ItemTouchHelper.Callback {

        return object : ItemTouchHelper.Callback() {
            val adapter = ressortsActivityAdapter

            /**
             * -1 means no drag is in progress; dragFrom keeps the first source position of a drag,
             * dragTo the latest target.
             */
            var dragFrom = -1
            var dragTo = -1

            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                val movementFlags: Int
                // Only rows with a view type above 0 can be dragged, and only up or down; swipe
                // flags are always 0.
                if (viewHolder.itemViewType > 0) {
                    movementFlags = ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
                } else {
                    movementFlags = 0
                }
                return movementFlags
            }

            override fun isLongPressDragEnabled(): Boolean {
                return true
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                val position = target.adapterPosition
                // Dropping onto position 0 is refused, so nothing can be moved above that row.
                if (position == 0) {
                    return false
                }

                if (dragFrom == -1) {
                    dragFrom = viewHolder.adapterPosition
                }
                dragTo = target.adapterPosition

                // Moves only the views; the backing list is changed once, in clearView.
                adapter.notifyItemMoved(viewHolder.adapterPosition, dragTo)
                return true
            }

            /**
             * Never reached, since getMovementFlags grants no swipe direction.
             */
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)

                // Runs once the drag ends; e.g. list [A,B,C,D] at positions 1 to 4, B dragged from
                // 2 to 4: removeAt(1) gives [A,C,D], add(3, B) gives [A,C,D,B], and the whole list
                // is saved.
                if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo) {
                    dataToShow.add(dragTo - 1, dataToShow.removeAt(dragFrom - 1))
                    RessortsManager.deleteAndSetRessortEntities(applicationContext, dataToShow)
                }

                // Reset so the next drag records a fresh start position.
                dragFrom = -1
                dragTo = -1
            }

        }
    }

    override fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View) {

        val viewHolder = recyclerView.getChildViewHolder(v) as SwitchViewHolder

        // Rows without a switch ignore taps.
        if (!viewHolder.hasSwitch()) {
            // the clicked viewholder has no switch
            return
        }

        viewHolder.changeState()
        val id = viewHolder.getId()
        // The entity is flipped and saved only if its id matches the id of the tapped view holder.
        if (dataToShow[position - 1].ressortId == id) {
            dataToShow[position - 1].active = !dataToShow[position - 1].active
            RessortsManager.updateOneEntity(applicationContext, dataToShow[position - 1])
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Reports the toolbar back tap before leaving the screen.
                TrackingManager.getInstance().trackEventNew(this, "navbar",
                        "click_left_item", "navbar_back", 0)
                onBackPressed()
                return true
            }
        }
        return false
    }

    override fun onBackPressed() {
        // no super call: finish and slide the activity out to the right
        this.finish()
        this.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
    }
}

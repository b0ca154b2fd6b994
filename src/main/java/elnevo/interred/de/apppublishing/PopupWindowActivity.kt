/*
 * Lets the user pick one string from a list shown in a RecyclerView. The list, the current
 * selection and the key to store under come from intent extras on first creation and from the
 * saved bundle after recreation, so onSaveInstanceState must write the same three keys. A tap
 * stores the chosen string with UserConfigurationManager, returns it as the RESULT_OK result and
 * finishes.
 */
package elnevo.interred.de.apppublishing

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import elnevo.interred.de.apppublishing.adapter.AccessGroupChooserAdapter
import elnevo.interred.de.apppublishing.utils.ItemClickSupport
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager

import com.crashlytics.android.Crashlytics

/**
 * Activity that shows a popup window with access groups or channels
 */
class PopupWindowActivity : AppCompatActivity(), ItemClickSupport.OnItemClickListener {
    private val TAG = PopupWindowActivity::class.java.simpleName
    /**
     * The strings shown in the list; null when no "popup_data" was supplied, leaving the list
     * empty.
     */
    private var dataShownByAdapter: Array<String>? = null
    private var selectedItem: String? = null
    /**
     * The key under which the chosen value is stored in the user configuration.
     */
    private var constantToSave: String? = null

    override fun onStart() {
        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity Started")
        } catch (e: Exception) {
            // logging failures are ignored
        }
        super.onStart()
    }

    override fun onDestroy() {
        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity destroyed")
        } catch (e: Exception) {
            // logging failures are ignored
        }
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.access_group_chooser_activity)

        if (savedInstanceState == null) {
            val extra = intent.extras

            if (extra != null) {
                dataShownByAdapter = extra.getStringArray("popup_data")
                selectedItem = extra.getString("selected_item")

                constantToSave = extra.getString("popup_save_key")
            }
        } else {
            dataShownByAdapter = savedInstanceState.getStringArray("popup_data")
            selectedItem = savedInstanceState.getString("selected_item")

            constantToSave = savedInstanceState.getString("popup_save_key")
        }

        val recycler = findViewById<RecyclerView>(R.id.recycler_access_chooser)
        recycler?.layoutManager = LinearLayoutManager(this)
        ItemClickSupport.addTo(recycler).onItemClickListener = this

        // indexOf gives -1 when selectedItem is not in the array, and the fallback 0 applies only
        // to a null array; e.g. ["a","b"] with "b" gives 1, with "c" gives -1.
        recycler.adapter = AccessGroupChooserAdapter(dataShownByAdapter, dataShownByAdapter?.indexOf(selectedItem)?: 0)
    }

    override fun onItemClicked(parent: RecyclerView, position: Int, view: View) {
        // position comes from the adapter built from this same array, so it indexes directly into
        // it.
        val item = dataShownByAdapter?.get(position)

        if(item != null) {
            UserConfigurationManager.setProperty(this, constantToSave, item)

            val response = Intent()
            // The result extra reuses the "popup_data" key but now holds the single chosen string,
            // not the array.
            response.putExtra("popup_data", item)
            setResult(Activity.RESULT_OK, response)

            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // These keys must match the ones read in onCreate's restore branch, or the list comes back
        // empty after recreation.
        outState.putStringArray("popup_data", dataShownByAdapter)
        outState.putString("selected_item", selectedItem)

        outState.putString("popup_save_key", constantToSave)
    }
}

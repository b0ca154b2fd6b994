/*
 * Shows the settings rows from the raw resource settings_items through the same ListContentAdapter
 * that content lists use. readSettingsItems parses the JSON array into SettingsItem objects in
 * file order. updateData hands a freshly read list to the adapter each time it is called.
 */
package elnevo.interred.de.apppublishing.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.adapter.ListContentAdapter

import pridano.interred.de.datalibrary.data.SettingsItem

import org.json.JSONArray

/**
 * The settings: segment headers, switches that store a setting and rows that open a page or run
 * an action (res/raw/settings_items.json).
 */
class SettingsFragment : BaseFragment() {
    private var title: String? = null
    private var adapter: ListContentAdapter? = null

    companion object Factory {
        fun newInstance(title: String): SettingsFragment {
            val fragment = SettingsFragment()
            val bundle = Bundle()
            bundle.putString("title", title)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun setArguments(args: Bundle?) {
        title = args?.getString("title")
        super.setArguments(args)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.settings_fragment, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.settings_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // false is passed as the adapter's search flag.
        adapter = ListContentAdapter(childFragmentManager, false)
        recyclerView.adapter = adapter
        updateData()
        return view
    }

    /**
     * Shows the rows again with the settings as stored now.
     */
    fun updateData() {
        val context = context ?: return
        adapter?.setSettingsData(readSettingsItems(context))
    }
}

/**
 * Each call reads and parses the whole resource. A missing key yields an empty string through
 * optString, and text that is not a JSON array, or an element that is not an object, throws
 * JSONException.
 */
internal fun readSettingsItems(context: Context): ArrayList<SettingsItem> {
    val items = ArrayList<SettingsItem>()
    // use closes the reader even when reading fails.
    val json = context.resources.openRawResource(R.raw.settings_items).bufferedReader().use { it.readText() }
    val array = JSONArray(json)
    for (i in 0 until array.length()) {
        val item = array.getJSONObject(i)
        items.add(
            SettingsItem(
                item.optString("type"), item.optString("headline"), item.optString("description"),
                item.optString("default_value"), item.optString("config_constant"), item.optString("url"),
                item.optString("source_type"), item.optString("text_color"), item.optString("action")
            )
        )
    }
    return items
}

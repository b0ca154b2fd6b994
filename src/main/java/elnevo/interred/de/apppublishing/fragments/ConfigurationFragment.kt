/*
 * Shows the settings rows in a vertical list, reusing the settings layout and ListContentAdapter.
 * The rows are read through readSettingsItems each time the view is created. A recreated view
 * therefore shows the items as they read at that moment.
 */
package elnevo.interred.de.apppublishing.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.adapter.ListContentAdapter

/**
 * The app's configuration: the same rows as the settings.
 */
class ConfigurationFragment : BaseFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): ConfigurationFragment {
            return ConfigurationFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.settings_fragment, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.settings_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The second argument is fixed to false here, where GridLayoutFragment passes its search
        // flag.
        val adapter = ListContentAdapter(childFragmentManager, false)
        recyclerView.adapter = adapter
        adapter.setSettingsData(readSettingsItems(requireContext()))
        return view
    }
}

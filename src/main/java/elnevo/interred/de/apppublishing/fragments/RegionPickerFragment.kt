/*
 * Displays one region item from a RegionData object passed as a serialized argument. The factory
 * puts the object in the bundle, setArguments stores it in a field, and onCreateView writes its
 * label and sublabel into the inflated layout.
 */
package elnevo.interred.de.apppublishing.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import elnevo.interred.de.apppublishing.R
import pridano.interred.de.datalibrary.data.RegionData

class RegionPickerFragment : BaseFragment() {
    /**
     * Must be set by setArguments before onCreateView; reading it unset throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var regionData: RegionData

    companion object Factory {
        fun newInstance(data: RegionData): RegionPickerFragment {
            val bundle = Bundle()
            val fragment = RegionPickerFragment()
            bundle.putSerializable("data", data)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun setArguments(bundle: Bundle?) {
        val theData = bundle?.getSerializable("data")
        // Stored only when the bundle holds a RegionData; a missing or different value leaves the
        // field uninitialized.
        if (theData as? RegionData != null) {
            this.regionData = theData as RegionData
        }
        super.setArguments(bundle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.region_picker_single_item, container, false)
        val image = rootView?.findViewById<ImageView>(R.id.region_item_image)
        val textHead = rootView?.findViewById<TextView>(R.id.region_item_label)
        val textLabel = rootView?.findViewById<TextView>(R.id.region_item_sublabel)
        // Both texts are read straight from regionData, which must already hold a value at this
        // point.
        textHead?.setText(regionData.regionLabel)
        textLabel?.setText(regionData.regionSubLabel)
        return rootView
    }
}

/*
 * Builds one radio segment per key and shows, below it, a GridLayoutFragment for the url ending at
 * the same index. Segment buttons get the ids 1 to n, so index i maps to id i+1 and back. The
 * checked-change listener turns the id back into an index for showSegment, which swaps the child
 * grid. keys and urlEndings are paired by index, so a key without an ending shows no grid.
 */
package elnevo.interred.de.apppublishing.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton

import elnevo.interred.de.apppublishing.R

import info.hoang8f.android.segmented.SegmentedGroup

/**
 * A segmented control with one segment per key; the selected segment's url ending is shown as a
 * grid below it. The first segment is selected at the start.
 */
class SegmentedGridLayoutFragment : BaseFragment() {
    private var sourceType: String? = null
    private var template: String? = null
    private var setName: String? = null
    private var urlEndings: ArrayList<String> = ArrayList()
    private var keys: ArrayList<String> = ArrayList()
    private var ressortFilterActivated = false
    /**
     * -1 means no grid has been shown yet; the value blocks a second replace for the same index.
     */
    private var selectedSegment = -1

    companion object Factory {
        fun newInstance(
            sourceType: String?, template: String?, set: String?, urlEndings: ArrayList<String>,
            keys: ArrayList<String>, ressortFilterActivated: Boolean
        ): SegmentedGridLayoutFragment {
            val fragment = SegmentedGridLayoutFragment()
            val bundle = Bundle()
            bundle.putString("source_type", sourceType)
            bundle.putString("template", template)
            bundle.putString("set", set)
            bundle.putStringArrayList("url_endings", urlEndings)
            bundle.putStringArrayList("keys", keys)
            bundle.putBoolean("ressort_filter_activated", ressortFilterActivated)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun setArguments(args: Bundle?) {
        if (args != null) {
            sourceType = args.getString("source_type")
            template = args.getString("template")
            setName = args.getString("set")
            // Missing lists become empty, so the view then has no segments.
            urlEndings = args.getStringArrayList("url_endings") ?: ArrayList()
            keys = args.getStringArrayList("keys") ?: ArrayList()
            ressortFilterActivated = args.getBoolean("ressort_filter_activated", false)
        }
        super.setArguments(args)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.segmented_grid_layout_fragment, container, false)
        val segmentedGroup = view.findViewById<SegmentedGroup>(R.id.segmented_grid_group)
        for (i in keys.indices) {
            val button = inflater.inflate(R.layout.segmented_grid_button, segmentedGroup, false) as RadioButton
            // Example: three keys get the ids 1, 2 and 3, and checking id 2 shows url ending 1.
            button.id = i + 1
            button.text = keys[i]
            segmentedGroup.addView(button)
        }
        // Called after the loop, once the group holds every button.
        segmentedGroup.updateBackground()
        segmentedGroup.setOnCheckedChangeListener { _, checkedId -> showSegment(checkedId - 1) }
        // check(1) fires the listener and so shows index 0. After recreation nothing is checked
        // here, and the grid is left to the child fragment manager's restore.
        if (savedInstanceState == null && keys.size > 0) {
            segmentedGroup.check(1)
        }
        return view
    }

    /**
     * RadioGroup reports a change more than once (also for the button it unchecks), so only a new
     * segment replaces the grid.
     */
    private fun showSegment(index: Int) {
        // Example: with three keys but two url endings, the third segment changes nothing.
        if (index < 0 || index >= urlEndings.size || index == selectedSegment) return
        selectedSegment = index
        val grid = GridLayoutFragment.newInstance(
            sourceType, template, setName, false, urlEndings[index], null, true,
            ressortFilterActivated, resources.configuration.orientation
        )
        // replace keeps a single grid in the container.
        childFragmentManager.beginTransaction().replace(R.id.segmented_grid_container, grid).commit()
    }
}

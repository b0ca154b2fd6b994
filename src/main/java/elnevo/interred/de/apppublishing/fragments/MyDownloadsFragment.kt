/*
 * Hosts MyDownloadsRefactored in a child container; this fragment only supplies the layout and
 * puts the child into it.
 */
package elnevo.interred.de.apppublishing.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import elnevo.interred.de.apppublishing.R

/**
 * The downloaded issues, shown by the downloads screen MyDownloadsRefactored.
 */
class MyDownloadsFragment : BaseFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): MyDownloadsFragment {
            return MyDownloadsFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.my_downloads_fragment, container, false)
        // Only on first creation: after recreation the child fragment manager restores the child
        // itself, and replacing it would drop its restored state.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.my_downloads_container, MyDownloadsRefactored.newInstance(""))
                .commit()
        }
        return view
    }
}

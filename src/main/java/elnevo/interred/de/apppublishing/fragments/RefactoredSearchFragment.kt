/*
 * Container fragment that keeps a search URL taken from its arguments. Each beginSearch call
 * places a ListContentFragment for the query into its own child container, replacing any earlier
 * results.
 */
package elnevo.interred.de.apppublishing.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import elnevo.interred.de.apppublishing.R

class RefactoredSearchFragment : BaseFragment() {
    var searchUrl: String? = null

    companion object Factory {
        fun newInstance(searchUrl: String): RefactoredSearchFragment {
            val fragment = RefactoredSearchFragment()
            val bundle = Bundle()
            bundle.putString("URL",
                searchUrl)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun setArguments(bundle: Bundle?) {
        // Falls back to "" when the bundle lacks "URL", and to null when there is no bundle.
        this.searchUrl = bundle?.getString("URL", "")
        super.setArguments(bundle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.refactored_search_fragment, container, false)
    }

    fun beginSearch(theSearchQuery: String) {
        val nextFragment =
            ListContentFragment.newInstance("", theSearchQuery, true)
        // The child manager keeps the results inside this fragment's layout. replace discards the
        // previous search's fragment before showing the new one.
        this.childFragmentManager.beginTransaction()
            .replace(R.id.fragment_search_container, nextFragment)
            .commit()
    }
}

/*
 * Shows a rating prompt whose button asks the hosting BaseActivity to open the store page.
 */
package elnevo.interred.de.apppublishing.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import elnevo.interred.de.apppublishing.BaseActivity
import elnevo.interred.de.apppublishing.R

/**
 * Asks for a rating; the button opens the app's page in the store.
 */
class RatingFragment : BaseFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): RatingFragment {
            return RatingFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.rating_fragment, container, false)
        // openAppStore receives 0; under any other host activity the tap does nothing.
        view.findViewById<Button>(R.id.rating_button).setOnClickListener {
            (activity as? BaseActivity)?.openAppStore(0)
        }
        return view
    }
}

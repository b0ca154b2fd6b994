package elnevo.interred.de.apppublishing.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import elnevo.interred.de.apppublishing.R

/**
 * The scanner needs a camera and a scanner library, which this build has not: it only says so.
 */
class ScannerFragment : BaseFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): ScannerFragment {
            return ScannerFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.scanner_fragment, container, false)
    }
}

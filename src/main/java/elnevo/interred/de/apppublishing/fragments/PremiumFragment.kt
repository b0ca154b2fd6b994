/*
 * Lists the products read from the PURCHASES table and runs the store's billing flow when one is
 * tapped. onCreateView collects ids and names of rows whose visible is non-zero and whose
 * deactivated is zero into two parallel lists for InAppPurchaseAdapter, which calls
 * onInAppPurchaseClicked with the chosen id. Each tap sets up a new IabHelper, and the purchase
 * flow is launched only after that setup succeeds; every failure path ends in the same dialog.
 */
package elnevo.interred.de.apppublishing.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.adapter.InAppPurchaseAdapter
import elnevo.interred.de.apppublishing.utils.billing.IabHelper
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract

/**
 * The products that can be bought (PURCHASES rows that are visible and not deactivated); a tap
 * starts the store's purchase flow for that product. Access follows from the store's inventory,
 * which the main screen reads at its start.
 */
class PremiumFragment : BaseFragment(), InAppPurchaseAdapter.onInAppPurchaseClickedListener {
    /**
     * Holds the helper created by the latest tap.
     */
    private var iabHelper: IabHelper? = null

    companion object {
        /**
         * Given to launchPurchaseFlow to tag the result of the purchase flow.
         */
        const val PURCHASE_REQUEST_CODE = 10001

        @JvmStatic
        fun newInstance(): PremiumFragment {
            return PremiumFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.premium_fragment, container, false)
        val ids = ArrayList<String>()
        val names = ArrayList<String>()
        val cursor = requireContext().contentResolver.query(
            ConfigContract.PurchaseEntry.CONTENT_URI, arrayOf("id", "name", "visible", "deactivated"), null, null, null
        )
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Columns are read by position in the projection: 2 is visible, 3 is deactivated.
                // Example: visible 1 and deactivated 0 is listed, visible 1 and deactivated 1 is
                // not.
                if (cursor.getInt(2) != 0 && cursor.getInt(3) == 0) {
                    // ids and names are added together, so the same index refers to the same
                    // product in both lists.
                    ids.add(cursor.getString(0))
                    names.add(cursor.getString(1))
                }
            }
            cursor.close()
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.premium_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = InAppPurchaseAdapter(ids, names, this)
        return view
    }

    override fun onInAppPurchaseClicked(id: String) {
        val helper = IabHelper(requireContext(), getString(R.string.b64_key_part_one) + getString(R.string.b64_key_part_two))
        iabHelper = helper
        helper.startSetup { setupResult ->
            val activity = activity
            // The activity is read inside the callback because the fragment may have been detached
            // while setup ran; without one the failure path runs.
            if (setupResult.isSuccess && activity != null) {
                try {
                    helper.launchPurchaseFlow(activity, id, PURCHASE_REQUEST_CODE, { result, _ ->
                        if (result.isSuccess) {
                            Toast.makeText(activity, R.string.premium_purchase_success, Toast.LENGTH_LONG).show()
                        } else {
                            showPurchaseFailed()
                        }
                    }, "")
                } catch (e: IabHelper.IabAsyncInProgressException) {
                    // Raised when the helper is already running another asynchronous operation.
                    showPurchaseFailed()
                }
            } else {
                showPurchaseFailed()
            }
        }
    }

    private fun showPurchaseFailed() {
        // No dialog is shown once the fragment is detached.
        val context = context ?: return
        AlertDialog.Builder(context)
            .setTitle(R.string.premium_purchase_failed_title)
            .setMessage(R.string.premium_purchase_failed_message)
            .setPositiveButton(R.string.ok, null)
            .show()
    }
}

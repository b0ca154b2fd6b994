package elnevo.interred.de.apppublishing

import android.content.DialogInterface

/**
 * "OK" of the offline reader's dialog telling that an incomplete download cannot be resumed
 * without a network.
 */
object NoNetworkDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}

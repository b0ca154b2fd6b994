package elnevo.interred.de.apppublishing

import android.content.DialogInterface

/**
 * "Abbrechen" of the offline reader's "Download nicht vollständig" dialog: the issue stays as it
 * is and only the downloaded pages are shown.
 */
object CancelDownloadListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}

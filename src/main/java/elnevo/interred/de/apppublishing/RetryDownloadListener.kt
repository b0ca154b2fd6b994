package elnevo.interred.de.apppublishing

import android.content.DialogInterface

import java.lang.ref.WeakReference

/**
 * "OK" of the offline reader's "Download nicht vollständig" dialog: resumes the download of the
 * shown issue through the reader's bound ContentService. The reader is held weakly, so a pending
 * dialog does not keep a finished reader alive.
 */
class RetryDownloadListener(reader: OfflineReaderActivity) : DialogInterface.OnClickListener {
    private val parent: WeakReference<OfflineReaderActivity> = WeakReference(reader)

    override fun onClick(dialog: DialogInterface?, which: Int) {
        parent.get()?.let { reader ->
            reader.mBinder?.resumeDownload(reader.urlToData)
        }
        dialog?.dismiss()
    }
}

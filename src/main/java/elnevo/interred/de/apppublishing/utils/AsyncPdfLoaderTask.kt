/*
 * Downloads the document at mUrl into the file at mDirToSave on a background thread, reports each
 * stage to the handler as a Message code, and stores a row in the PDF table once the download ends
 * without error or cancellation. The task serves as the ProgressPublisher for
 * NetworkUtils.writeFromRemoteToFile, which can call publishProgress and hasBeenCancelled while it
 * writes. Calls run in this order: onPreExecute starts a trace, doInBackground sends 700,
 * downloads, may send 600, inserts the row and stops the trace, and onPostExecute sends 800.
 */
package elnevo.interred.de.apppublishing.utils

import android.os.AsyncTask
import android.os.Bundle
import android.os.Message

import elnevo.interred.de.apppublishing.exceptions.ServerErrorException
import elnevo.interred.de.apppublishing.utils.liveData.LiveDataPdfLoader

import pridano.interred.de.datalibrary.database.standard.DatabaseStandard
import pridano.interred.de.datalibrary.database.standard.entity.EntityPdf

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

import java.io.File
import java.io.IOException
import java.util.Date

class AsyncPdfLoaderTask(
    private val mUrl: String,
    private val mDirToSave: String,
    private val publishDate: String,
    private val regionId: String,
    private val urlToThumbnail: String,
    private val pdfHeadline: String,
    private val pdfOverline: String,
    private val progressReceiverHandler: LiveDataPdfLoader.PdfDownloadHandler,
    private val database: DatabaseStandard
): AsyncTask<Unit, Unit, Unit>(), ProgressPublisher {

    /**
     * Started in onPreExecute and stopped at the end of doInBackground, so the trace covers both
     * the download and the database insert.
     */
    private var downloadTrace: Trace? = null
    private var hasBeenCancelled: Boolean = false

    override fun onPreExecute() {
        downloadTrace = FirebasePerformance.startTrace("PDF_DOWNLOAD")
    }

    override fun doInBackground(vararg params: Unit?) {
        // Code 700 is sent from the background thread before any network access, so it comes ahead
        // of every 501 or 600 message.
        val message = Message()
        message.what = 700
        progressReceiverHandler.sendMessage(message)

        var downloadFailed = false
        try {
            val file = File(mDirToSave)
            // Passing this lets the download report progress and check for cancellation while it
            // writes into the file at mDirToSave.
            NetworkUtils.writeFromRemoteToFile(mUrl, file, this)
        } catch (e: IOException) {
            downloadFailed = true
            errorOccured(e.message)
        } catch (e: ServerErrorException) {
            downloadFailed = true
            errorOccured(e.message)
        }
        // Cancellation or an error skips this insert. After an error the 600 message has already
        // been sent.
        if (!hasBeenCancelled() && !downloadFailed) {
            database.daoPdfTable().insertEntityPdf(listOf(EntityPdf(null, mDirToSave, publishDate, regionId, pdfHeadline, pdfOverline, mUrl, urlToThumbnail, Date())))
        }

        downloadTrace?.stop()
    }

    /**
     * AsyncTask runs this on the main thread only if the task was not cancelled, so 800 follows a
     * finished download and also a failed one.
     */
    override fun onPostExecute(result: Unit?) {
        val message = Message()
        message.what = 800
        progressReceiverHandler.sendMessage(message)
    }

    private fun errorOccured(eMessage: String?) {
        val message = Message()
        message.what = 600
        val bundle = Bundle()
        bundle.putString("PDF_DOWNLOAD_ERROR", eMessage)
        message.data = bundle
        progressReceiverHandler.sendMessage(message)
    }

    override fun publishProgress(progress: String?, downloadJustStarted: Boolean) {
        if (hasBeenCancelled()) return
        val message = Message()
        message.what = 501
        val bundle = Bundle()
        bundle.putString("progress", progress)

        message.data = bundle
        progressReceiverHandler.sendMessage(message)
    }

    override fun hasBeenCancelled(): Boolean {
        return hasBeenCancelled || isCancelled
    }
}

/*
 * Displays a local PDF file whose path arrives in the "localpath" intent extra, using the barteksc
 * PDF viewer. It opens on the first page, fits pages to both width and height and renders
 * annotations. If loading fails, the anonymous error listener shows a message and deletes the
 * file. The page, load, draw and error callbacks this class implements do nothing.
 */
package elnevo.interred.de.apppublishing

import android.graphics.Canvas
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import elnevo.interred.de.apppublishing.databinding.SimplePdfReaderBinding
import com.github.barteksc.pdfviewer.listener.OnDrawListener
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener
import com.github.barteksc.pdfviewer.util.FitPolicy
import java.io.File

class SimplePdfReader : BaseActivity(), OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener, OnDrawListener, OnErrorListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val localizedPath = intent.getStringExtra("localpath")

        val binding = DataBindingUtil.setContentView<SimplePdfReaderBinding>(this, R.layout.simple_pdf_reader)
        val pdfView = binding.pdfView
        // Every step is a safe call, so a missing pdfView leaves configurator null and nothing is
        // loaded. Load errors go to the anonymous listener, not to this class's onError.
        val configurator = pdfView?.fromFile(File(localizedPath))?.defaultPage(0)?.pageFitPolicy(FitPolicy.BOTH)?.enableAnnotationRendering(true)?.onLoad(this)?.onPageError(this)?.onError(object : OnErrorListener {
            override fun onError(t: Throwable) {
                showTheErrorAndDeleteTheFile()
            }
        }
        )?.onDraw(this)?.enableAntialiasing(true)
        try {
            // An IllegalStateException from load is ignored and the screen stays open without a
            // document.
            configurator?.load()
        } catch (e: IllegalStateException) {
        }

        val toolbar = binding.toolbar
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

    }

    override fun onBackPressed() {
        this.finish()
        // finish is called before the default back handling.
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Home closes the reader; the item is still passed on to super.
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPageError(page: Int, t: Throwable?) {

    }

    override fun loadComplete(nbPages: Int) {

    }

    override fun onLayerDrawn(canvas: Canvas?, pageWidth: Float, pageHeight: Float, displayedPage: Int) {

    }

    override fun onError(t: Throwable?) {
    }

    override fun onPageChanged(page: Int, pageCount: Int) {

    }

    private fun showTheErrorAndDeleteTheFile() {
        // The file does not open as a PDF: it is deleted, so that it is downloaded again next time.
        Toast.makeText(this, R.string.reader_pdf_error, Toast.LENGTH_LONG).show()
        intent.getStringExtra("localpath")?.let { File(it).delete() }
    }


}

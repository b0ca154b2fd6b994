/*
 * Shows a cached PDF inside one page of a CustomDiscreteScrollView. fillWithContent resolves the
 * item's PDF URL, adding the selected region's scheme and host to a relative one. It maps the
 * result to a path in the app cache directory and loads that file into the PDFView only if the
 * file already exists. The view stays invisible until loadComplete reveals it and stops the
 * refresh spinner, while each drawn layer lets the zoom level decide whether the parent may
 * scroll. A failed first load triggers one delayed retry through showIt, whose own error listener
 * does not lead back to onError.
 */
package elnevo.interred.de.apppublishing.viewholder

import android.graphics.Canvas
import android.os.Handler
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import elnevo.interred.de.apppublishing.utils.customviews.CustomDiscreteScrollView

import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.data.RegionData

import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnDrawListener
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener
import com.github.barteksc.pdfviewer.util.FitPolicy

import java.io.File

class OfflineReaderPdfViewHolder(layout: View) : BaseViewHolder(layout),
        OnPageChangeListener,
        OnLoadCompleteListener,
        OnPageErrorListener,
        OnDrawListener,
        OnErrorListener {

    private var pdfView: PDFView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var dataToShow: DataObjectRefactored? = null
    /**
     * Set only through setParentRecycler; it stays null when the parent is any other RecyclerView
     * type, which makes the scroll toggling in onLayerDrawn do nothing.
     */
    private var parentRecyclerView: CustomDiscreteScrollView? = null
    /**
     * Holds the cache path only after fillWithContent has found a cached file; onError and showIt
     * both read it.
     */
    private var localPath: String = ""
    /**
     * Keeps the URL exactly as read from the data, before any region prefix is added.
     */
    private var dataUrl: String = ""

    init {
        swipeRefreshLayout = layout.findViewById(R.id.swipe_refresh_layout)
        pdfView = layout.findViewById(R.id.pdf_view)
    }

    override fun onPageChanged(page: Int, pageCount: Int) {

    }

    override fun onPageError(page: Int, t: Throwable?) {

    }

    override fun onLayerDrawn(canvas: Canvas?, pageWidth: Float, pageHeight: Float, displayedPage: Int) {
        // The elvis binds before the comparison, so a missing view counts as zoom 1.0. A zoom
        // above 1.0 blocks the parent's page scrolling so panning stays inside the PDF, and any
        // other zoom re-enables it.
        if (pdfView?.zoom ?: 1.0F > 1.0F) {
            parentRecyclerView?.blockScrolling()
        } else {
            parentRecyclerView?.enableScrolling()
        }
    }

    override fun loadComplete(nbPages: Int) {
        // After 200 ms, shows the document, ends the refresh indicator and disables
        // pull-to-refresh for this page.
        Handler().postDelayed({
            pdfView?.visibility = View.VISIBLE
            swipeRefreshLayout?.isRefreshing = false
            swipeRefreshLayout?.isEnabled = false
        }, 200)
    }

    override fun fillWithContent(data: DataObjectRefactored?) {
        dataToShow = data
        if (data != null) {
            // content object of type 11 holds the PDF url
            val theObject = AppUtils.findContentObjectByType(data, 11)
            var theUrl = theObject?.url ?: ""
            dataUrl = theUrl
            // Kept hidden until loadComplete runs, so nothing is shown while the document is still
            // loading or after a load that never completes.
            pdfView?.visibility = View.INVISIBLE

            // The check is also false for https URLs, so only relative URLs are rewritten. A
            // relative URL stays unchanged when no RegionData is stored or when the builder
            // returns null.
            if (!theUrl.startsWith("http")) {
                // we add the scheme + host of the user selected region if we have one
                val regionObj = UserConfigurationManager.getPropertySerializable(itemView.context,
                        "user_selected_region")
                if (regionObj is RegionData) {
                    val newUri = NetworkUtils.buildNetworkUri(regionObj.currSchemeAndHost, theUrl)
                    if (newUri != null) {
                        theUrl = newUri.toString()
                    }
                }
            }

            // path of the cached copy
            val cacheDir = itemView.context.cacheDir
            // This local val shadows the field of the same name. Only existence is checked here:
            // if no file is at this path, nothing is loaded and the view stays invisible.
            val localPath = AppUtils.getRandomTempFileWithoutCreating(theUrl, cacheDir.absolutePath)
            val localFile = File(localPath)
            if (localFile.exists()) {
                // show it
                this.localPath = localPath

                val theConfig = pdfView?.fromFile(localFile)

                try {
                    theConfig?.let {
                        // Starts on page 0, fits pages to both width and height, and sends load,
                        // page error, error and draw callbacks to this holder. pageFling and
                        // pageSnap are set here but not in showIt.
                        it.defaultPage(0)
                                .pageFitPolicy(FitPolicy.BOTH)
                                .enableAnnotationRendering(true)
                                .onLoad(this)
                                .onPageError(this)
                                .onError(this)
                                .onDraw(this)
                                .enableAntialiasing(true)
                                .pageFling(true)
                                .pageSnap(true)
                                .load()
                    }
                } catch(e: IllegalStateException) {
                    // A rejected configuration is only logged, so loadComplete never runs and the
                    // page stays hidden.
                    Log.d("TAG", "ERROR: ${e.message}")
                }
            }
        }
    }

    fun setParentRecycler(parent: RecyclerView) {
        if(parent is CustomDiscreteScrollView) parentRecyclerView = parent
    }

    override fun fillWithContent(data: java.util.ArrayList<DataObjectRefactored>?) {

    }

    override fun onError(t: Throwable?) {
        // Waits one second, then retries through showIt only when the cached file exists and is
        // not empty.
        Handler().postDelayed({
            // check if file is there
            if (File(localPath).exists() && File(localPath).length() > 0) {
                showIt()
            }
        }, 1000)
    }

    fun onAppear() {
        // Runs the whole load again with the last data passed to fillWithContent; if no data is
        // stored, nothing happens.
        dataToShow?.let {
            fillWithContent(it)
        }
    }

    fun onDisappear() {
    }

    fun showIt() {
        // Reuses the path stored by fillWithContent instead of resolving the URL again.
        val theConfig = pdfView?.fromFile(File(localPath))

        try {
            theConfig?.let {
                it.defaultPage(0)
                        .pageFitPolicy(FitPolicy.BOTH)
                        .enableAnnotationRendering(true)
                        .onLoad(this)
                        .onPageError(this)
                        .onError(object : OnErrorListener {
                            override fun onError(t: Throwable?) {
                                // error handling
                                showTheErrorAndDeleteTheFile()
                            }
                        })
                        .onDraw(this)
                        .enableAntialiasing(true)
                        .load()
            }
        } catch (e: IllegalStateException) {
        }
    }

    private fun showTheErrorAndDeleteTheFile() {

    }
}

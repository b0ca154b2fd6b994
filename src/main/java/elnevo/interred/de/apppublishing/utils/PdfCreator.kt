/*
 * Keeps the given PDF paths with empty strings removed, in pathToPdfs, for startRendering to loop
 * over.
 */
package elnevo.interred.de.apppublishing.utils

import android.graphics.pdf.PdfRenderer

import java.util.ArrayList

class PdfCreator(val pathsToPdf: ArrayList<String>) {

    var renderer: PdfRenderer? = null
    /**
     * Filled only in init; pathsToPdf keeps the list as given, including empty entries.
     */
    var pathToPdfs = ArrayList<String>()

    init {

        for (path in pathsToPdf) {
            if (path != "") {
                pathToPdfs.add(path)
            }
        }

    }

    fun startRendering() {
        for (pathToPdf in pathToPdfs) {

            }

        }


}

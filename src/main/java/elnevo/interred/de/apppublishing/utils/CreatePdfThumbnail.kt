/*
 * Renders a preview image of a local PDF into a temp file under the app cache, keyed by the URL
 * plus "_preview", and records that path in the image table.
 */
package elnevo.interred.de.apppublishing.utils

import android.content.Context
import android.util.Log

import pridano.interred.de.datalibrary.database.standard.DatabaseStandard
import pridano.interred.de.datalibrary.database.standard.entity.EntityImage

import com.shockwave.pdfium.PdfiumCore

import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException

internal fun createPdfThumbnail(url: String, context: Context, localFilePath: String, pdfiumCore: PdfiumCore, database: DatabaseStandard?) {
    var randomTempFile = ""
    try {
        randomTempFile = AppUtils.getRandomTempFile("${url}_preview", context.cacheDir.absolutePath)
    } catch (e1: NoSuchAlgorithmException) {
        e1.printStackTrace()
    }
    val file = File(randomTempFile)
    try {
        file.createNewFile()
    } catch (e1: IOException) {
        e1.printStackTrace()
    }
    // The file was created empty just above and is filled here by the PDF render.
    AppUtils.generateImageFromPdf(localFilePath, randomTempFile, pdfiumCore)
    // The row is inserted only when the file is present at this point; with a null database
    // nothing is stored.
    if (File(randomTempFile).exists()) {
        database?.daoImageTable()?.insertImages(EntityImage(null, "${url}_preview", randomTempFile))
        Log.d("JOJO", "THUMBNAIL CREATED: $randomTempFile")
    }
}

/*
 * Parses an SVG string on a background thread and renders it into a PictureDrawable, returned
 * together with the caller's position list so the listener knows where it belongs. Only the first
 * parameter is used. No input, a null pair or a parse error gives null, which is still passed to
 * the listener.
 */
package elnevo.interred.de.apppublishing.utils

import android.graphics.drawable.Drawable
import android.graphics.drawable.PictureDrawable
import android.os.AsyncTask

import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGParseException

import java.util.ArrayList

import kotlin.Pair

class AsyncRenderSvgStringToBitmapTask(private val svgMessageListener: SvgMessageInterface) : AsyncTask<Pair<ArrayList<Int>, String>, Any, Pair<ArrayList<Int>, Drawable>?>() {


    interface SvgMessageInterface {
        fun message (data: Pair<ArrayList<Int>, Drawable>?)
    }

    override fun doInBackground(vararg params: Pair<ArrayList<Int>, String>?): Pair<ArrayList<Int>, Drawable>? {
        if (params.isEmpty()) {
            return null
        }

        val pair = params.get(0) ?: return null
        val listWithPosition = pair.first
        val svgAsString = pair.second
        var svg: SVG? = null
        try {
            svg = SVG.getFromString(svgAsString)
        } catch (e: SVGParseException) {
            e.printStackTrace()
            return null
        }

        svg?.let {
            // The SVG is recorded into a Picture that the drawable replays when it is drawn.
            val pictDrawable = PictureDrawable(it.renderToPicture())
            // The position list is passed through unchanged to identify the target of the
            // drawable.
            return Pair<ArrayList<Int>, Drawable>(listWithPosition, pictDrawable)
        }

        return null
    }

    override fun onPostExecute(result: Pair<ArrayList<Int>, Drawable>?) {
        svgMessageListener.message(result)
    }
}

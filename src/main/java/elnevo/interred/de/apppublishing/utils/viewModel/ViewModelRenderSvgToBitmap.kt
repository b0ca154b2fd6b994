/*
 * Exposes SVG rendering to the UI: callers pass view IDs with an SVG string, and observers of
 * getData receive those IDs paired with the rendered Drawable.
 */
package elnevo.interred.de.apppublishing.utils.viewModel

import android.app.Application
import android.graphics.drawable.Drawable

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import elnevo.interred.de.apppublishing.utils.liveData.LiveDataRenderSvgToBitmap

import java.util.ArrayList

class ViewModelRenderSvgToBitmap(application: Application) : AndroidViewModel(application){
    private val data: LiveDataRenderSvgToBitmap = LiveDataRenderSvgToBitmap()
    fun getData(): LiveData<Pair<ArrayList<Int>, Drawable>> {
        return data
    }

    /**
     * Hands the IDs and SVG source to the live data as one pair, which renders it.
     */
    fun renderSvgToDrawable(imageViewIdList: ArrayList<Int>, svgString: String, ) {
        data.renderPicture(Pair(imageViewIdList,svgString))
    }
}

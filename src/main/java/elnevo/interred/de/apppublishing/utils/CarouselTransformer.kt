/*
 * Shrinks and shifts ViewPager pages by how far each page's centre lies from the pager's centre,
 * computed from the page's layout position and the pager's scroll rather than from the position
 * argument. The pager is taken from the first page's parent and then reused.
 */
package elnevo.interred.de.apppublishing.utils

import android.content.Context
import android.view.View

import androidx.core.view.ViewCompat
import androidx.viewpager.widget.ViewPager

class CarouselTransformer(context: Context, mxOffsetX: Int) : ViewPager.PageTransformer {

    var viewPager: ViewPager? = null

    /**
     * 38% of the given offset is the horizontal pull applied at an offset rate of 1.
     */
    var maxTranslateOffsetX: Int = Math.round(mxOffsetX.toFloat() * 0.38f)

    override fun transformPage(page: View, position: Float) {

        if (viewPager == null) {
            viewPager = page.parent as ViewPager
        }

        val leftInScreen = page.left - (viewPager?.getScrollX() ?: 0)
        val centerXInViewPager = leftInScreen + page.measuredWidth / 2
        val offsetX = centerXInViewPager - (viewPager?.measuredWidth ?: 0) / 2
        // Example: pager width 1000 and page centre 500 px right of the pager centre give rate
        // 0.19, scale 0.81 and translation of minus 0.19 times maxTranslateOffsetX, pulling the
        // page toward the centre.
        var offsetRate =  (offsetX.toFloat()) * 0.38f / (viewPager?.measuredWidth ?: 1).toFloat()
        val scaleFactor = 1 - Math.abs(offsetRate)

        if (scaleFactor > 0)
        {
            page.setScaleX(scaleFactor)
            page.setScaleY(scaleFactor)
            page.setTranslationX(-maxTranslateOffsetX * offsetRate);
        }

        // Elevation follows scale, so the page nearest the centre is drawn above its neighbours.
        ViewCompat.setElevation(page, scaleFactor);
    }
}

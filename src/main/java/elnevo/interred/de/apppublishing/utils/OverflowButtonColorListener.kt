/*
 * Waits on layout passes until the overflow menu button shows up in the decor view, tints it with
 * the colour filter, then unregisters itself so the tint is applied once.
 */
package elnevo.interred.de.apppublishing.utils

import android.graphics.PorterDuffColorFilter
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.appcompat.widget.AppCompatImageView

class OverflowButtonColorListener(private val decorView: ViewGroup, private val overflowDescription: String, private val colorFilter: PorterDuffColorFilter) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // the overflow button is found by its content description
        val outViews = ArrayList<View>()
        decorView.findViewsWithText(outViews, overflowDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        // The button isn't laid out yet, so the listener stays registered and tries again on the
        // next layout pass.
        if (outViews.isEmpty()) {
            return
        }
        (outViews[0] as AppCompatImageView).setColorFilter(colorFilter)
        AppUtils.removeOnGlobalLayoutListener(decorView, this)
    }
}

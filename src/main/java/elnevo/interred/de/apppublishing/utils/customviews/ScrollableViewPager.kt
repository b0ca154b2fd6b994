/*
 * ViewPager whose paging can be switched off: while scrolling is blocked, touches are consumed and
 * no page change happens.
 */
package elnevo.interred.de.apppublishing.utils.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.viewpager.widget.ViewPager

class ScrollableViewPager: ViewPager {

    private var scrollEnabled = true

    constructor(context: Context): super(context)
    constructor(context: Context, attribute: AttributeSet): super(context, attribute)

    override fun canScroll(v: View, checkV: Boolean, dx: Int, x: Int, y: Int): Boolean {
        // Returning true tells ViewPager that a child can scroll, so it doesn't intercept the drag
        // to start paging.
        return if(scrollEnabled) super.canScroll(v, checkV, dx, x, y) else true
    }

    fun blockScrolling() {
        scrollEnabled = false
    }

    fun enableScrolling() {
        scrollEnabled = true
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if(scrollEnabled) super.onTouchEvent(ev) else true
    }
}

package elnevo.interred.de.apppublishing.utils.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import com.yarolegovich.discretescrollview.DiscreteScrollView

/**
 * While blocked, the view does not page on swipes (a zoomed page keeps the touches), like
 * ScrollableViewPager does for the ViewPager.
 */
class CustomDiscreteScrollView : DiscreteScrollView {

    private var scrollEnabled = true

    constructor(context: Context) : super(context)
    constructor(context: Context, attribute: AttributeSet?) : super(context, attribute)

    fun blockScrolling() {
        scrollEnabled = false
    }

    fun enableScrolling() {
        scrollEnabled = true
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        return if (scrollEnabled) super.onInterceptTouchEvent(e) else false
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        return if (scrollEnabled) super.onTouchEvent(e) else false
    }
}

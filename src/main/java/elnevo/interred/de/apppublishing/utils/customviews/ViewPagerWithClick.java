/*
 * Feeds each touch event to a GestureDetector before the normal ViewPager dispatch, so a single
 * tap becomes a click while swipes still reach the pager unchanged.
 */
package elnevo.interred.de.apppublishing.utils.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose OnClickListener fires on a tap; swipes still page.
 */
public class ViewPagerWithClick extends ViewPager {

    private final GestureDetector tapDetector;

    public ViewPagerWithClick(Context context) {
        this(context, null);
    }

    public ViewPagerWithClick(Context context, AttributeSet attrs) {
        super(context, attrs);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // performClick runs the OnClickListener set on the pager, if any.
                return performClick();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector's result is ignored and the event is always passed on, so paging behaves as
        // if the detector were not there.
        tapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}

// Stand-in for ViewPagerIndicator's CirclePageIndicator (com.viewpagerindicator:library; the builds
// that are served take a support-library ViewPager, the app passes an androidx one): one circle
// per page of the ViewPager it is set to, centred in a row; the current page's circle is filled.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Draws from fixed values (3 dp radius, white fill and 1 dp white ring) and ignores the
 * AttributeSet styling that the library's indicator reads its radius and colours from.
 */
public class CirclePageIndicator extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(Color.WHITE);
    }

    /**
     * A ViewPager without an adapter is accepted here, where the library throws
     * IllegalStateException; onDraw then draws nothing.
     */
    public void setViewPager(ViewPager view) {
        viewPager = view;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        float distance = radius * 3;
        float left = (getWidth() - distance * (count - 1)) / 2f;
        float centreY = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            float centreX = left + i * distance;
            canvas.drawCircle(centreX, centreY, radius, i == viewPager.getCurrentItem() ? fillPaint : strokePaint);
        }
    }
}

/*
 * Stops fling-driven (non-touch) nested scrolls once the app bar is already at either end of its
 * travel. Both nested-scroll callbacks first let the base behavior move the bar, then pass the
 * scroll delta to one shared check, which reads the resulting offset.
 */
package elnevo.interred.de.apppublishing.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {

  public FixAppBarLayoutBehavior() {
    super();
  }

  public FixAppBarLayoutBehavior(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onNestedScroll(CoordinatorLayout coordinatorLayout,
      AppBarLayout appBarLayout,
      View target,
      int dxConsumed,
      int dyConsumed,
      int dxUnconsumed,
      int dyUnconsumed,
      int type) {
    super.onNestedScroll(coordinatorLayout, appBarLayout, target, dxConsumed, dyConsumed,
        dxUnconsumed, dyUnconsumed, type);
    // Here the delta checked is dyUnconsumed, the part the scrolling child could not use.
    stopNestedScrollIfNeeded(dyUnconsumed, appBarLayout, target, type);
  }

  @Override
  public void onNestedPreScroll(CoordinatorLayout coordinatorLayout,
      AppBarLayout appBarLayout,
      View target,
      int dx,
      int dy,
      int[] consumed,
      int type) {
    super.onNestedPreScroll(coordinatorLayout, appBarLayout, target, dx, dy, consumed, type);
    stopNestedScrollIfNeeded(dy, appBarLayout, target, type);
  }

  private void stopNestedScrollIfNeeded(int dy, AppBarLayout appBarLayout, View target, int type) {
    // Touch scrolls are left untouched; only non-touch scrolls are stopped.
    if (type == ViewCompat.TYPE_NON_TOUCH) {
      int currOffset = getTopAndBottomOffset();
      // Offset 0 is fully expanded and -totalScrollRange is fully collapsed; with range 200,
      // offset -200 and dy 5 the scroll is stopped.
      if ((dy < 0 && currOffset == 0) || (dy > 0 && currOffset == -appBarLayout.getTotalScrollRange())) {
        ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
      }
    }
  }

}

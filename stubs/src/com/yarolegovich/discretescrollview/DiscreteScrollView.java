// Stand-in for DiscreteScrollView (com.yarolegovich:discrete-scrollview, served only by JCenter):
// a RecyclerView with a horizontal LinearLayoutManager whose items snap to its centre. The current
// item is the centred one; each change of it is reported to the OnItemChangedListeners. The first
// and the last item get side offsets so that they can be centred too.
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.util.ArrayList;
import java.util.List;

public class DiscreteScrollView extends RecyclerView {

    private LinearLayoutManager layoutManager;
    private final CentreSnapHelper snapHelper = new CentreSnapHelper();
    private boolean slideOnFling;
    private int pendingPosition = NO_POSITION;
    private int offscreenItems;
    private int clampTransformProgressAfter = 1;
    private ScaleTransformer itemTransformer;
    private int currentItem = NO_POSITION;
    private final List<OnItemChangedListener> onItemChangedListeners = new ArrayList<>();

    public DiscreteScrollView(Context context) {
        super(context);
        init();
    }

    public DiscreteScrollView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DiscreteScrollView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false) {
            @Override
            protected void calculateExtraLayoutSpace(@NonNull State state, @NonNull int[] extraLayoutSpace) {
                View child = getChildCount() > 0 ? getChildAt(0) : null;
                int space = child == null ? 0 : offscreenItems * child.getWidth();
                extraLayoutSpace[0] = space;
                extraLayoutSpace[1] = space;
            }
        };
        setLayoutManager(layoutManager);
        addItemDecoration(new CenteringDecoration());
        snapHelper.attachToRecyclerView(this);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_IDLE) {
                    updateCurrentItem();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                applyItemTransformation();
                if (getScrollState() == SCROLL_STATE_IDLE && pendingPosition == NO_POSITION) {
                    updateCurrentItem();
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingPosition != NO_POSITION) {
            View view = layoutManager.findViewByPosition(pendingPosition);
            pendingPosition = NO_POSITION;
            if (view != null) {
                scrollBy(snapHelper.calculateDistanceToFinalSnap(layoutManager, view)[0], 0);
            }
        }
        applyItemTransformation();
        if (getScrollState() == SCROLL_STATE_IDLE) {
            updateCurrentItem();
        }
    }

    /** Scrolls so that the item at the position is centred, on the next layout. */
    @Override
    public void scrollToPosition(int position) {
        pendingPosition = position;
        super.scrollToPosition(position);
    }

    /** The adapter position of the centred item, or NO_POSITION before any item is laid out. */
    public int getCurrentItem() {
        return currentItem;
    }

    public void addOnItemChangedListener(@NonNull OnItemChangedListener<?> onItemChangedListener) {
        onItemChangedListeners.add(onItemChangedListener);
    }

    public void setItemTransformer(ScaleTransformer transformer) {
        itemTransformer = transformer;
        applyItemTransformation();
    }

    /** How many items beyond the visible ones are laid out on each side. */
    public void setOffscreenItems(int items) {
        offscreenItems = items;
        requestLayout();
    }

    /** A fling slides over several items when true, and by one item when false. */
    public void setSlideOnFling(boolean result) {
        slideOnFling = result;
    }

    public void setOverScrollEnabled(boolean overScrollEnabled) {
        setOverScrollMode(overScrollEnabled ? OVER_SCROLL_IF_CONTENT_SCROLLS : OVER_SCROLL_NEVER);
    }

    /** The item transformer sees no position further from the centre than this many items. */
    public void setClampTransformProgressAfter(int itemCount) {
        clampTransformProgressAfter = Math.max(1, itemCount);
        applyItemTransformation();
    }

    private void applyItemTransformation() {
        if (itemTransformer == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getWidth() == 0) {
                continue;
            }
            float position = (float) distanceToCentre(child) / child.getWidth();
            position = Math.max(-clampTransformProgressAfter, Math.min(clampTransformProgressAfter, position));
            itemTransformer.transformItem(child, position);
        }
    }

    @SuppressWarnings("unchecked")
    private void updateCurrentItem() {
        View centred = snapHelper.findSnapView(layoutManager);
        int position = centred == null ? NO_POSITION : getChildAdapterPosition(centred);
        if (position == NO_POSITION || position == currentItem) {
            return;
        }
        currentItem = position;
        ViewHolder holder = findViewHolderForAdapterPosition(position);
        for (OnItemChangedListener listener : onItemChangedListeners) {
            listener.onCurrentItemChanged(holder, position);
        }
    }

    /** How far the middle of the child (without its offsets) lies right of this view's middle. */
    private int distanceToCentre(View child) {
        int centre = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
        return (child.getLeft() + child.getRight()) / 2 - centre;
    }

    /**
     * Snaps the child nearest to the centre into it. A fling moves by one item, or with
     * slideOnFling by as many as the LinearSnapHelper estimates.
     */
    private class CentreSnapHelper extends LinearSnapHelper {

        @Override
        public int[] calculateDistanceToFinalSnap(@NonNull LayoutManager layoutManager, @NonNull View targetView) {
            return new int[]{distanceToCentre(targetView), 0};
        }

        @Override
        public View findSnapView(LayoutManager layoutManager) {
            View nearest = null;
            int nearestDistance = Integer.MAX_VALUE;
            for (int i = 0; i < layoutManager.getChildCount(); i++) {
                View child = layoutManager.getChildAt(i);
                int distance = Math.abs(distanceToCentre(child));
                if (distance < nearestDistance) {
                    nearest = child;
                    nearestDistance = distance;
                }
            }
            return nearest;
        }

        @Override
        public int findTargetSnapPosition(LayoutManager layoutManager, int velocityX, int velocityY) {
            if (slideOnFling) {
                return super.findTargetSnapPosition(layoutManager, velocityX, velocityY);
            }
            View centred = findSnapView(layoutManager);
            if (centred == null) {
                return NO_POSITION;
            }
            int position = layoutManager.getPosition(centred) + Integer.signum(velocityX);
            return Math.max(0, Math.min(layoutManager.getItemCount() - 1, position));
        }
    }

    public interface OnItemChangedListener<T extends ViewHolder> {
        /**
         * @param viewHolder the holder of the current item, or null when it is not laid out
         * @param adapterPosition the adapter position of the current item
         */
        void onCurrentItemChanged(@Nullable T viewHolder, int adapterPosition);
    }

    /** Offsets the first and the last item by half the free width, so that they can be centred. */
    private static class CenteringDecoration extends ItemDecoration {
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull State state) {
            int position = parent.getChildAdapterPosition(view);
            int count = state.getItemCount();
            if (position == NO_POSITION || (position != 0 && position != count - 1)) {
                return;
            }
            int horizontalPadding = parent.getPaddingLeft() + parent.getPaddingRight();
            ViewGroup.LayoutParams params = view.getLayoutParams();
            view.measure(
                    LayoutManager.getChildMeasureSpec(parent.getWidth(), MeasureSpec.EXACTLY, horizontalPadding, params.width, true),
                    LayoutManager.getChildMeasureSpec(parent.getHeight(), MeasureSpec.EXACTLY,
                            parent.getPaddingTop() + parent.getPaddingBottom(), params.height, false));
            int side = Math.max(0, (parent.getWidth() - horizontalPadding - view.getMeasuredWidth()) / 2);
            if (position == 0) {
                outRect.left = side;
            }
            if (position == count - 1) {
                outRect.right = side;
            }
        }
    }
}

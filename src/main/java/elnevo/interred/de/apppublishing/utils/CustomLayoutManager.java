/*
 * A RecyclerView layout manager whose vertical scrolling a caller can switch off and on at runtime
 * through setScrollingEnabled.
 */
package elnevo.interred.de.apppublishing.utils;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * A vertical LinearLayoutManager whose scrolling can be switched off.
 */
public class CustomLayoutManager extends LinearLayoutManager {

    private boolean isScrollEnabled = true;

    public CustomLayoutManager(Context context) {
        super(context);
    }

    public void setScrollingEnabled(boolean flag) {
        this.isScrollEnabled = flag;
    }

    @Override
    public boolean canScrollVertically() {
        // Both conditions must hold, so enabling only restores scrolling where the base manager
        // allows it, for example not in horizontal orientation.
        return isScrollEnabled && super.canScrollVertically();
    }
}

/*
 * Routes row clicks of a RecyclerView to one listener. addTo creates or reuses an instance stored
 * in the view's item_click_support tag. Its attach listener puts the shared OnClickListener on
 * each row as the row is attached. That listener forwards to whichever OnItemClickListener is set
 * at click time. removeFrom drops the attach listener, the item listener and the tag.
 */
package elnevo.interred.de.apppublishing.utils;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.interred.de.apppublishing.R;

/**
 * Item clicks for a RecyclerView: addTo attaches one instance (kept as a view tag) that sets a
 * click listener on every attached row and reports the row's adapter position.
 */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView mRecyclerView;
    private OnItemClickListener mOnItemClickListener;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(v);
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
                // removed or the data changed since the last layout; the listener gets it
                // unchanged and must check it.
                mOnItemClickListener.onItemClicked(mRecyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener mAttachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(@NonNull View view) {
            view.setOnClickListener(mOnClickListener);
        }

        @Override
        public void onChildViewDetachedFromWindow(@NonNull View view) {
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mRecyclerView.setTag(R.id.item_click_support, this);
        mRecyclerView.addOnChildAttachStateChangeListener(mAttachListener);
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(view);
        }
        return support;
    }

    public static ItemClickSupport removeFrom(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support != null) {
            view.removeOnChildAttachStateChangeListener(support.mAttachListener);
            // Rows still on screen keep mOnClickListener; with this cleared, their clicks do
            // nothing.
            support.mOnItemClickListener = null;
            view.setTag(R.id.item_click_support, null);
        }
        return support;
    }

    public OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }
}

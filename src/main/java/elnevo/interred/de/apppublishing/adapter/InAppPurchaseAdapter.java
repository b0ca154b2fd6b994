/*
 * Shows one row per product from two parallel lists, where ids.get(i) and names.get(i) describe
 * the same product. Each holder receives the shared listener together with its row's id.
 */
package elnevo.interred.de.apppublishing.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.interred.de.apppublishing.R;
import elnevo.interred.de.apppublishing.viewholder.InAppPurchaseViewHolder;

import java.util.ArrayList;

/**
 * One buy button per purchasable product, labelled with the product's name.
 */
public class InAppPurchaseAdapter extends RecyclerView.Adapter<InAppPurchaseViewHolder> {

    public interface onInAppPurchaseClickedListener {
        void onInAppPurchaseClicked(String id);
    }

    private final ArrayList<String> ids;
    private final ArrayList<String> names;
    private final onInAppPurchaseClickedListener listener;

    public InAppPurchaseAdapter(ArrayList<String> ids, ArrayList<String> names, onInAppPurchaseClickedListener listener) {
        this.ids = ids;
        this.names = names;
        this.listener = listener;
    }

    @NonNull
    @Override
    public InAppPurchaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new InAppPurchaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.in_app_purchase_item, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(@NonNull InAppPurchaseViewHolder holder, int position) {
        holder.setInAppPurchaseId(ids.get(position));
        // names is read at the same position, so it needs at least as many entries as ids.
        holder.applyText(names.get(position));
    }

    @Override
    public int getItemCount() {
        // The row count follows ids alone.
        return ids.size();
    }
}

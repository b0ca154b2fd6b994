/*
 * Shows the title of each table-of-contents entry as a plain text row, in the order of the given
 * list; a null list yields no rows.
 */
package elnevo.interred.de.apppublishing.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.interred.de.apppublishing.R;

import pridano.interred.de.datalibrary.data.OutlineData;

import java.util.ArrayList;

/**
 * One row per table-of-contents entry, in the list's order.
 */
public class TocChooserAdapter extends RecyclerView.Adapter<TocChooserAdapter.TocViewHolder> {
    /**
     * Held by reference, so the caller must notify the adapter after changing it.
     */
    private final ArrayList<OutlineData> data;

    public TocChooserAdapter(ArrayList<OutlineData> data) {
        this.data = data;
    }

    static class TocViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        TocViewHolder(View itemView) {
            super(itemView);
            // Found once per holder, so binding only sets the title text.
            text = itemView.findViewById(R.id.toc_chooser_item_text);
        }
    }

    @NonNull
    @Override
    public TocViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TocViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.toc_chooser_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TocViewHolder holder, int position) {
        holder.text.setText(data.get(position).getTitle());
    }

    @Override
    public int getItemCount() {
        // Guards against a list passed as null, which would otherwise throw on size().
        return data == null ? 0 : data.size();
    }
}

/*
 * Lists the regions in the order of the given list, one checkable text row each. It checks the row
 * whose title equals the active region's title. The adapter only reads the list and the active
 * region it was given. A null list shows no rows, and a null active region or null active title
 * leaves every row unchecked.
 */
package elnevo.interred.de.apppublishing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.interred.de.apppublishing.R;

import pridano.interred.de.datalibrary.data.OutlineData;

import java.util.ArrayList;

/**
 * One row per region of the RegioActivity list, in the list's order; the active region is checked.
 */
public class RegioChooserAdapter extends RecyclerView.Adapter<RegioChooserAdapter.RegioViewHolder> {
    /**
     * Held by reference and not copied here, so the caller must notify the adapter after changing
     * this list.
     */
    private final ArrayList<OutlineData> data;
    private final OutlineData activeRegio;
    private final Context context;

    public RegioChooserAdapter(ArrayList<OutlineData> data, OutlineData activeRegio, Context context) {
        this.data = data;
        this.activeRegio = activeRegio;
        this.context = context;
    }

    static class RegioViewHolder extends RecyclerView.ViewHolder {
        final CheckedTextView text;

        RegioViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder, so binding only sets the text and the checked state.
            text = itemView.findViewById(R.id.regio_chooser_item_text);
        }
    }

    @NonNull
    @Override
    public RegioViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RegioViewHolder(LayoutInflater.from(context).inflate(R.layout.regio_chooser_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RegioViewHolder holder, int position) {
        // Rows are recycled, so the checked state is set on every bind, true or false, to clear a
        // previous row's check. Two regions sharing the active title would both show as checked.
        OutlineData regio = data.get(position);
        holder.text.setText(regio.getTitle());
        // the active region arrives serialized, so it is matched by its title
        holder.text.setChecked(activeRegio != null && activeRegio.getTitle() != null
                && activeRegio.getTitle().equals(regio.getTitle()));
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }
}

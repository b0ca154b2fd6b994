/*
 * Fills a list with a fixed header row followed by one switch row per ressort. Each switch row
 * passes its ressort's id, label and active flag to SwitchViewHolder.bind. The one-row offset is
 * kept in getItemViewType, onBindViewHolder and getItemCount together, so any change to the header
 * has to touch all three.
 */
package elnevo.interred.de.apppublishing.adapter;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.interred.de.apppublishing.R;
import elnevo.interred.de.apppublishing.viewholder.SwitchViewHolder;

import pridano.interred.de.datalibrary.data.RessortEntity;

import java.util.ArrayList;

/**
 * Position 0 is a header (view type 0, no switch); position p > 0 shows ressort p - 1 of the list
 * (view type 1, draggable).
 */
public class RessortsActivityAdapter extends RecyclerView.Adapter<SwitchViewHolder> {

    private final ArrayList<RessortEntity> ressorts;
    private final Application application;

    public RessortsActivityAdapter(ArrayList<RessortEntity> ressorts, Application application) {
        this.ressorts = ressorts;
        this.application = application;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @NonNull
    @Override
    public SwitchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 0 picks the header layout and every other type gets the ressort row layout;
        // both are wrapped in SwitchViewHolder.
        int layout = viewType == 0 ? R.layout.ressorts_header_item : R.layout.ressorts_item;
        return new SwitchViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SwitchViewHolder holder, int position) {
        // The header holder is left unbound.
        if (position > 0) {
            RessortEntity ressort = ressorts.get(position - 1);
            holder.bind(ressort.getRessortId(), ressort.getLabel(), ressort.getActive());
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the header, so an empty list still shows one row. With three ressorts
        // there are four rows, and position 2 shows ressorts.get(1).
        return ressorts.size() + 1;
    }
}

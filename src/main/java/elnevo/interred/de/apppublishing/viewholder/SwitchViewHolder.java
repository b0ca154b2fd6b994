package elnevo.interred.de.apppublishing.viewholder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.interred.de.apppublishing.R;

/**
 * A row of the ressorts list: a ressort's label on a switch, or (without a switch) the list's
 * header text. The row's click flips the switch (changeState); getId names the ressort.
 */
public class SwitchViewHolder extends RecyclerView.ViewHolder {

    private final SwitchCompat ressortSwitch;
    private String id;

    public SwitchViewHolder(@NonNull View itemView) {
        super(itemView);
        ressortSwitch = itemView.findViewById(R.id.ressort_switch);
    }

    public void bind(String id, String label, boolean active) {
        this.id = id;
        ressortSwitch.setText(label);
        ressortSwitch.setChecked(active);
        // the row handles the click, so the switch itself only shows the state
        ressortSwitch.setClickable(false);
    }

    public boolean hasSwitch() {
        return ressortSwitch != null;
    }

    public String getId() {
        return id;
    }

    public void changeState() {
        ressortSwitch.setChecked(!ressortSwitch.isChecked());
    }
}

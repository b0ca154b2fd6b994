package elnevo.interred.de.apppublishing.viewholder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.interred.de.apppublishing.R;

/**
 * One push topic: its title on a switch. The row's click flips the switch (changeState), the
 * activity then (un)subscribes the topic with getId.
 */
public class TopicsViewHolder extends RecyclerView.ViewHolder {

    private final SwitchCompat topicSwitch;
    private String id;

    public TopicsViewHolder(@NonNull View itemView) {
        super(itemView);
        topicSwitch = itemView.findViewById(R.id.topic_switch);
    }

    public void bind(String id, String title, boolean active, boolean enabled) {
        this.id = id;
        topicSwitch.setText(title);
        topicSwitch.setChecked(active);
        topicSwitch.setEnabled(enabled);
        // the row handles the click, so the switch itself only shows the state
        topicSwitch.setClickable(false);
    }

    public boolean hasSwitch() {
        return topicSwitch != null;
    }

    public String getId() {
        return id;
    }

    /**
     * Flips the switch and returns its new state (true = subscribed).
     */
    public boolean changeState() {
        topicSwitch.setChecked(!topicSwitch.isChecked());
        return topicSwitch.isChecked();
    }
}

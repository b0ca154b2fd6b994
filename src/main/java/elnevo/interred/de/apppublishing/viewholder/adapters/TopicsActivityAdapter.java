/*
 * Creates a TopicsViewHolder for each entry of the topics JSONArray. A row's switch is checked
 * when the topic's id is in activeIds, and every switch is enabled or disabled together by
 * notificationsActivated.
 */
package elnevo.interred.de.apppublishing.viewholder.adapters;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Set;

import elnevo.interred.de.apppublishing.R;
import elnevo.interred.de.apppublishing.viewholder.TopicsViewHolder;

/**
 * The push topics of the config, each {"id", "title"}: a switch per topic, on when its id is
 * among the saved active ones, and usable only while notifications are allowed.
 */
public class TopicsActivityAdapter extends RecyclerView.Adapter<TopicsViewHolder> {

    private final JSONArray topics;
    private final Set<String> activeIds;
    private final boolean notificationsActivated;
    private final Application application;

    public TopicsActivityAdapter(JSONArray topics, Set<String> activeIds, boolean notificationsActivated, Application application) {
        this.topics = topics;
        this.activeIds = activeIds;
        this.notificationsActivated = notificationsActivated;
        this.application = application;
    }

    @NonNull
    @Override
    public TopicsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TopicsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.topics_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TopicsViewHolder holder, int position) {
        JSONObject topic = topics.optJSONObject(position);
        // An entry without an "id" key binds a null id and is always shown unchecked.
        String id = topic != null && topic.has("id") ? topic.optString("id") : null;
        // An entry that is not a JSON object gets an empty title; optString also gives "" when
        // "title" is missing.
        String title = topic != null ? topic.optString("title") : "";
        // activeIds must be non-null whenever any topic has an id.
        holder.bind(id, title, id != null && activeIds.contains(id), notificationsActivated);
    }

    @Override
    public int getItemCount() {
        // A null array gives an empty list rather than an exception.
        return topics == null ? 0 : topics.length();
    }
}

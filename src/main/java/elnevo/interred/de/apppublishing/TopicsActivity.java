/*
 * Lists push-notification topics taken from remote config and lets the user subscribe or
 * unsubscribe by tapping rows. Manual choices are recorded as two id sets, active and inactive, in
 * the private preferences file "topicsPreferences". Both sets are loaded in onCreate, and the
 * active set is handed to the adapter. A tap goes through onItemClicked to
 * toggleSubscriptionState, which flips the row, subscribes or unsubscribes the FCM topic
 * "manual_<id>" and moves the id between the sets. Taps are ignored when system notifications were
 * disabled at creation; in that case onCreate shows an explanatory dialog.
 */
package elnevo.interred.de.apppublishing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.interred.de.apppublishing.fragments.CustomDialogFragment;
import elnevo.interred.de.apppublishing.utils.AppUtils;
import elnevo.interred.de.apppublishing.utils.FirebaseRemoteConfigManager;
import elnevo.interred.de.apppublishing.utils.ItemClickSupport;
import elnevo.interred.de.apppublishing.utils.TrackingManager;
import elnevo.interred.de.apppublishing.viewholder.TopicsViewHolder;
import elnevo.interred.de.apppublishing.viewholder.adapters.TopicsActivityAdapter;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class TopicsActivity extends BaseActivity implements ItemClickSupport.OnItemClickListener {
    private static final String TAG = TopicsActivity.class.getSimpleName();
    /**
     * Shared by onCreate, which reads the stored sets, and toggleSubscriptionState, which writes
     * them back.
     */
    SharedPreferences sharedPreferences;
    /**
     * Created lazily on the first toggle, then reused for every later write.
     */
    SharedPreferences.Editor editor;
    /**
     * Set once in onCreate from the system setting and not refreshed afterwards, so enabling
     * notifications requires reopening the screen.
     */
    private boolean notificationsActivated;
    /**
     * In-memory mirrors of the stored sets; each toggle moves an id out of one and into the other,
     * so the two stay disjoint.
     */
    Set<String> savedActiveStates = new HashSet<>();
    Set<String> savedInactiveStates = new HashSet<>();

    @Override
    protected void onStart() {
        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity Started");
        } catch (Exception e) {
        }
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity destroyed");
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AppUtils.INSTANCE.isTablet(this)) {
            // Phones are locked to the default orientation, ignoring the sensor; tablets get their
            // own layout and keep rotation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            setContentView (R.layout.topics_activity);
        } else {
            setContentView (R.layout.topics_activity_tablet);
        }
        final String SHARED_PREFS_FILE_NAME = "topicsPreferences";
        sharedPreferences = getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // The stored set is copied into the field, because a set returned by getStringSet must not
        // be modified; a missing key yields an empty set.
        savedActiveStates.addAll(sharedPreferences.getStringSet("savedActiveManualTopics", new HashSet<String>()));
        savedInactiveStates.addAll(sharedPreferences.getStringSet("savedInactiveManualTopics", new HashSet<String>()));
        //set the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        AppUtils.INSTANCE.colorizeToolbar(toolbar, R.color.toolbar_icon_color, this, null);
        //show back button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setToolbarTitle("Benachrichtigungen");
        RecyclerView topicsRecyclerView = findViewById(R.id.topicsRecyclerView);
        topicsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        JSONArray topicsJSONArray = FirebaseRemoteConfigManager.getPushTopicsJSONArrayFromConfig();
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        boolean notificationEnabled = notificationManagerCompat.areNotificationsEnabled();
        if (!notificationEnabled)  {
            Bundle bundle = new Bundle();
            bundle.putString("title", getString(R.string.topics_no_push_dialog_fragment_title));
            bundle.putString("message", getString(R.string.topics_no_push_dialog_fragment_message));
            bundle.putString("neutral_button", getString(R.string.topics_no_push_dialog_fragment_neutral_button_text));
            CustomDialogFragment customDialogFragment = CustomDialogFragment.newInstance(bundle);
            customDialogFragment.show(getSupportFragmentManager(), "topics");
            notificationsActivated = false;
        } else {
            notificationsActivated = true;
        }
        // The adapter receives the saved active ids and the notification flag together with the
        // config array.
        TopicsActivityAdapter topicsAdapter = new TopicsActivityAdapter(topicsJSONArray, savedActiveStates, notificationsActivated, getApplication());
        topicsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        topicsRecyclerView.setAdapter(topicsAdapter);
        ItemClickSupport.addTo (topicsRecyclerView).setOnItemClickListener (this);

    }
    @Override
    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
        // Ignores taps while notifications were off at creation, so neither the subscriptions nor
        // the stored sets change.
        if (!notificationsActivated) return;
        // The tapped view is mapped back to its holder; only rows that show a switch are toggled.
        TopicsViewHolder topicsViewHolder = (TopicsViewHolder) recyclerView.getChildViewHolder(v);
        if (topicsViewHolder.hasSwitch()) {
            toggleSubscriptionState(topicsViewHolder);
        }
    }
    /**
     * Assumes that changeState flips the row and returns true when the row is now on. Example:
     * turning on id "42" subscribes to "manual_42", adds "42" to the active set, removes it from
     * the inactive set if present, and writes both sets. Turning it off does the mirror image with
     * unsubscribe.
     */
    public void toggleSubscriptionState(@NonNull final TopicsViewHolder topicsViewHolder) {
        String id = topicsViewHolder.getId();
        if (this.editor == null) {
            this.editor = sharedPreferences.edit();
        }
        if (id != null) {
            // copies are stored so that later changes to the sets are detected and persisted
            if (topicsViewHolder.changeState()) {
                FirebaseMessaging.getInstance().subscribeToTopic("manual_" + id);
                savedActiveStates.add(id);
                editor.putStringSet("savedActiveManualTopics", new HashSet<>(savedActiveStates));
                if (savedInactiveStates.contains(id)) {
                    savedInactiveStates.remove(id);
                    editor.putStringSet("savedInactiveManualTopics", new HashSet<>(savedInactiveStates));
                }
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("manual_" + id);
                savedInactiveStates.add(id);
                editor.putStringSet("savedInactiveManualTopics", new HashSet<>(savedInactiveStates));
                if (savedActiveStates.contains(id)) {
                    savedActiveStates.remove(id);
                    editor.putStringSet("savedActiveManualTopics", new HashSet<>(savedActiveStates));
                }
            }
            // apply writes the queued sets asynchronously; the in-memory sets already hold the new
            // state.
            editor.apply();
        } else {
            // A row without an id is only flipped visually; nothing is subscribed or stored.
            topicsViewHolder.changeState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so only the default branch has to report that the item was not handled.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up-arrow tap is tracked before it is routed through the same exit as the
                // system back key.
                TrackingManager.getInstance().trackEventNew(this, "navbar", "click_left_item", "navbar_back", 0);
                onBackPressed();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        finish();
        // Must follow finish so that the slide animations replace the default close transition.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }
}

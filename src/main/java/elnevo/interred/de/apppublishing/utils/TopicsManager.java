package elnevo.interred.de.apppublishing.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import pridano.interred.de.datalibrary.data.PurchaseRefactored;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps the push topics of the user's purchases ("purchase_" + the purchase id) in step with the
 * purchases that are active: new ones are subscribed, ones no longer active unsubscribed. The
 * subscribed ids are kept in the preferences "topicsPreferences" under "savedPurchaseTopics".
 */
public class TopicsManager {
    private static TopicsManager instance;

    private final SharedPreferences sharedPreferences;

    private TopicsManager(Context context) {
        sharedPreferences = context.getApplicationContext().getSharedPreferences("topicsPreferences", Context.MODE_PRIVATE);
    }

    public static synchronized TopicsManager getInstance(Context context) {
        if (instance == null) {
            instance = new TopicsManager(context);
        }
        return instance;
    }

    public void updateAllPurchaseTopics(Context context, TreeSet<PurchaseRefactored> activePurchases) {
        Set<String> savedIds = new HashSet<>(sharedPreferences.getStringSet("savedPurchaseTopics", new HashSet<String>()));
        Set<String> activeIds = new HashSet<>();

        for (PurchaseRefactored purchase : activePurchases) {
            if (purchase.getId() != null) {
                activeIds.add(purchase.getId());
            }
        }

        for (String id : savedIds) {
            if (!activeIds.contains(id)) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("purchase_" + id);
            }
        }

        for (String id : activeIds) {
            if (!savedIds.contains(id)) {
                FirebaseMessaging.getInstance().subscribeToTopic("purchase_" + id);
            }
        }

        sharedPreferences.edit().putStringSet("savedPurchaseTopics", activeIds).apply();
    }
}

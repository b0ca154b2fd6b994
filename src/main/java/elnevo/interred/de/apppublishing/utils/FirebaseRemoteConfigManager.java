package elnevo.interred.de.apppublishing.utils;

import org.json.JSONArray;
import org.json.JSONException;

import pridano.interred.de.datalibrary.database.standard.DatabaseStandard;
import pridano.interred.de.datalibrary.database.standard.RelationFeatureWithConfig;
import pridano.interred.de.datalibrary.database.standard.entity.EntityFeatureConfig;

/**
 * Values the app takes from its remote config. The config download (ContentService) stores them
 * as features; the push topics are the JSON array in the "topics" entry of the "push_topics"
 * feature.
 */
public class FirebaseRemoteConfigManager {

    /**
     * Empty when the database is not open yet, the feature is missing or its value is no JSON
     * array.
     */
    public static JSONArray getPushTopicsJSONArrayFromConfig() {
        DatabaseStandard database = DatabaseStandard.Companion.getInstance(null);

        if (database != null) {
            RelationFeatureWithConfig pushTopics = database.daoFeatureConfigTable().getFeatureWithConfigWithLabel("push_topics");

            if (pushTopics != null) {
                for (EntityFeatureConfig config : pushTopics.getConfigList()) {
                    if ("topics".equals(config.getKey())) {
                        try {
                            return new JSONArray(config.getValue());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return new JSONArray();
    }
}

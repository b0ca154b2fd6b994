package elnevo.interred.de.apppublishing.utils;

import java.util.HashMap;

/**
 * Small helpers for the tracking calls.
 */
public class AppHelper {

    /**
     * The parameters of a tracking call; empty values are left out.
     */
    public static HashMap<String, String> createAnalyticsMap(String category, String title, String url) {
        HashMap<String, String> analyticsMap = new HashMap<>();

        if (category != null && !category.isEmpty()) {
            analyticsMap.put("category", category);
        }
        if (title != null && !title.isEmpty()) {
            analyticsMap.put("title", title);
        }
        if (url != null && !url.isEmpty()) {
            analyticsMap.put("url", url);
        }

        return analyticsMap;
    }
}

/*
 * Names the table and columns of cached JSON responses, each row keyed by its request URL with a
 * timestamp. Its URI hangs directly under BASE_URI.
 */
package elnevo.interred.de.apppublishing.utils.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The JSON documents loaded from the content server, stored under their request URL.
 */
public final class ContentContract {

    private ContentContract() {
    }

    public static final class ContentData implements BaseColumns {
        /**
         * The path is navigation directly under the authority, not under config like the
         * configuration tables.
         */
        public static final Uri CONTENT_URI = ConfigContract.BASE_URI.buildUpon().appendPath("navigation").build();
        public static final String TABLE_NAME = "content_table";
        public static final String REQUEST_URL = "request_url";
        public static final String JSON_CONTENT = "json";
        public static final String TIMESTAMP = "timestamp";
    }
}

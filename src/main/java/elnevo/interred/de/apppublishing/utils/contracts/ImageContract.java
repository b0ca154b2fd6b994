/*
 * Names the image_cache table and its columns, one row per remote image URL with its local path
 * and a timestamp. Its URI sits at BASE_URI/image.
 */
package elnevo.interred.de.apppublishing.utils.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Downloaded images: remote URL and the local file that holds it.
 */
public final class ImageContract {

    private ImageContract() {
    }

    public static final class ImageEntry implements BaseColumns {
        public static final Uri CONTENT_URI = ConfigContract.BASE_URI.buildUpon().appendPath("image").build();
        public static final String TABLE_NAME = "image_cache";
        public static final String IMAGE_URL = "image_url";
        public static final String IMAGE_LOCAL_PATH = "image_local_path";
        public static final String TIMESTAMP = "timestamp";
    }
}

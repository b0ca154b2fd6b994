package pridano.interred.de.datalibrary.contracts

import android.provider.BaseColumns

/**
 * Table and column names of the image cache in data.db.
 */
object ImageContract {

    class ImageEntry : BaseColumns {
        companion object {
            var TABLE_NAME = "image_cache"

            var IMAGE_URL = "image_url"
            var IMAGE_LOCAL_PATH = "image_local_path"
            var TIMESTAMP = "timestamp"
        }
    }
}

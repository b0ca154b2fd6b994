package pridano.interred.de.datalibrary.contracts

import android.net.Uri
import android.provider.BaseColumns

object SvgContract {

    val AUTHORITY = "pridano.interred.de.datalibrary"

    val BASE_URI = Uri.parse("content://$AUTHORITY")

    val CONTENT_PATH = "svg"

    class SvgEntry : BaseColumns {
        companion object {

            /**
             * Built once, from BASE_URI and CONTENT_PATH, when the companion object initializes.
             */
            var CONTENT_URI = BASE_URI.buildUpon().appendPath(CONTENT_PATH).build()

            var TABLE_NAME = "svg_cache"

            var SVG_URL = "svg_url"
            var SVG_PAYLOAD = "svg_payload"
            var TIMESTAMP = "timestamp"
        }
    }
}

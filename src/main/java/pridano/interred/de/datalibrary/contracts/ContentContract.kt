package pridano.interred.de.datalibrary.contracts

import android.provider.BaseColumns

/**
 * Table and column names of the JSON content cache in data.db.
 */
object ContentContract {

    class ContentData : BaseColumns {
        companion object {
            var TABLE_NAME = "content_table"

            var REQUEST_URL = "request_url"
            var JSON_CONTENT = "json"
            var TIMESTAMP = "timestamp"
        }
    }
}

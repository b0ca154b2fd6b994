package pridano.interred.de.datalibrary.contracts

import android.provider.BaseColumns

/**
 * Table and column names of the configuration tables in data.db.
 */
object ConfigContract {

    class AccessGroupRegionIdMappingEntry : BaseColumns {
        companion object {
            var ACCESSGROUP_ID = "accessgroup_id"
            var REGION_ID = "region_id"
        }
    }

    /**
     * The table shares its column names with ACCESSGROUP_REGIONID_MAPPING, so the purchase id is
     * kept in region_id.
     */
    class PurchaseAccessGroupMappingEntry : BaseColumns {
        companion object {
            var PURCHASE_ID = "region_id"
            var ACCESSGROUP_ID = "accessgroup_id"
        }
    }

    class OfflineDocumentCache : BaseColumns {
        companion object {
            var TABLE_NAME = "document_cache"

            var ONLINE_URL = "online_url"
            var OFFLINE_URL = "source_url"
            var IMAGE_URL = "image_url"
            var TITLE = "title"
            var SUBTITLE = "subtitle"
            var RELEASE_DATE = "date"
            var REGION = "region"
            var LOCAL_PATH = "local_path"
            var DOWNLOAD_DATE = "download_date"
        }
    }
}

/*
 * Builds every configuration content URI from one authority: BASE_URI, then CONFIG_URI under it,
 * then one path segment per table. Each nested Entry class adds BaseColumns' _id. Some also carry
 * the table's column names, and OfflineDocumentCache carries its table name as well.
 */
package elnevo.interred.de.apppublishing.utils.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * URIs of the configuration tables that MainContentProvider serves, and the column names of the
 * tables the app addresses by constant. The tables are those of DatabaseStandard (data.db).
 */
public final class ConfigContract {

    /**
     * Every URI in these contract classes starts with this authority, so it must equal the
     * authority under which the provider is registered, or no URI here resolves.
     */
    public static final String AUTHORITY = "de.zva_digital.aznews";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri CONFIG_URI = BASE_URI.buildUpon().appendPath("config").build();

    private ConfigContract() {
    }

    public static final class UrlEntry implements BaseColumns {
        public static final Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath("url").build();
    }

    public static final class AdditionalDataSourcesEntry implements BaseColumns {
        public static final Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath("additional_datasources").build();
    }

    public static final class PurchaseEntry implements BaseColumns {
        public static final Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath("purchases").build();
    }

    public static final class SupportedServersEntry implements BaseColumns {
        public static final Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath("supported_servers").build();
    }

    public static final class RegionIdEntry implements BaseColumns {
        public static final Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath("region_ids").build();
    }

    public static final class AccessGroupsEntry implements BaseColumns {
        public static final Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath("access_groups").build();
    }

    /**
     * ACCESSGROUP_REGIONID_MAPPING; written through config/access_groups/{id}/region_ids/{key}.
     */
    public static final class AccessGroupRegionIdMappingEntry implements BaseColumns {
        /**
         * These column names are used directly in queries, so they must match the table's schema.
         */
        public static final String ACCESSGROUP_ID = "accessgroup_id";
        public static final String REGION_ID = "region_id";
    }

    /**
     * PURCHASE_ACCESSGROUP_MAPPING, whose second column is named region_id in the schema and
     * holds the purchase's _id.
     */
    public static final class PurchaseAccessGroupMappingEntry implements BaseColumns {
        /**
         * The content path differs from the table name, so the URI segment and the column
         * constants are separate contracts.
         */
        public static final Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath("purchase_access_group_relation").build();
        public static final String PURCHASE_ID = "region_id";
        public static final String ACCESSGROUP_ID = "accessgroup_id";
    }

    public static final class MediaEntry implements BaseColumns {
        public static final Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath("media_icons").build();
    }

    public static final class KillScreenEntry implements BaseColumns {
        public static final Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath("kill_screen").build();
    }

    public static final class DataProtectionEntry implements BaseColumns {
        public static final Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath("gdpr").build();
    }

    public static final class GridEntry implements BaseColumns {
        public static final Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath("grid").build();
    }

    public static final class RessortEntry implements BaseColumns {
        public static final Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath("ressorts").build();
    }

    public static final class NewsTickerTargetUrlsEntry implements BaseColumns {
        public static final Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath("newsticker").build();
    }

    public static final class SearchEntry implements BaseColumns {
        public static final Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath("search").build();
    }

    /**
     * Unlike the other entries, this one also names its table, document_cache, which differs from
     * its URI segment offline_document_cache.
     */
    public static final class OfflineDocumentCache implements BaseColumns {
        public static final Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath("offline_document_cache").build();
        public static final String TABLE_NAME = "document_cache";
        public static final String ONLINE_URL = "online_url";
        /**
         * The constant is OFFLINE_URL, but the column it names is source_url.
         */
        public static final String OFFLINE_URL = "source_url";
        public static final String IMAGE_URL = "image_url";
        public static final String TITLE = "title";
        public static final String SUBTITLE = "subtitle";
        /**
         * The release date is stored in a column called date, separate from download_date.
         */
        public static final String RELEASE_DATE = "date";
        public static final String REGION = "region";
        public static final String LOCAL_PATH = "local_path";
        public static final String DOWNLOAD_DATE = "download_date";
    }
}

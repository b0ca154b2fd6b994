/*
 * Collects the shared constants as named values: keys for index items, feature-flag names, JSON
 * field names for configuration, region, access-group and purchase data, database keys and bundle
 * keys. There is no logic here, only `const` values that are inlined where they are used, so
 * changing one means rebuilding every module that reads it. Several names share the same string.
 * They stay independent constants, so editing one does not change the other.
 */
package pridano.interred.de.datalibrary.constants

object Constants {
    /**
     * This is the only Int in the object; every other entry is a String.
     */
    const val DB_VERSION = 21
    /*region INDEX ITEM */
    const val BADGES_KEY = "badges"
    /**
     * Holds the same string as JSON_CONSTANT_ACCESS_GROUPS, but the two are separate declarations.
     */
    const val ACCESSGROUP_KEY = "access_groups"
    const val EXTERNAL_KEY = "external"
    const val KEYWORDS_KEY = "keywords"
    /**
     * Holds the same string as JSON_CONSTANT_REGION_IDS.
     */
    const val REGIONIDS_KEY = "region_ids"
    const val REGIONNAME_KEY = "region_names"
    const val LAYOUT_POSITION_KEY = "layout_position"
    /*endregion */

    /*FEATURE FLAGS*/
    const val FEATURE_CONSTANT_FORCE_UPDATE ="force_update"
    const val FEATURE_CONSTANT_PUSH_RECEIVED_SHOULD_STAY_IN_APP = "push_received_stay_in_app"
    const val FEATURE_CONSTANT_IN_APP_PURCHASES = "in_app_purchase_view"
    const val FEATURE_CONSTANT_OFFLINE_PDF_READER = "offline_pdf_reader"

    /*region JSON CONSTANTS*/
    const val JSON_CONSTANT_PDF_ACTION_KEY ="pdf_action"
    const val JSON_CONSTANT_PDF_ACTION_TYPE_KEY = "type"
    const val JSON_CONSTANT_PDF_ACTION_PARAMETER_KEY = "parameter"
    const val JSON_CONSTANT_PDF_ACTION_TITLE = "title"
    const val JSON_CONSTANT_ADDITIONAL_DATA_SOURCE = "additional_datasources"
    const val JSON_CONSTANT_SUPPORTED_SERVERS = "supported_server"
    /**
     * This key and several others (restorePassword, kioskUrl, dataProtection, searchUrl and the
     * region URL keys) are camelCase, while most keys here are snake_case. String keys compare
     * case-sensitively, so the casing must stay exactly as written.
     */
    const val JSON_CONSTANT_AUTH_PRODUCT_BUY_URL = "authProductBuyUrl"
    const val JSON_CONSTANT_RESTORE_PASSWORD = "restorePassword"
    const val JSON_CONSTANT_KIOSK_URL = "kioskUrl"
    const val JSON_CONSTANT_IMAGE_SOURCES = "image_sources"
    const val JSON_CONSTANT_DATA_PROTECTION_KEY = "dataProtection"
    /**
     * Both this and JSON_CONSTANT_USER hold "user".
     */
    const val JSON_CONSTANT_HT_ACCESS_USERNAME = "user"
    const val JSON_CONSTANT_HT_ACCESS_PASSWORD ="pass"
    const val JSON_CONSTANT_HT_ACCESS = "htaccess"
    const val JSON_CONSTANT_USER = "user"
    const val JSON_CONSTANT_AGB_KEY  = "agb"
    const val JSON_CONSTANT_SEARCH_URL  = "searchUrl"
    const val JSON_CONSTANT_GDPR_BUTTON_TEXT = "button_accept"
    const val JSON_CONSTANT_GDPR_BOX_TEXT = "text_box"
    const val JSON_CONSTANT_GDPR_MAIN_TEXT = "text_main"
    const val JSON_CONSTANT_GDPR_HEADLINE = "text_headline"
    const val JSON_CONSTANT_GDPR_DATE = "date"
    /**
     * Differs from JSON_CONSTANT_DATA_PROTECTION_KEY ("dataProtection") only in casing and the
     * underscore, so the two are not interchangeable.
     */
    const val JSON_CONSTANT_GDPR = "data_protection"
    const val JSON_CONSTANT_NEWSTICKER_TARGET = "newsticker_target_urls"
    /**
     * Holds the same string as JSON_CONSTANT_FEATURES_PUSH_SCREEN.
     */
    const val JSON_CONSTANT_PUSH_SCREEN = "push_screen"
    /**
     * The headline, main-text and accept-button keys repeat the values of the GDPR text keys
     * exactly. Only button_deny is unique to this group.
     */
    const val JSON_CONSTANT_PUSH_SCREEN_HEADLINE = "text_headline"
    const val JSON_CONSTANT_PUSH_SCREEN_MAIN_TEXT = "text_main"
    const val JSON_CONSTANT_PUSH_SCREEN_BUTTON_ACCEPT = "button_accept"
    const val JSON_CONSTANT_PUSH_SCREEN_BUTTON_DENY = "button_deny"
    const val JSON_CONSTANT_HEADER = "header"
    const val JSON_CONSTANT_META  = "meta"
    /**
     * The name and the value differ: the JSON field this names is version_blacklist.
     */
    const val JSON_CONSTANT_KILL_SCREEN  = "version_blacklist"
    const val JSON_CONSTANT_ANDROID  = "android"
    const val JSON_CONSTANT_DATA  = "data"
    const val JSON_CONSTANT_CHECKSUM  = "checksum"
    const val JSON_CONSTANT_MEDIA  = "media"
    const val JSON_CONSTANT_SEARCH  = "search"
    /**
     * Holds the same string as JSON_CONSTANT_FEATURES_CONFIG.
     */
    const val JSON_CONSTANT_CONFIG  = "config"
    /**
     * Holds the same string as JSON_CONSTANT_REGION_URL.
     */
    const val JSON_CONSTANT_URL  = "url"
    const val JSON_CONSTANT_FEATURES  = "features"
    const val JSON_CONSTANT_FEATURES_ANNOTATED_BUTTON  = "annotated_button"
    const val JSON_CONSTANT_FEATURES_ANNOTATED_LINK  = "annotated_link"
    const val JSON_CONSTANT_FEATURES_ENABLED  = "enabled"
    const val JSON_CONSTANT_FEATURES_PUSH_SCREEN  = "push_screen"
    const val JSON_CONSTANT_EPAPER_DELETE_INTERVAL = "epaper_delete_interval"
    const val JSON_CONSTANT_FEATURES_CONFIG  = "config"
    const val JSON_CONSTANT_CONTENT = "content"
    const val JSON_CONSTANT_ITEMS = "items"
    const val JSON_CONSTANT_GRID_DEFINITION  = "grid_definition"
    const val JSON_CONSTANT_GRID_TEMPLATE  = "grid_template"
    const val JSON_CONSTANT_GRID_SET  = "grid_set"
    const val JSON_CONSTANT_GRID_LAYOUT  = "grid_layout"
    const val JSON_CONSTANT_ROWS  = "rows"
    const val JSON_CONSTANT_PRODUCT_SHORTCUT  = "productshortcut"
    const val JSON_CONSTANT_RESSORTS  = "ressorts"
    const val JSON_CONSTANT_AD  = "ad"
    const val JSON_CONSTANT_ERROR = "error"
    const val JSON_CONSTANT_KILL_SCREEN_LINK_TEXT  = "text"
    const val JSON_CONSTANT_KILL_SCREEN_LINK_URL  = "link_url_android"
    const val JSON_CONSTANT_KILL_SCREEN_LINK_TITLE  = "link_title"
    /**
     * The value "link" is shorter than the name suggests, and it is distinct from the
     * "link_url_android" and "link_title" keys.
     */
    const val JSON_CONSTANT_KILL_SCREEN_LINK_ACTIVE = "link"
    const val JSON_CONSTANT_KILL_SCREEN_DEACTIVATE_APP  = "deactivate_app"
    const val JSON_CONSTANT_KILL_SCREEN_VERSION  = "version"
    const val JSON_CONSTANT_SEARCH_TEMPLATE  = "template"
    const val JSON_CONSTANT_SEARCH_SOURCE_TYPE = "source_type"
    const val JSON_CONSTANT_SEARCH_SET = "set"
    const val JSON_CONSTANT_REGION_MAPPING = "region_mapping"
    const val JSON_CONSTANT_REGION_HOSTS = "hosts"
    const val JSON_CONSTANT_REGION_PERMISSIONS = "permissions"
    const val JSON_CONSTANT_REGION_HOSTS_PREVIEW = "preview"
    const val JSON_CONSTANT_REGION_LABEL = "label"
    const val JSON_CONSTANT_REGION_SUB_LABEL = "sublabel"
    const val JSON_CONSTANT_REGION_IMAGE = "image"
    const val JSON_CONSTANT_REGION_IDS = "region_ids"
    const val JSON_CONSTANT_REGION_ABO_ORDER_URL = "aboOrderUrl"
    const val JSON_CONSTANT_REGION_AUTH_REGISTER_URL = "authRegisterUrl"
    const val JSON_CONSTANT_REGION_AUTH_LOGIN_URL = "authLoginUrl"
    const val JSON_CONSTANT_REGION_AUTH_PERMISSION_URL = "authPermissionUrl"
    const val JSON_CONSTANT_REGION_CURR_SCHEME_AND_HOSTS = "currSchemeAndHost"
    const val JSON_CONSTANT_REGION_URL = "url"
    const val JSON_CONSTANT_REGION_BASE_URL = "baseUrl"
    const val JSON_CONSTANT_ACCESS_GROUPS = "access_groups"
    /**
     * The id, name, description, visible and deactivated values are repeated one-for-one by the
     * purchase keys below.
     */
    const val JSON_CONSTANT_ACCESS_GROUP_ID = "id"
    const val JSON_CONSTANT_ACCESS_GROUP_NAME = "name"
    const val JSON_CONSTANT_ACCESS_GROUP_DESCRIPTION = "description"
    const val JSON_CONSTANT_ACCESS_GROUP_VISIBLE = "visible"
    const val JSON_CONSTANT_ACCESS_GROUP_DEACTIVATED = "deactivated"
    const val JSON_CONSTANT_PURCHASES = "purchases"
    const val JSON_CONSTANT_PURCHASE_ID = "id"
    const val JSON_CONSTANT_PURCHASE_NAME = "name"
    const val JSON_CONSTANT_PURCHASE_DESCRIPTION = "description"
    const val JSON_CONSTANT_PURCHASE_DURATION = "duration"
    const val JSON_CONSTANT_PURCHASE_VISIBLE = "visible"
    const val JSON_CONSTANT_PURCHASE_DEACTIVATED = "deactivated"
    //endregion

    /*region DATABASE CONTRACT CONSTANTS */
    const val DATABASE_KEY_REGION_BASE_URL = "regionBaseUrl"
    /**
     * The name and the value differ: the stored key is just "live".
     */
    const val DATABASE_KEY_REGION_LIVE_URL = "live"
    /*endregion */

    const val BUNDLE_PAYLOAD_URL_KEY ="URL"
    const val BUNDLE_SOURCE_TYPE_PAYLOAD_KEY = "SOURCE_TYPE"
    /**
     * Bundle keys mix upper-case values ("URL", "SOURCE_TYPE") with lower-case ones. Each must be
     * read back with exactly the same string that was used to write it.
     */
    const val BUNDLE_PAYLOAD_BASE_URL_KEY ="base_url"
    const val BUNDLE_PAYLOAD_REGISTRATION_LAYOUT_URL = "registration_layout"
    /**
     * These bundle keys are separate from the JSON htaccess keys "user" and "pass".
     */
    const val BUNDLE_HT_ACCESS_USERNAME="HT_ACCESS_USERNAME"
    const val BUNDLE_HT_ACCESS_PASSWORD = "HT_ACCESS_PASSWORD"
    const val USER_SELECTED_REGION = "user_selected_region"
    const val URL_CONSTANT_BASE = "base"
}

package elnevo.interred.de.apppublishing;

/**
 * The names the content server uses: NAVIGATION_ITEM_TYPES are the source types of navigation
 * items (meta.source_type), listTypes the layouts of content objects (meta.layout, or meta.layout
 * + "_" + meta.type), each read by its index.
 */
public interface Constants {
    String[] NAVIGATION_ITEM_TYPES = {
            "webview",                      // 0 WebViewFragment
            "epaper",                       // 1 KioskFragment, template "current_day": KioskArchiveFragment
            "configuration",                // 2 ConfigurationFragment
            "premium",                      // 3 PremiumFragment
            "feedback",                     // 4 FeedbackFragment
            "rating",                       // 5 RatingFragment
            "my_downloads",                 // 6 MyDownloadsFragment
            "external_link",                // 7 opens the url in another app
            "scanner",                      // 8 ScannerFragment
            "grid",                         // 9 GridLayoutFragment
            "external_app",                 // 10 launches the app named by the url, else its store page
            "push_topics",                  // 11 TopicsActivity
            "ressorts",                     // 12 RessortsActivity
            "list",                         // 13
            "article",                      // 14
            "settings",                     // 15
            "logout",                       // 16
            "newsticker",                   // 17 SegmentedGridLayoutFragment
            "epaper_archive",               // 18 KioskArchiveFragment
            "epaper_coverflow",             // 19 KioskCoverflowRefactored
            "epaper_downloads_segmented"    // 20 MyDownloadsRefactored
    };

    String[] listTypes = {
            "article",                  // 0
            "epaper_teaser",            // 1
            "feedback",                 // 2
            "headline",                 // 3
            "big_teaser",               // 4
            "teaser",                   // 5
            "image",                    // 6
            "ad_banner",                // 7
            "gallery",                  // 8
            "infobox",                  // 9
            "share",                    // 10
            "youtube",                  // 11
            "ad_rectangle",             // 12
            "head",                     // 13
            "inapppurchase",            // 14
            "thumbnail",                // 15
            "author",                   // 16
            "pass",                     // 17
            "segment",                  // 18
            "related_automatic",        // 19
            "related_automatic_item",   // 20
            "related_manual",           // 21
            "related_manual_item",      // 22
            "parallax_image",           // 23
            "unused_24", "unused_25", "unused_26", "unused_27", "unused_28", "unused_29",
            "unused_30", "unused_31", "unused_32", "unused_33", "unused_34", "unused_35",
            "unused_36", "unused_37", "unused_38", "unused_39", "unused_40", "unused_41",
            "unused_42",
            "epaper_issues",            // 43
            "epaper_pages"              // 44
    };
}

/*
 * Checks main-screen rules offline on navigation responses built from JSON strings. It covers
 * access groups read from entries and tested against permission sets, the tab bar's choice of tabs
 * and its tap handling, and the download badge's count along with its copy in shared preferences.
 * The entry and navigation helpers build the response each test gives to the adapter or the tab
 * bar, and the tabbar helper hosts a fresh bar in a new activity.
 */
package elnevo.interred.de.apppublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import elnevo.interred.de.apppublishing.adapter.MainNavigationAdapter;
import elnevo.interred.de.apppublishing.adapter.MainNavigationItem;
import elnevo.interred.de.apppublishing.utils.PermissionManager;
import elnevo.interred.de.apppublishing.utils.customviews.BottomNavigationTabbar;

import pridano.interred.de.datalibrary.data.ResponseObject;
import pridano.interred.de.datalibrary.parser.JSONParser;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the main screen rests on: which navigation entries are gated by access groups, which
 * entries become tabs and which tab a tap selects, and the download badge's count.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRulesTest {

    /**
     * One active entry whose title fills both the content text and header_text. extraMeta is
     * spliced into meta as it is, so when it is not empty it must begin with a comma.
     */
    private static String entry(String title, String sourceType, String extraMeta) {
        return "{\"container\":{\"content\":{\"text\":\"" + title + "\"},\"meta\":{\"header_text\":\"" + title
                + "\",\"source_type\":\"" + sourceType + "\",\"active\":\"true\"" + extraMeta + "}}}";
    }

    private static ResponseObject navigation(String... entries) {
        return JSONParser.transformJsonToDataObject("{\"data\":{\"list\":{\"items\":[" + String.join(",", entries) + "]}}}");
    }

    @Test
    public void onlyEntriesNamingAccessGroupsAreGated() {
        MainNavigationAdapter adapter = new MainNavigationAdapter();
        adapter.setData(navigation(entry("Lokales", "grid", ""),
                entry("E-Paper", "epaper", ",\"access_groups\":[\"AZ_EPAPER_AC\",\"AZ_EPAPER_DN\"]")));

        // The first entry is read at visible position 2 and the second at 3.
        MainNavigationItem open = adapter.getVisibleItemAtPosition(2);
        MainNavigationItem epaper = adapter.getVisibleItemAtPosition(3);
        assertNull(open.getAccessGroups());
        // A null group list entitles a user with no permissions, while a listed pair needs only
        // one matching group, as the single AZ_EPAPER_DN permission shows.
        assertTrue(PermissionManager.isUserEntitled(new HashSet<String>(), open.getAccessGroups()));
        assertFalse(PermissionManager.isUserEntitled(new HashSet<String>(), epaper.getAccessGroups()));
        assertTrue(PermissionManager.isUserEntitled(Collections.singleton("AZ_EPAPER_DN"), epaper.getAccessGroups()));
    }

    private static BottomNavigationTabbar tabbar(ResponseObject tabs) {
        // A new activity for each call, with the bar as its whole content view, so the badge view
        // can be found through the bar.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BottomNavigationTabbar tabbar = new BottomNavigationTabbar(activity);
        activity.setContentView(tabbar);
        tabbar.setupMenuItems(tabs.getDataObject().getChildren());
        return tabbar;
    }

    @Test
    public void tabsKeepTheirSourcePositionAndATapSelectsItsTab() {
        BottomNavigationTabbar tabbar = tabbar(navigation(entry("Nachrichten", "grid", ""),
                entry("iOS", "grid", ",\"os_target\":\"ios\""),
                entry("E-Paper", "epaper_coverflow", ""),
                entry("Archiv", "epaper_archive", ""),
                entry("Suche", "grid_search", ""),
                entry("Downloads", "epaper_downloads_segmented", "")));

        // the ios entry is left out but keeps its position, so only the first five entries count
        assertEquals(4, tabbar.getMenu().size());
        // Menu item ids follow entry positions: id 1, the iOS entry, is left out and id 5, the
        // sixth entry, is past the first five, leaving ids 0, 2, 3 and 4.
        assertNull(tabbar.getMenu().findItem(1));
        assertNull(tabbar.getMenu().findItem(5));

        // handleMenuItemClick returns the navigation item behind the tapped tab and leaves that
        // tab checked.
        MainNavigationItem search = tabbar.handleMenuItemClick(tabbar.getMenu().findItem(4));
        assertEquals("grid_search", search.getSourceType());
        assertTrue(tabbar.getMenu().findItem(4).isChecked());
    }

    @Test
    public void badgeCountsFinishedDownloadsUntilTheDownloadsTabOpens() {
        BottomNavigationTabbar tabbar = tabbar(navigation(entry("Nachrichten", "grid", ""),
                entry("Downloads", "epaper_downloads_segmented", "")));
        TextView badge = tabbar.findViewById(R.id.bottom_navigation_tabbar_badge_text);

        // Each increment shows the badge and stores the count as a string under downloadBadgeCount
        // in the preferences file of the same name.
        tabbar.incrementBadgeCount();
        tabbar.incrementBadgeCount();
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", tabbar.getContext().getSharedPreferences("downloadBadgeCount", Context.MODE_PRIVATE).getString("downloadBadgeCount", null));

        // Reset hides the badge as INVISIBLE, not GONE, and restarts the count, so the next
        // increment shows 1.
        tabbar.resetBadgeCount();
        assertEquals(View.INVISIBLE, badge.getVisibility());
        tabbar.incrementBadgeCount();
        assertEquals("1", badge.getText().toString());
    }
}

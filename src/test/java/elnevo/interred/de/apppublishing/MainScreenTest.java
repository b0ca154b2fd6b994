/*
 * Drives the phone and tablet main screens against the local content server and the in-process
 * ContentService. It checks that the tab bar and drawer are built from the downloaded
 * configuration, and that drawer entries, the search field, logout, first-start trial handling and
 * a network drop lead to the expected fragments, started activities, dialogs and stored values.
 * Each test first loads the configuration through the service and registers the service's binder
 * for bindService, then opens an activity with open, which returns only once the tab bar has
 * items.
 */
package elnevo.interred.de.apppublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.interred.de.apppublishing.adapter.MainNavigationAdapter;
import elnevo.interred.de.apppublishing.fragments.DialogReformed;
import elnevo.interred.de.apppublishing.fragments.GridLayoutFragment;
import elnevo.interred.de.apppublishing.fragments.ListContentFragment;
import elnevo.interred.de.apppublishing.fragments.SettingsFragment;
import elnevo.interred.de.apppublishing.utils.AppUtils;
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager;
import elnevo.interred.de.apppublishing.utils.customviews.BottomNavigationTabbar;

import pridano.interred.de.datalibrary.data.RegionData;
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen against the stand-in server: drawer and tab bar from the server's navigation,
 * what the drawer's entries open, the search field, logout, the tablet screen and the offline
 * dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends PipelineTestBase {

    /**
     * JUnit runs the base class's setup first, so the server and service exist here; the
     * configuration is loaded before any activity opens, so every screen finds its navigation data
     * already stored.
     */
    @Before
    public void configAndService() throws Exception {
        loadConfig();
        // bindService hands the screen the service's binder, as on a device
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, ContentService.class), (android.os.IBinder) service);
    }

    /** Feature modules as the store installs them: split APKs of the app's package. */
    private void installModules(String... modules) {
        // Robolectric's package manager keeps a mutable PackageInfo for the app's own package; the
        // names are set on both it and its ApplicationInfo, so a check against either one sees the
        // modules as installed.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.splitNames = modules;
        info.applicationInfo.splitNames = modules;
    }

    /**
     * setup drives the activity through create, start, resume and visible. The looper is then run
     * until the tab bar has at least one item, because the navigation is filled by background
     * work, so each test starts from a screen whose tabs are already shown.
     */
    private <T extends FragmentActivity> T open(Class<T> activityClass) throws InterruptedException {
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        BottomNavigationTabbar tabbar = activity.findViewById(R.id.bottom_navigation_tabbar);
        waitFor(() -> tabbar.getMenu().size() > 0);
        return activity;
    }

    /**
     * Returns the fragment currently in the content placeholder, or null if there is none; tests
     * compare its class to see what a tab or drawer entry opened.
     */
    private static Fragment content(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
    }

    /** Taps the drawer entry with that title, as a user does. */
    private static void tapDrawerEntry(Activity activity, String title) {
        RecyclerView drawer = activity.findViewById(R.id.main_menu);
        MainNavigationAdapter adapter = (MainNavigationAdapter) drawer.getAdapter();
        // Walks the visible items from the top until one has the title. If no entry matches, the
        // walk stops at the first position with no item, and the click below then gets a null view
        // holder and throws a NullPointerException.
        int position = 0;
        while (adapter.getVisibleItemAtPosition(position) != null && !title.equals(adapter.getVisibleItemAtPosition(position).getHeaderText())) {
            position++;
        }
        // Under Robolectric the RecyclerView gets no layout pass of its own, so it is scrolled to
        // the position and then measured and laid out at a fixed 600 by 1200 pixels; without this,
        // an entry further down has no bound view holder to click.
        drawer.scrollToPosition(position);
        drawer.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 600, 1200);
        drawer.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Reads the toolbar headline, which entries that open content in place change to their own
     * title.
     */
    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_headline)).getText().toString();
    }

    @Test
    public void mainScreenShowsServersDrawerAndTabsAndOpensFirstTab() throws Exception {
        // The server's navigation yields five tabs, the fifth (index 4) of source type
        // epaper_downloads_segmented. The drawer's third and last visible entries are checked by
        // title, and the phone screen opens the first tab as a grid and locks itself to portrait.
        MainContentActivity activity = open(MainContentActivity.class);

        BottomNavigationTabbar tabbar = activity.findViewById(R.id.bottom_navigation_tabbar);
        assertEquals(5, tabbar.getMenu().size());
        assertEquals("epaper_downloads_segmented", tabbar.getNavigationItemByIndex(4).getSourceType());

        MainNavigationAdapter drawer = (MainNavigationAdapter) ((RecyclerView) activity.findViewById(R.id.main_menu)).getAdapter();
        assertEquals("Lokales", drawer.getVisibleItemAtPosition(2).getHeaderText());
        assertEquals("Einstellungen", drawer.getVisibleItemAtPosition(drawer.getItemCount() - 1).getHeaderText());

        assertTrue(content(activity) instanceof GridLayoutFragment);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void theSelectedTabsIconIsDrawnFromItsStoredFile() throws Exception {
        // The icon file is written 30 pixels wide before the screen opens, so the width of the
        // decoded bitmap shows which file the tab image came from.
        storeMediaIcon("tab_news_selected", 30);
        BottomNavigationTabbar tabbar = open(MainContentActivity.class).findViewById(R.id.bottom_navigation_tabbar);
        // Icons load asynchronously, so the looper is run until item 0 holds a BitmapDrawable with
        // a decoded bitmap.
        waitFor(() -> tabbar.getMenu().getItem(0).getIcon() instanceof BitmapDrawable
                && ((BitmapDrawable) tabbar.getMenu().getItem(0).getIcon()).getBitmap() != null);
        // decoded from the stored file, not from its name
        assertEquals(30, ((BitmapDrawable) tabbar.getMenu().getItem(0).getIcon()).getBitmap().getWidth());
    }

    @Test
    public void drawerEntriesDoWhatTheirTypeSays() throws Exception {
        // The module is marked as installed before the activity opens, so the Premium entry tapped
        // at the end of this test has the module's purchase activity to start.
        installModules("InAppPurchaseModule");
        MainContentActivity activity = open(MainContentActivity.class);

        tapDrawerEntry(activity, "Sport");
        // The tap commits its fragment transaction asynchronously; idling the main looper lets it
        // run before the content and the title are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Sport", title(activity));
        assertTrue(content(activity) instanceof ListContentFragment);

        tapDrawerEntry(activity, "Einstellungen");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(content(activity) instanceof SettingsFragment);

        // Entries that open another screen are checked through the intent Robolectric records,
        // since no second activity actually runs.
        tapDrawerEntry(activity, "Ressorts");
        assertEquals(RessortsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        tapDrawerEntry(activity, "Push-Mitteilungen");
        assertEquals(TopicsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        tapDrawerEntry(activity, "Ausgabe wählen");
        // The region picker is checked through the for-result record, because the main screen
        // starts it for a result.
        assertEquals(RegionPickerActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The purchase activity belongs to the installed module, so its class is compared by its
        // full name as a string.
        tapDrawerEntry(activity, "Premium");
        assertEquals("elnevo.interred.de.apppublishing.inapppurchasemodule.InAppPurchaseActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchFieldOpensResultsForQuery() throws Exception {
        // a subscriber of the region; the region picker left the region's urls behind, among them its search url
        UserConfigurationManager.setPropertySerializable(context, "user_selected_permissions", new ArrayList<>(Arrays.asList("AZ_EPAPER_AC")));
        // The search url is built from the region's host plus its search path, which holds a %@
        // placeholder for the query; the final assertion shows the query put in its place with its
        // space encoded as %20.
        RegionData region = new RegionData("aachen", "Aachener Zeitung", "", "Aachen", new ArrayList<>(Arrays.asList("AZ_EPAPER_AC")),
                "/kiosk/aachen", new HashMap<>(), "http://localhost:8765", "/kiosk/aachen", "/search?output=app&q=%@", "/", "", "", "", "", "");
        UserConfigurationManager.setPropertySerializable(context, "user_selected_region", region);
        AppUtils.INSTANCE.addOrReplaceRegionUrls(DatabaseStandard.Companion.getInstance(context), region);
        MainContentActivity activity = open(MainContentActivity.class);

        BottomNavigationTabbar tabbar = activity.findViewById(R.id.bottom_navigation_tabbar);
        // Fires the menu item with id 3 as a tap would; the next assertion shows that this tab
        // reveals the search field.
        tabbar.getMenu().performIdentifierAction(3, 0);
        EditText search = activity.findViewById(R.id.edit_text_search);
        assertEquals(View.VISIBLE, search.getVisibility());

        search.setText("zeigt Karlsschrein");
        // The keyboard's search action is what submits the query; the looper is then idled so the
        // results fragment can replace the content.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Results reuse the grid fragment flagged as a search. The phrase "zeigt Karlsschrein"
        // lands at the %@ placeholder as zeigt%20Karlsschrein.
        GridLayoutFragment results = (GridLayoutFragment) content(activity);
        assertTrue(results.getSearch());
        assertEquals("http://localhost:8765/search?output=app&q=zeigt%20Karlsschrein", results.requireArguments().getString("URL"));
    }

    @Test
    public void logoutClearsLoginRegionAndPermissions() throws Exception {
        // Logout needs the user management module. The login name, a login permission, the chosen
        // permissions and the chosen region are all set first, so the assertions can see each of
        // them cleared.
        installModules("UserManagement");
        UserConfigurationManager.setProperty(context, "username_set", "leser@example.de");
        UserConfigurationManager.addLoginPermission(context, "AZ_EPAPER_DN");
        UserConfigurationManager.setPropertySerializable(context, "user_selected_permissions", new ArrayList<>(Arrays.asList("AZ_EPAPER_AC")));
        UserConfigurationManager.setPropertySerializable(context, "user_selected_region",
                new RegionData("aachen", "Aachener Zeitung", "", "Aachen", new ArrayList<>(), "", new HashMap<>(), "", "", "", "", "", "", "", "", ""));
        MainContentActivity activity = open(MainContentActivity.class);

        // No looper idling follows this tap, so the assertions rely on logout clearing the stored
        // values and starting the login screen during the click itself.
        tapDrawerEntry(activity, "Abmelden");

        assertNull(UserConfigurationManager.getProperty(context, "username_set", null));
        assertNull(UserConfigurationManager.getPropertySerializable(context, "user_selected_region"));
        assertNull(UserConfigurationManager.getPropertySerializable(context, "user_selected_permissions"));
        assertTrue(UserConfigurationManager.getAllUserAccessGroups(context).isEmpty());
        assertEquals("elnevo.interred.de.apppublishing.usermanagement.RegisterLoginActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The main screen also finishes itself once it has started the login screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trialSubscriberGetsTrialDialogOnceAndRegionPickerAtStart() throws Exception {
        // The permission entry remaining_subscription_days=14 marks a trial subscriber. No region
        // is selected while two regions are stored, and the screen is expected to start the region
        // picker as soon as it opens.
        UserConfigurationManager.setPropertySerializable(context, "user_selected_permissions",
                new ArrayList<>(Arrays.asList("AZ_EPAPER_AC", "remaining_subscription_days=14")));
        ArrayList<RegionData> regions = new ArrayList<>();
        for (String id : new String[]{"aachen", "dueren"}) {
            regions.add(new RegionData(id, "Aachener Zeitung", "", id, new ArrayList<>(), "", new HashMap<>(), "", "", "", "", "", "", "", "", ""));
        }
        UserConfigurationManager.setPropertySerializable(context, "all_regions", regions);

        MainContentActivity activity = open(MainContentActivity.class);
        assertEquals(RegionPickerActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The trial dialog is found by its fragment tag "TAG".
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("TAG") instanceof DialogReformed);

        // A second start reuses the stored state the first one left behind and finds no fragment
        // under that tag, so the trial dialog appears only once.
        MainContentActivity again = open(MainContentActivity.class);
        assertNull(again.getSupportFragmentManager().findFragmentByTag("TAG"));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void tabletActivityOpensOnTabletScreen() throws Exception {
        // The qualifiers give an 800dp by 1280dp screen; at that size, the routing that follows
        // the push screen picks the tablet activity.
        assertEquals(MainContentActivityTablet.class.getName(), AppUtils.INSTANCE.getNextActivity("PushScreenActivity", context));

        MainContentActivityTablet activity = open(MainContentActivityTablet.class);

        BottomNavigationTabbar tabbar = activity.findViewById(R.id.bottom_navigation_tabbar);
        assertEquals("Nachrichten", tabbar.getMenu().getItem(0).getTitle().toString());
        assertTrue(content(activity) instanceof GridLayoutFragment);
        // Unlike the phone screen, which locks to portrait, the tablet screen leaves its
        // orientation unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void offlineDialogShowsOnceWhenNetworkDrops() throws Exception {
        MainContentActivity activity = open(MainContentActivity.class);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline. The connectivity broadcast is then
        // sent twice to show that a repeated drop still yields only one dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Counts the AppCompat alert dialogs still showing among all the dialogs Robolectric
        // recorded; exactly one is expected despite the two broadcasts.
        long shown = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing()).count();
        assertEquals(1, shown);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog is identified by its title text, read from AppCompat's alertTitle view.
        assertEquals(activity.getString(R.string.dialog_offline_while_using_title),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Going offline only shows the dialog; the activity stays open.
        assertFalse(activity.isFinishing());
    }
}

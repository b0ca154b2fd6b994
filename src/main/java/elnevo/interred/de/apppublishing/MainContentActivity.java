/*
 * Runs the app's main screen: a navigation drawer built from a server navigation JSON, an optional
 * bottom tab bar taken from that same JSON, and one content slot (R.id.fragment_placeholder) that
 * createContentFragment fills according to the chosen item's source type. onCreate reads its URLs
 * from the ConfigContract content provider and calls fetchJson for navigation and weather;
 * handleFetchedJson routes each response by task ID, builds the tab bar or drawer and shows a
 * first screen. In-app billing runs alongside it: startSetup leads to onIabSetupFinished, which
 * queries the inventory, and onQueryInventoryFinished compares the stored purchases with it,
 * removes or adds user permissions and consumes time-limited purchases that have run out. A
 * ContentService binding is taken in onResume to start the auto download and released in onPause.
 * selectedItem is the shared state that ties navigation, search and state saving together.
 */
package elnevo.interred.de.apppublishing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.interred.de.apppublishing.adapter.MainNavigationAdapter;
import elnevo.interred.de.apppublishing.adapter.MainNavigationItem;
import elnevo.interred.de.apppublishing.fragments.ConfigurationFragment;
import elnevo.interred.de.apppublishing.fragments.DialogReformed;
import elnevo.interred.de.apppublishing.fragments.FeedbackFragment;
import elnevo.interred.de.apppublishing.fragments.GridLayoutFragment;
import elnevo.interred.de.apppublishing.fragments.KioskArchiveFragment;
import elnevo.interred.de.apppublishing.fragments.KioskCoverflowRefactored;
import elnevo.interred.de.apppublishing.fragments.KioskFragment;
import elnevo.interred.de.apppublishing.fragments.ListContentFragment;
import elnevo.interred.de.apppublishing.fragments.MyDownloadsFragment;
import elnevo.interred.de.apppublishing.fragments.MyDownloadsRefactored;
import elnevo.interred.de.apppublishing.fragments.PremiumFragment;
import elnevo.interred.de.apppublishing.fragments.RatingFragment;
import elnevo.interred.de.apppublishing.fragments.ScannerFragment;
import elnevo.interred.de.apppublishing.fragments.SearchFragment;
import elnevo.interred.de.apppublishing.fragments.SegmentedGridLayoutFragment;
import elnevo.interred.de.apppublishing.fragments.SettingsFragment;
import elnevo.interred.de.apppublishing.fragments.WebViewFragment;
import elnevo.interred.de.apppublishing.utils.AppUtils;
import elnevo.interred.de.apppublishing.utils.ClickListener;
import elnevo.interred.de.apppublishing.utils.ImageLoader;
import elnevo.interred.de.apppublishing.utils.ItemClickSupport;
import elnevo.interred.de.apppublishing.utils.NetworkUtils;
import elnevo.interred.de.apppublishing.utils.PermissionManager;
import elnevo.interred.de.apppublishing.utils.TopicsManager;
import elnevo.interred.de.apppublishing.utils.TrackingManager;
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager;
import elnevo.interred.de.apppublishing.utils.billing.IabHelper;
import elnevo.interred.de.apppublishing.utils.billing.IabResult;
import elnevo.interred.de.apppublishing.utils.billing.Inventory;
import elnevo.interred.de.apppublishing.utils.billing.Purchase;
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract;
import elnevo.interred.de.apppublishing.utils.customviews.BottomNavigationTabbar;
import elnevo.interred.de.apppublishing.utils.liveData.AccessorLiveDataIssueDownloadProgress;

import pridano.interred.de.datalibrary.data.AccessGroupRefactored;
import pridano.interred.de.datalibrary.data.DataObjectMetaRefactored;
import pridano.interred.de.datalibrary.data.DataObjectRefactored;
import pridano.interred.de.datalibrary.data.PurchaseRefactored;
import pridano.interred.de.datalibrary.data.RegionData;
import pridano.interred.de.datalibrary.data.ResponseObject;

import com.crashlytics.android.Crashlytics;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kotlin.Pair;

/**
 * The activity is itself the callback for all three IabHelper steps: it is passed to startSetup in
 * onCreate, to queryInventoryAsync in onIabSetupFinished and to consumeAsync in
 * onQueryInventoryFinished, so billing results arrive through the overridden listener methods
 * below.
 */
public class MainContentActivity extends BaseActivity implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnConsumeMultiFinishedListener {
    /**
     * Task ID given to fetchJson for the navigation request. handleFetchedJson compares the task
     * ID against this and WEATHER_DOWNLOAD_TASK, and any task other than the weather one can
     * trigger the choice of the first content fragment.
     */
    private final static int NAVIGATION_DOWNLOAD_TASK_ID = 300;
    private final static String TAG = MainContentActivity.class.getSimpleName();
    private DrawerLayout mDrawerLayout;
    private RecyclerView navigationRecycler;
    private MainNavigationAdapter navigationAdapter;
    /**
     * Set in onCreate and used there once to pass the names of the installed feature modules to
     * the navigation adapter.
     */
    private SplitInstallManager splitInstallManager = null;
    /**
     * The item whose content was last shown. createContentFragment does not overwrite it for items
     * of type index 10 or 7 in Constants.NAVIGATION_ITEM_TYPES or for "region_picker", because
     * those open another app or screen rather than filling the content slot. It is saved in
     * onSaveInstanceState and read back in onCreate.
     */
    private MainNavigationItem selectedItem = null;
    private IabHelper helper;

    private BottomNavigationTabbar bottomTabbar;

    private final static int WEATHER_DOWNLOAD_TASK = 40023;

    /**
     * Set when ContentService connects and set back to null when it disconnects, so getBinder
     * returns null before the connection and after a disconnect; callers must check for null.
     */
    public ContentServiceInterface mBinder;
    /**
     * True from bindService in onResume until unbindService in onPause. It stops onResume from
     * binding twice and makes onPause unbind only a connection that this activity opened.
     */
    private boolean mServiceBound = false;
    /**
     * Incremented at the start of each setupTabbar call. Starting at -1 makes the first tab bar
     * setup iteration 0, the only one that shows the first tab's content; each icon load carries
     * the value of the iteration it was started in.
     */
    private short loaderIteration = -1;

    /**
     * Request code for RegionPickerActivity, used both at startup in onCreate and by the
     * "region_picker" navigation item; onActivityResult refreshes the drawer and region-dependent
     * fragments when this code returns RESULT_OK.
     */
    private final int REGION_CHOOSER_REQUEST_CODE = 214;

    public ContentServiceInterface getBinder() {
        return mBinder;
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            // Any exception from the crash logging call is swallowed, so logging can't interrupt
            // the start of the activity.
            Crashlytics.log(Log.DEBUG, TAG, "Activity Started");
        } catch (Exception e) {

        }

        /* A limited test subscription adds "remaining_subscription_days=14" to the values of "user_selected_permissions".
         * In that case a dialog about the test subscription is shown.
         * "testAboAlertShown" makes sure showTestAboDialog runs only once per test registration.
        */
        if (!getPreferences(MODE_PRIVATE).getBoolean("testAboAlertShown", false)) {
            // The stored value may be missing or of another type, and instanceof is false for
            // null, so only a real ArrayList is searched. The entry must match exactly, so
            // "remaining_subscription_days=14" shows the dialog and
            // "remaining_subscription_days=13" does not.
            Serializable user_selected_permissions = UserConfigurationManager.getPropertySerializable(this, "user_selected_permissions");
            if (user_selected_permissions instanceof ArrayList) {
                if (((ArrayList) user_selected_permissions).contains("remaining_subscription_days=14")) {
                    showTestAboDialog();
                    // The flag is stored after the dialog is shown, so later calls to onStart skip
                    // the whole check. getPreferences gives this activity its own preference file,
                    // so the flag is not shared with other activities.
                    getPreferences(MODE_PRIVATE).edit().putBoolean("testAboAlertShown", true).apply();
                }
            }
        }
    }

    /**
     * Creates a DialogReformed dialog and uses it to inform the user about the test subscription
     **/

    private void showTestAboDialog() {
        String title = getString(R.string.test_abo_dialog_title);
        String cta = getString(R.string.test_abo_dialog_cancel);
        String message = getString(R.string.test_abo_dialog_message);
        // Builds a one-button information dialog from string resources and shows it through the
        // support fragment manager under the tag "TAG"; the single action is given no listener.
        DialogReformed dialog = new DialogReformed();
        dialog.setTitle(title, 1);
        dialog.setMessage(message, 0);
        dialog.addAction(new DialogReformed.DialogAction(cta, 0, null));
        dialog.show(getSupportFragmentManager(), "TAG");
    }

    /**
     * The IBinder is cast straight to ContentServiceInterface, so the service must hand back an
     * object of that type or the cast throws. Once connected, the binder starts the auto download
     * right away; a RemoteException is only printed.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (ContentServiceInterface) service;
            try {
                mBinder.startAutoDownload();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference stops getBinder from returning a binder for a service that is
            // gone.
            mBinder = null;
        }


    };

    @Override
    protected void onDestroy() {
        // Detaches the adapter's click listener and the ItemClickSupport helper from the recycler
        // before the activity is torn down, so neither keeps pointing at listeners created in
        // onCreate.
        navigationAdapter.removeOnClickListener();
        ItemClickSupport.removeFrom(navigationRecycler);

        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity destroyed");
        } catch (Exception e) {

        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The service is bound only to start the auto download in onServiceConnected, so binding
        // is skipped once AppUtils reports that the auto download already ran, or while a binding
        // is still held. BIND_AUTO_CREATE creates the service if it is not running.
        if (!mServiceBound && !AppUtils.INSTANCE.autoDownloadDidAlreadyRun(getApplicationContext())) {
            Intent service = new Intent(this, ContentService.class);
            bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
            mServiceBound = true;
        }

        super.onResume();

        // On return to the screen, the search bar comes back when the last fragment in the manager
        // is a SearchFragment or a GridLayoutFragment whose getSearch() is true; any other top
        // fragment leaves search as it is.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        Fragment fragment = null;
        if (fragments.size() > 0) {
            if (fragments.get(fragments.size() - 1) instanceof SearchFragment) {
                fragment = fragments.get(fragments.size() - 1);
            } else if (fragments.get(fragments.size() - 1) instanceof GridLayoutFragment) {
                if (((GridLayoutFragment) fragments.get(fragments.size() - 1)).getSearch()) {
                    fragment = fragments.get(fragments.size() - 1);
                }
            }

            if (fragment != null) {
                enableSearch();

                // The search tab is looked up by menu item id 3, the same id that
                // createContentFragment and beginSearchRefactored use to select it again.
                Menu menu = bottomTabbar.getMenu();
                MenuItem searchMenuItem = menu.findItem(3);
                int itemId = searchMenuItem.getItemId();
                if (itemId != -1) {
                    bottomTabbar.setSelectedItemId(itemId);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Unbinds only while a binding is held. An IllegalArgumentException from an
        // unregistered connection is logged instead of crashing.
        if (mServiceBound && mServiceConnection != null) {
            try {
                unbindService(mServiceConnection);
            } catch (IllegalArgumentException e) {
                Crashlytics.logException(e);
            }
            // The flag is cleared even if unbindService threw, so the next onResume may bind
            // again.
            mServiceBound = false;
        }
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, and super.onCreate is called only after all
        // views, the adapter and the network requests below are set up.
        setContentView(R.layout.activity_main);

        // The screen is locked to portrait, yet the GridLayoutFragment factories below still
        // receive the current orientation value.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Creates an instance of SplitInstallManager.
        splitInstallManager = SplitInstallManagerFactory.create(this);

        // selectedItem is only taken from saved state while it is still null; onSaveInstanceState
        // does not store items of type index 10, so those are never restored.
        if (savedInstanceState != null) {
            Serializable data = savedInstanceState.getSerializable("serializable_item");
            if (data instanceof MainNavigationItem && selectedItem == null) {
                selectedItem = (MainNavigationItem) data;
            }
        }

        ArrayList userSelectedPermissions = (ArrayList) UserConfigurationManager.getPropertySerializable(this, "user_selected_permissions");
        RegionData selectedRegion = (RegionData) UserConfigurationManager.getPropertySerializable(this, "user_selected_region");

        List<RegionData> allRegions = new ArrayList<>();
        Serializable allRegionsSerializable = UserConfigurationManager.getPropertySerializable(this, "all_regions");

        if (allRegionsSerializable instanceof ArrayList) {
            for (Object o : (ArrayList) allRegionsSerializable) {
                if (o instanceof RegionData) {
                    allRegions.add((RegionData) o);
                }
            }
        }

        // The region picker is forced at startup only when all of these hold: no region is stored,
        // the login_register_startup_enabled resource is true, more than one region is stored and
        // the user has more than one permission entry. Example: three regions, permissions ["a",
        // "b"] and no region opens the picker; with only ["a"] it stays closed.
        if (selectedRegion == null
                && getResources().getBoolean(R.bool.login_register_startup_enabled)
                && UserConfigurationManager.getPropertySerializable(this, "all_regions") != null
                && ((ArrayList) UserConfigurationManager.getPropertySerializable(this, "all_regions")).size() > 1
                && userSelectedPermissions != null
                && userSelectedPermissions.size() > 1) {
            startActivityForResult(new Intent(this, RegionPickerActivity.class), REGION_CHOOSER_REQUEST_CODE);
        }

        // Installs the layout's Toolbar as the support action bar so that getSupportActionBar and
        // the drawer toggle below act on it.
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        AppUtils.INSTANCE.colorizeToolbar(myToolbar, R.color.toolbar_icon_color, this, null);

        // The menu icon is tinted with the toolbar icon color. If the drawable can't be loaded,
        // the resource id is set directly, which leaves the icon untinted.
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu, getTheme());
        if (drawable != null) {
            drawable.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.toolbar_icon_color, getTheme()), PorterDuff.Mode.SRC_ATOP);
            myToolbar.setNavigationIcon(drawable);
        } else {
            myToolbar.setNavigationIcon(R.drawable.ic_menu);
        }

        ActionBar ab = getSupportActionBar();
        // Turns on the up/home button area where the drawer toggle later draws its icon.
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        bottomTabbar = findViewById(R.id.bottom_navigation_tabbar);

        /**
         * @see AccessorLiveDataIssueDownloadProgress
         * **/
        AccessorLiveDataIssueDownloadProgress.INSTANCE.getData().removeObservers(this);
        // removeObservers(this) first drops any observer this same activity registered earlier, so
        // onCreate cannot leave two observers on one owner. Only the HashMap in each emitted pair
        // is read.
        AccessorLiveDataIssueDownloadProgress.INSTANCE.getData().observe(this, new Observer<Pair<String, HashMap<String, Integer>>>() {
            @Override
            public void onChanged(@androidx.annotation.Nullable Pair<String, HashMap<String, Integer>> stringHashMapPair) {
                HashMap<String, Integer> indicator = stringHashMapPair.getSecond();

                if (bottomTabbar != null && indicator != null) {
                    Integer alreadyDownloaded = indicator.get("alreadyDownloaded");
                    Integer toBeDownloaded = indicator.get("toBeDownloaded");

                    // The badge goes up only when a download reports alreadyDownloaded equal to
                    // toBeDownloaded, e.g. 5 and 5 adds one, while 4 and 5 adds nothing.
                    // Integer.equals is used, so a missing toBeDownloaded never matches.
                    if (alreadyDownloaded != null && alreadyDownloaded.equals(toBeDownloaded)) {
                        bottomTabbar.incrementBadgeCount();
                    }
                }
            }
        });

        // The billing helper gets a key joined from two string resources. startSetup reports back
        // through onIabSetupFinished, which starts the inventory query.
        helper = new IabHelper(this.getApplicationContext(),
                getString(R.string.b64_key_part_one) + getString(R.string.b64_key_part_two));

        helper.startSetup(this);

        navigationRecycler = findViewById(R.id.main_menu);
        mDrawerLayout = findViewById(R.id.drawer_layout);

        navigationRecycler.setLayoutManager(new LinearLayoutManager(this));

        navigationAdapter = new MainNavigationAdapter();
        navigationRecycler.setAdapter(navigationAdapter);

        // Row taps on the recycler go to the adapter, and the adapter passes them on to the
        // ClickListener registered further down with setOnClickListener.
        ItemClickSupport.addTo(navigationRecycler).setOnItemClickListener(navigationAdapter);

        // Sorts drawer taps by view type: the close row closes the drawer, view type 21 opens the
        // purchase activity, the logout row signs out, and every other row is shown through
        // createContentFragment.
        ClickListener navigationClickListener = new ClickListener() {
            @Override
            public void onClick(MainNavigationItem item) {
                if (item.getViewType() == MainNavigationAdapter.VIEW_TYPE_CLOSE) {
                    mDrawerLayout.closeDrawers();
                } else if (item.getViewType() == 21) {
                    Intent premiumIntent = new Intent();
                    // The purchase activity is started by its class name inside this package, not
                    // by a class reference.
                    premiumIntent.setComponent(new ComponentName(getPackageName(), "elnevo.interred.de.apppublishing.inapppurchasemodule.InAppPurchaseActivity"));
                    startActivity(premiumIntent);
                } else if (item.getViewType() == MainNavigationAdapter.VIEW_TYPE_LOGOUT) {
                    // Logout clears the stored name, user id, region, remaining days and
                    // permission data and the login permission, then opens the register/login
                    // activity and finishes this one, so Back does not return to the signed-out
                    // main screen.
                    UserConfigurationManager.setProperty(MainContentActivity.this, "username_set", null);
                    UserConfigurationManager.setProperty(MainContentActivity.this, "plenigo_id", null);
                    UserConfigurationManager.setProperty(MainContentActivity.this, "first_name", null);
                    UserConfigurationManager.setProperty(MainContentActivity.this, "last_name", null);

                    UserConfigurationManager.getPropertySerializable(MainContentActivity.this, "all_regions");
                    UserConfigurationManager.setPropertySerializable(MainContentActivity.this, "user_selected_region", null); //selected region

                    UserConfigurationManager.setProperty(MainContentActivity.this, "remaining_subscription_days", null);
                    UserConfigurationManager.setPropertySerializable(MainContentActivity.this, "user_selected_permissions", null);
                    UserConfigurationManager.setUserPermissions(MainContentActivity.this, null);

                    UserConfigurationManager.removeLoginPermission(MainContentActivity.this);

                    //Go to setup (login/register) flow
                    Intent logoutIntent = new Intent();
                    logoutIntent.setComponent(new ComponentName(getPackageName(), "elnevo.interred.de.apppublishing.usermanagement.RegisterLoginActivity"));
                    startActivity(logoutIntent);
                    finish();
                } else {
                    // Before showing a drawer item, the tab bar selection is cleared and the
                    // drawer highlight moves to the tapped item, so only one of the two
                    // navigations shows as selected.
                    bottomTabbar.deselectMenuItems();
                    createContentFragment(item);
                    navigationAdapter.deselectCurrentlySelectedItem();
                    navigationAdapter.selectCurrentlySelectedItem(item);
                }

            }

            @Override
            public void closeKeyboard() {

            }

            @Override
            public void onSearch(String query) {
                // Search text typed in the drawer goes through beginSearch, which builds the
                // search URL from configuration.
                beginSearch(query);
            }
        };

        Uri tmpUri = ConfigContract.AdditionalDataSourcesEntry.CONTENT_URI;
        // The weather entry in the drawer is turned off only when the provider returns a cursor
        // with no "weather" row; a null cursor leaves the adapter's default.
        Cursor cursor = getContentResolver().query(tmpUri, null, "KEY = ?", new String[]{"weather"}, null);

        if (cursor != null) {
            if (cursor.getCount() == 0) {
                navigationAdapter.setWeatherActive(false);
            }
            cursor.close();
        }

        // An empty search_url resource turns the drawer search off.
        if (getString(R.string.search_url).equals("")) {
            navigationAdapter.setSearchActive(false);
        }

        navigationAdapter.setOnClickListener(navigationClickListener);

        // The toggle gets the same tint as the menu icon, syncState matches its icon to the
        // drawer's current open or closed state, and it is added as a drawer listener so it
        // animates while the drawer moves.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, myToolbar, R.string.open_drawer, R.string.close_drawer);
        toggle.getDrawerArrowDrawable().setColorFilter(ResourcesCompat.getColor(getResources(), R.color.toolbar_icon_color, getTheme()), PorterDuff.Mode.SRC_ATOP);

        toggle.syncState();

        mDrawerLayout.addDrawerListener(toggle);

        // The navigation path comes from the "navigation" row of the URL table and stays "" when
        // that row is missing.
        String navigationUrl = "";

        tmpUri = ConfigContract.UrlEntry.CONTENT_URI;
        cursor = getContentResolver().query(tmpUri, new String[]{"VALUE"}, "KEY = ?", new String[]{"navigation"}, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                navigationUrl = cursor.getString(cursor.getColumnIndex("VALUE"));
            }
            cursor.close();
        }

        // The scheme and host come from the "base" row and fall back to the base_url resource when
        // that row is missing or empty.
        String schemeAndHostUrl = "";

        tmpUri = ConfigContract.UrlEntry.CONTENT_URI;
        cursor = getContentResolver().query(tmpUri, new String[]{"VALUE"}, "KEY = ?", new String[]{"base"}, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                schemeAndHostUrl = cursor.getString(cursor.getColumnIndex("VALUE"));
            }
            cursor.close();
        }

        if (schemeAndHostUrl.equals("")) {
            schemeAndHostUrl = getString(R.string.base_url);
        }

        // Joins host and path, then appends two query parameters whose keys and values come from
        // resources, giving the final navigation URL that is passed to fetchJson under
        // NAVIGATION_DOWNLOAD_TASK_ID.
        Uri baseUri = NetworkUtils.INSTANCE.buildNetworkUri(schemeAndHostUrl, navigationUrl);
        Uri navigationUri = baseUri.buildUpon().appendQueryParameter(getString(R.string.server_app_output_param_key), getString(R.string.server_app_output_param_value)).build();

        Uri navigationUri2 = navigationUri.buildUpon().appendQueryParameter(getString(R.string.app_server_request_param_key), getString(R.string.app_server_request_param_value)).build();

        fetchJson(navigationUri2.toString(), NAVIGATION_DOWNLOAD_TASK_ID, 2, 1, true);

        // The weather feed is requested only when the additional-sources table has a "weather"
        // row; without it weatherUrl stays null and nothing is fetched.
        String weatherUrl = null;

        tmpUri = ConfigContract.AdditionalDataSourcesEntry.CONTENT_URI;
        cursor = getContentResolver().query(tmpUri, new String[]{"VALUE"}, "KEY = ?", new String[]{"weather"}, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                weatherUrl = cursor.getString(cursor.getColumnIndex("VALUE"));
            }
            cursor.close();
        }

        if (weatherUrl != null) {
            fetchJson(weatherUrl, WEATHER_DOWNLOAD_TASK, 1, 1, false);
        }

        super.onCreate(savedInstanceState);

        setDateToToolbar();

        // Passes the names of the installed feature modules to the navigation adapter.
        navigationAdapter.setInstalledModules(splitInstallManager.getInstalledModules());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate, so the main screen is set up first. A launching intent that carries
        // a "URL" extra is passed on, along with its "type" extra, to ContentActivity, which opens
        // on top of this screen.
        Intent receivedIntent = getIntent();

        if (receivedIntent != null && receivedIntent.getStringExtra("URL") != null) {
            Intent contentIntent = new Intent(MainContentActivity.this, ContentActivity.class);
            contentIntent.putExtra("URL", receivedIntent.getStringExtra("URL"));
            contentIntent.putExtra("type", receivedIntent.getStringExtra("type"));
            startActivity(contentIntent);
        }
    }

    /**
     * For the navigation task, children whose meta type is "tabbar" are taken out of the drawer
     * data and the first of them builds the tab bar. For the weather task, only the adapter's
     * weather data is updated. Every other response that is not null and did not build a tab bar
     * picks the first screen here; when a tab bar was built, setupTabbar shows its first tab
     * instead.
     */
    @Override
    protected void handleFetchedJson(String url, int taskID, int dataType, Object responseObject) {
        boolean tabbarLoaded = false;

        if (taskID == NAVIGATION_DOWNLOAD_TASK_ID) {
            if (responseObject instanceof ResponseObject) {
                ResponseObject object = (ResponseObject) responseObject;

                if (object.getDataObject() != null) {
                    ArrayList<DataObjectRefactored> children = object.getDataObject().getChildren();

                    if (children != null) {
                        ArrayList<DataObjectRefactored> toBeRemoved = new ArrayList<>();

                        for (DataObjectRefactored item : children) {
                            DataObjectMetaRefactored itemMeta = item.getMeta();
                            if (itemMeta != null && "tabbar".equals(itemMeta.getType()))
                                toBeRemoved.add(item);
                        }

                        // removeAll changes the response's own child list, so the adapter's
                        // setData below never gets the tab bar entries.
                        children.removeAll(toBeRemoved);

                        if (!toBeRemoved.isEmpty()) {
                            DataObjectRefactored tabbar = toBeRemoved.get(0);
                            setupTabbar(tabbar);
                            tabbarLoaded = true;
                        }
                    }
                }
                navigationAdapter.setData(object);
            }
        } else if (taskID == WEATHER_DOWNLOAD_TASK) {
            if (responseObject instanceof ResponseObject) {
                navigationAdapter.setWeatherData((ResponseObject) responseObject);
            }
        }

        if (taskID != WEATHER_DOWNLOAD_TASK) {
            if (!tabbarLoaded && responseObject != null) {
                // With nothing selected, the visible item at position 2 is shown.
                // createContentFragment sets selectedItem for most types, so the check that
                // follows then shows that same item again; a restored selectedItem is highlighted
                // in the drawer and shown directly.
                if (selectedItem == null) {

                    createContentFragment(navigationAdapter.getVisibleItemAtPosition(2));

                    if (this.selectedItem != null) {
                        createContentFragment(this.selectedItem);
                    }
                } else {
                    navigationAdapter.highlightItem(selectedItem);
                    createContentFragment(selectedItem);
                }

                // When the tab bar exists but none of its items are visible, the current selection
                // is shown once more.
                if (bottomTabbar != null) {
                    Menu menu = bottomTabbar.getMenu();
                    if (menu != null && !menu.hasVisibleItems()) {
                        createContentFragment(this.selectedItem);
                    }
                }
            }
        }
    }

    /**
     * Looks through the tab bar slots by index for the first item whose source type is
     * "epaper_downloads_segmented", selects the menu item whose id equals that index and shows its
     * content. If no slot matches, nothing changes.
     */
    public void changeToMyDownloads()
    {
        MainNavigationItem item = null;
        for (int i = 0; i < bottomTabbar.getMaxItemCount(); i++)
        {
            item = bottomTabbar.getNavigationItemByIndex(i);
            if (item != null && item.getSourceType() != null && item.getSourceType().equals("epaper_downloads_segmented"))
            {
                MenuItem navItem = bottomTabbar.getMenu().findItem(i);
                bottomTabbar.handleMenuItemClick(navItem);
                createContentFragment(item);
                break;
            }
        }
    }


    /**
     * Decides what the content slot shows for item. Search is turned off first, and a user who is
     * not entitled to the item's access groups sees PremiumFragment instead. Some types build a
     * fragment that replaces the slot; others start an activity or an outside app and leave the
     * current fragment in place. The drawer is then closed on every path except "region_picker",
     * which returns early. A null item only turns search off and closes the drawer.
     */
    private void createContentFragment(MainNavigationItem item) {
        Fragment fragment = null;

        disableSearch();

        Set<String> userAccessGroupIDs =  UserConfigurationManager.getAllUserAccessGroups(getApplicationContext());

        if (item != null) {
            if (item.getSourceType() == null ||
                    !(item.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[10]) || item.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[7]) || item.getSourceType().equals("region_picker"))) {
                this.selectedItem = item;
            }

            // The user's access group IDs are copied into a TreeSet for the entitlement check
            // against the item's own groups.
            TreeSet<String> userSelectedPermissionSet = new TreeSet<>(userAccessGroupIDs);
            if (PermissionManager.isUserEntitled(userSelectedPermissionSet, item.getAccessGroups())) {
                setToolbarTitle(item.getHeaderText());

                // On API levels below 21, an item of type index 0 has its type rewritten in place
                // to index 7, so this tap and every later tap on the same item take the index 7
                // branch instead of building a WebViewFragment.
                if (Build.VERSION.SDK_INT < 21 && item.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[0])) {
                    item.setSourceType(Constants.NAVIGATION_ITEM_TYPES[7]);
                }

                if (item.getSourceType() != null && item.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[2])) {
                    fragment = ConfigurationFragment.newInstance();
                } else if (item.getSourceType() != null && item.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[0])) {
                    fragment = WebViewFragment.newInstance(item.getUrl());
                } else if (item.getSourceType() != null && item.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[3])) {
                    fragment = PremiumFragment.newInstance();
                } else if (item.getSourceType() != null && item.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[8])) {
                    fragment = ScannerFragment.newInstance();
                } else if (item.getSourceType() != null && item.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[6])) {
                    fragment = MyDownloadsFragment.newInstance();
                } else if (item.getSourceType() != null && item.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[1])) {

                    // Template "current_day" opens the archive view; any other template opens the
                    // regular kiosk with the item's header text.
                    switch (item.getTemplate()) {
                        case "current_day":
                            fragment = KioskArchiveFragment.Factory.newInstance(item.getUrl());
                            break;
                        default:
                            fragment = KioskFragment.newInstance(item.getUrl(), item.getHeaderText());
                    }

                } else if (item.getSourceType() != null && item.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[18])) {
                    fragment = KioskArchiveFragment.Factory.newInstance(item.getUrl());
                } else if (item.getSourceType() != null && item.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[19])) {
                    fragment = KioskCoverflowRefactored.Companion.newInstance(item.getUrl());
                } else if (item.getSourceType() != null && item.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[4])) {
                    fragment = FeedbackFragment.newInstance();
                } else if (item.getSourceType() != null && item.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[5])) {
                    fragment = RatingFragment.newInstance();
                } else if (item.getSourceType() != null && item.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[20])) {
                    // Opening the downloads screen resets the badge that the download progress
                    // observer in onCreate counts up.
                    fragment = MyDownloadsRefactored.Companion.newInstance("");
                    if (this.bottomTabbar != null) {
                        bottomTabbar.resetBadgeCount();
                    }
                } else if (item.getSourceType() != null && item.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[7])) {
                    // Finds the activities that can view the item's URL and takes the first one
                    // from another package: its launch intent is given action VIEW and the URL as
                    // data. The loop stops at that first outside package even when its launch
                    // intent is null. No fragment is set, so the current content stays.
                    Uri marketUri = Uri.parse(item.getUrl());
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);

                    List<ResolveInfo> intentResolvedInfo = getPackageManager().queryIntentActivities(marketIntent, 0);

                    for (ResolveInfo tmpInfo : intentResolvedInfo) {
                        if (tmpInfo != null && !tmpInfo.activityInfo.packageName.equals(getPackageName())) {
                            // open this link in a third party app
                            Intent thirdPartyMarketLinkIntent = getPackageManager().getLaunchIntentForPackage(tmpInfo.activityInfo.packageName);

                            if (thirdPartyMarketLinkIntent != null) {
                                thirdPartyMarketLinkIntent.setAction(Intent.ACTION_VIEW);
                                thirdPartyMarketLinkIntent.setData(Uri.parse(item.getUrl()));

                                startActivity(thirdPartyMarketLinkIntent);
                            }
                            break;
                        }
                    }
                } else if (item.getSourceType() != null && item.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[9])) {
                    fragment = GridLayoutFragment.Factory.newInstance(item.getSourceType(), item.getTemplate(), item.getSet(), false, item.getUrl(), null, true, item.getRessortFilterActivated(), getResources().getConfiguration().orientation);
                } else if (item.getSourceType() != null && item.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[10])) {
                    String others_identifier = item.getUrl();
                    PackageManager pm = getPackageManager();

                    try {
                        pm.getPackageInfo(others_identifier, 0);

                        Intent intent = pm.getLaunchIntentForPackage(others_identifier);
                        startActivity(intent);
                    } catch (PackageManager.NameNotFoundException e) {
                        String url = "http://play.google.com/store/apps/details";
                        Uri builtUri = Uri.parse(url).buildUpon().appendQueryParameter("id", others_identifier).build();
                        Intent intent = new Intent(Intent.ACTION_VIEW, builtUri);
                        startActivity(intent);
                    }
                } else if (item.getSourceType() != null && item.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[11])) {
                    Intent intent = new Intent(this, TopicsActivity.class);
                    this.startActivity(intent);
                } else if (item.getSourceType() != null && item.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[12])) {
                    Intent intent = new Intent(this, RessortsActivity.class);
                    this.startActivity(intent);
                } else if (item.getViewType() == MainNavigationAdapter.VIEW_TYPE_SETTINGS) {
                    fragment = SettingsFragment.Factory.newInstance("Einstellungen");
                } else if (item.getSourceType() != null && item.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[17])) {
                    // Reads every key/value row of the news ticker target table and skips pairs
                    // with a null or empty key or value, so the two lists stay the same length and
                    // line up by index when passed to SegmentedGridLayoutFragment.
                    ArrayList<String> urlEndings = new ArrayList<>();
                    ArrayList<String> urlEndingKeys = new ArrayList<>();
                    Cursor cursor;

                    String[] projections = new String[]{"key", "value"};
                    Uri tmpUri = ConfigContract.NewsTickerTargetUrlsEntry.CONTENT_URI;
                    cursor = getContentResolver().query(tmpUri, projections, null, null, null, null);

                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();

                            do {
                                String key = cursor.getString(cursor.getColumnIndex("key"));
                                String value = cursor.getString(cursor.getColumnIndex("value"));

                                if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
                                    urlEndingKeys.add(key);
                                    urlEndings.add(value);
                                }
                            } while (cursor.moveToNext());
                        }

                        cursor.close();
                    }

                    fragment = SegmentedGridLayoutFragment.Factory.newInstance(item.getSourceType(), item.getTemplate(), item.getSet(), urlEndings, urlEndingKeys, item.getRessortFilterActivated());
                } else if (item.getSourceType() != null && item.getSourceType().equals("grid_search")) {

                    // Collects the user's permission strings, dropping duplicates and non-string
                    // entries, to decide whether grid search is allowed.
                    Serializable selectedPermission = UserConfigurationManager.getPropertySerializable(this, "user_selected_permissions");
                    ArrayList<String> permissionsArray = new ArrayList<>();
                    /* initializing remaining days as 0 */
                    boolean gridSearchByLimitSubscription = true;
                    int rem_days = 0;

                    if (selectedPermission instanceof ArrayList) {
                        for (Object o : (ArrayList) selectedPermission) {
                            if (o instanceof String) {
                                String permission = (String) o;
                                if (!permissionsArray.contains(permission)) {
                                    permissionsArray.add(permission);
                                }
                            }
                        }
                    }

                    /*
                    if subscription is limited (2 weeks) then key "user_selected_permissions" gets an additional value - remaining_subscription_days=14
                    || day <= 0 means subscription is expired
                     */
                    for (String elements : permissionsArray) {
                        if (elements.contains("remaining_subscription_days")) {

                            String[] valsplit = elements.split("=");
                            int day = Integer.parseInt(valsplit[1]);
                            rem_days = day;
                            // to check limit sub my test abo is active or not
                            if (day == 1 || day == 3 || day <= 0) {
                                gridSearchByLimitSubscription = false;
                            } else {
                                gridSearchByLimitSubscription = true;
                            }
                            break;
                        }
                    }

                    // to allow login user (any sub) to grid search
                    if (!gridSearchByLimitSubscription) {
                        gridSearchByLimitSubscription = permissionsArray.size() > 1;
                    }

                    if (gridSearchByLimitSubscription) {
                        enableSearch();

                        EditText editText = findViewById(R.id.edit_text_search);
                        // Non-empty text is tracked as a "grid_search" event and then searched
                        // with this item's set and template. Returning false leaves the action
                        // unconsumed, so the input field's default handling also runs.
                        TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                if (v.getText() != null && !v.getText().toString().equals("")) {
                                    TrackingManager.getInstance().trackEventNew(getApplicationContext(), "grid_search", v.getText().toString(), "", 0);
                                    beginSearchRefactored(v.getText().toString(), item);
                                }
                                return false;
                            }
                        };

                        editText.setOnEditorActionListener(editorActionListener);

                        // SearchFragment fills the slot until a submitted query replaces it
                        // through beginSearchRefactored.
                        fragment = new SearchFragment();

                    } else {
                        /* some values to pass to next activity and alert popup according to subscription type */
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("should_start_next_activity", false);
                        bundle.putInt("data", rem_days);
                        Intent intent = new Intent(this, SubscriptionExpirationActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);

                        Menu menu = bottomTabbar.getMenu();
                        MenuItem searchMenuItem = menu.findItem(3);
                        int itemId = searchMenuItem.getItemId();
                        bottomTabbar.setSelectedItemId(itemId);
                    }
                } else if (item.getSourceType() != null && item.getSourceType().equals("region_picker")) {
                    Serializable userSelectedPermissions = UserConfigurationManager.getPropertySerializable(this, "user_selected_permissions");
                    ArrayList<String> userRoles = new ArrayList<>();

                    if (userSelectedPermissions instanceof ArrayList) {
                        for (Object o : (ArrayList) userSelectedPermissions) {
                            if (o instanceof String) {
                                userRoles.add((String) o);
                            }
                        }
                    }

                    // A user whose only permission ends in "=0", e.g.
                    // ["remaining_subscription_days=0"], gets the expiration screen with 0 days
                    // instead of the region picker.
                    if (userRoles.size() == 1 && userRoles.get(0).endsWith("=0")) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("should_start_next_activity", false);
                        bundle.putInt("data", 0);
                        Intent intent = new Intent(getApplicationContext(), SubscriptionExpirationActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        Intent regionIntent = new Intent(this, RegionPickerActivity.class);
                        startActivityForResult(regionIntent, REGION_CHOOSER_REQUEST_CODE);
                    }
                    // Returning here skips the fragment commit and the drawer closing at the end
                    // of the method.
                    return;
                } else if (item.getViewType() == MainNavigationAdapter.VIEW_TYPE_LOGOUT) {
                    // This logout path is reached only when no source type above matched. It
                    // clears the stored user id to "" and the login permission, then opens
                    // register/login with the status "status_login" and finishes this activity.
                    UserConfigurationManager.setProperty(this, "plenigo_id", "");

                    UserConfigurationManager.removeLoginPermission(this);

                    Intent logoutRegisterOrLogin = new Intent();
                    logoutRegisterOrLogin.setComponent(new ComponentName(getPackageName(), "elnevo.interred.de.apppublishing.usermanagement.RegisterLoginActivity"));

                    Bundle bundle = new Bundle();
                    bundle.putString("activity_status", "status_login");

                    logoutRegisterOrLogin.putExtras(bundle);

                    startActivity(logoutRegisterOrLogin);
                    finish();
                } else {
                    // Any source type not handled above, including null, falls back to a list
                    // screen for the item's URL and header.
                    fragment = ListContentFragment.newInstance(item.getHeaderText(), item.getUrl(), false);
                }
            } else {
                // An item the user is not entitled to shows the premium screen in its place.
                fragment = PremiumFragment.newInstance();
            }
        }

        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, fragment).commit();
        }

        // The Thread object is used only as a Runnable; runOnUiThread calls its run() on the main
        // thread and no new thread is started.
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                mDrawerLayout.closeDrawers();
            }
        });
    }

    /**
     * Search from the tab bar's search field. A limited subscription that AppUtils reports as
     * expired sends the user to the expiration screen and selects menu item id 3 again. Otherwise
     * the URL is built from the "currSchemeAndHost" and "searchUrl" rows, the "%@" placeholder is
     * replaced with the URI-encoded query (e.g. "a b" becomes "a%20b"), and the result fills the
     * content slot.
     */
    private void beginSearchRefactored(String query, MainNavigationItem mni) {
        /* First check if the subscription has expired or not */
        if (AppUtils.INSTANCE.limitedUserSubscriptionExpired(this)) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("should_start_next_activity", false);
            bundle.putInt("data", 0);
            Intent intent = new Intent(this, SubscriptionExpirationActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);

            Menu menu = bottomTabbar.getMenu();
            MenuItem searchMenuItem = menu.findItem(3);
            int itemId = searchMenuItem.getItemId();
            bottomTabbar.setSelectedItemId(itemId);
        } else {
            String[] projectionUrlJSON = new String[]{"KEY", "VALUE"};
            String selectionUrlJSON = "KEY = ? OR KEY = ?";

            Uri tmpUri = ConfigContract.UrlEntry.CONTENT_URI;

            String schemeHostString = "";
            String searchUrl = "";

            Cursor cursor = getContentResolver().query(tmpUri, projectionUrlJSON,
                    selectionUrlJSON, new String[]{"currSchemeAndHost",
                            "searchUrl"}, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // The loop moves forward by hand and stops once the cursor is past the last
                    // row; a row whose KEY matches neither name is skipped.
                    do {
                        String key = cursor.getString(cursor.getColumnIndex("KEY"));
                        if (key.equals("currSchemeAndHost"))
                            schemeHostString = cursor.getString(cursor.getColumnIndex("VALUE"));
                        else if (key.equals("searchUrl"))
                            searchUrl = cursor.getString(cursor.getColumnIndex("VALUE"));
                        cursor.moveToNext();

                    } while (!cursor.isAfterLast());
                }
                cursor.close();
            }

            String queryUrl = schemeHostString + searchUrl;
            String doubleEncodedQueryUrl = queryUrl.replace("%@", Uri.encode(query));
            // The item's URL is overwritten with the search URL and the item becomes selectedItem,
            // so a saved and restored state shows the search results again.
            mni.setUrl(doubleEncodedQueryUrl);
            GridLayoutFragment fragment = GridLayoutFragment.Factory.newInstance(mni.getSourceType(), mni.getTemplate(), mni.getSet(), true, doubleEncodedQueryUrl, null, true, false, getResources().getConfiguration().orientation);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, fragment).commit();
            this.selectedItem = mni;
        }
    }


    /**
     * Search from the drawer. The URL comes from the "search" row: a relative path is joined with
     * the "base" row or the base_url resource, while a value starting with "http" is used as is.
     * Then the query replaces the placeholder, and the set and template come from the first row of
     * the search table.
     */
    private void beginSearch(String query) {
        String[] projectionJSON1 = new String[]{"VALUE"};
        String selectionJSON1 = "KEY= ?";

        String urlSearchString = "";
        String searchPath = "";
        String useSchemeAndHost = "";

        Uri tmpUri = ConfigContract.UrlEntry.CONTENT_URI;

        Cursor cursor = getContentResolver().query(tmpUri, projectionJSON1, selectionJSON1,
                new String[]{"search"}, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                searchPath = cursor.getString(cursor.getColumnIndex("VALUE"));
            }
            cursor.close();
        }

        if (!searchPath.equals("") && !searchPath.startsWith("http")) {
            String[] projection = new String[]{"VALUE"};
            Uri baseUrlUri = ConfigContract.UrlEntry.CONTENT_URI;

            Cursor baseUrlCursor = getContentResolver().query(baseUrlUri, projection, "KEY = ?", new String[]{"base"}, null);

            if (baseUrlCursor != null) {
                if (baseUrlCursor.getCount() > 0) {
                    baseUrlCursor.moveToFirst();

                    useSchemeAndHost = baseUrlCursor.getString(baseUrlCursor.getColumnIndex("VALUE"));
                }

                baseUrlCursor.close();
            }

            if (!useSchemeAndHost.equals("")) {
                urlSearchString = NetworkUtils.INSTANCE.buildNetworkUri(useSchemeAndHost, searchPath).toString();
            } else {
                String schemeAndHost = getString(R.string.base_url);
                urlSearchString = NetworkUtils.INSTANCE.buildNetworkUri(schemeAndHost, searchPath).toString();
            }
        } else {
            urlSearchString = searchPath;
        }

        if (urlSearchString.equals("")) {
            urlSearchString = getResources().getString(R.string.search_url);

            if (urlSearchString.contains("app")) {
                urlSearchString += ("&q=" + query);
            } else {
                urlSearchString += ("?output=app&q=" + query);
            }
        }

        // Both the literal "%@" placeholder and its percent-encoded form "%25%40" are replaced
        // with the query as typed, so the placeholder is found whether or not URI building encoded
        // it.
        String doubleEncodedQueryUrl = urlSearchString.replace("%@", query);
        doubleEncodedQueryUrl = doubleEncodedQueryUrl.replace("%25%40", query);
        setToolbarTitle("");

        String settingsSet = "";
        String setTemplate = "";

        projectionJSON1 = null;
        selectionJSON1 = null;

        tmpUri = ConfigContract.SearchEntry.CONTENT_URI;

        cursor = getContentResolver().query(tmpUri, projectionJSON1, selectionJSON1, null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                settingsSet = cursor.getString(cursor.getColumnIndex("my_set"));
                cursor.getString(cursor.getColumnIndex("source_type"));
                setTemplate = cursor.getString(cursor.getColumnIndex("template"));
            }
            cursor.close();
        }
        GridLayoutFragment fragment = GridLayoutFragment.Factory.newInstance("", setTemplate, settingsSet, true, doubleEncodedQueryUrl, null, true, false, getResources().getConfiguration().orientation);

        // commitAllowingStateLoss lets this replacement go through even if the activity's state
        // has already been saved, at the cost of the change being missing from that saved state.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, fragment).commitAllowingStateLoss();

        mDrawerLayout.closeDrawers();
    }

    /**
     * The logo container's right padding from before it went offline; -1 means it has not been
     * recorded yet.
     */
    private int mLogoPadding = -1;

    private LinearLayout mContainer = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();

        if (mContainer == null) {
            mContainer = findViewById(R.id.logo_container);
        }

        if (!AppUtils.INSTANCE.isNetworkOnline(getApplicationContext())) {
            getMenuInflater().inflate(R.menu.main_activity_offline_menu, menu);
            if (mLogoPadding == -1) {
                mLogoPadding = mContainer.getPaddingRight();
            }

            mContainer.setPadding(0, 0, AppUtils.INSTANCE.dp2px(getResources(), 16), 0);
        } else {
            if (mLogoPadding != -1) {
                mContainer.setPadding(0, 0, mLogoPadding, 0);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A static handler that holds the activity only through a WeakReference, so queued icon
     * messages do not keep a finished activity in memory. Messages with what 400 carry the icon
     * "URL" key and a "view_id" index and are passed to the tab bar with the loaderIteration
     * recorded when the load began.
     */
    static class LocalBitmapLoadHandler extends Handler {

        private WeakReference<MainContentActivity> parent;
        private short loaderIteration;

        LocalBitmapLoadHandler(MainContentActivity parent, short loaderIteration) {
            this.parent = new WeakReference<>(parent);
            this.loaderIteration = loaderIteration;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (parent.get() != null) {
                final MainContentActivity activity = parent.get();

                if (msg.what == 400) {
                    Bundle data = msg.getData();

                    if (data != null) {
                        String key = data.getString("URL");
                        int viewId = data.getInt("view_id");
                        activity.bottomTabbar.setIconForMenuItem(viewId, key, loaderIteration);
                    }
                }
            }
        }
    }


    /**
     * Builds the tab bar from a "tabbar" navigation entry. Inactive children are removed from the
     * entry's own list, the menu is set up from the rest, and the first tab is shown only on the
     * first setup, iteration 0. Then the stored icon files are looked up and loaded off the main
     * thread.
     */
    private void setupTabbar(DataObjectRefactored parent) {
        loaderIteration++;

        //Filter inactive items
        ArrayList<DataObjectRefactored> items = parent.getChildren();
        ArrayList<DataObjectRefactored> activeItems = new ArrayList<>();
        if (items != null) {
            for (DataObjectRefactored o : items) {
                if (o.getMeta() != null && o.getMeta().isActive())
                    activeItems.add(o);
            }
            items.clear();
            items.addAll(activeItems);
        }

        if (bottomTabbar != null) {
            if (items != null && !items.isEmpty()) {
                bottomTabbar.setupMenuItems(items);
                MainNavigationItem item = bottomTabbar.getFirstMainNavigationItem();

                if (item != null && loaderIteration == 0) {
                    createContentFragment(item);
                }

                //Update tabbar icons
                ArrayList<String> iconKeys = new ArrayList<>();
                for (DataObjectRefactored o : items) {
                    DataObjectMetaRefactored meta = o.getMeta();

                    if (meta != null) {
                        String left = meta.getIcon_left();

                        if (left != null) {
                            iconKeys.add(left);
                            String selectedIconKey = left + "_selected";
                            iconKeys.add(selectedIconKey);
                        }
                    }
                }

                Menu menu = bottomTabbar.getMenu();

                // Every menu item gets a listener that asks the tab bar which navigation item the
                // tap means, shows it and clears the drawer highlight; it returns true, so the tap
                // counts as handled.
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem tmp = menu.getItem(i);

                    tmp.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            MainNavigationItem m = null;
                            m = bottomTabbar.handleMenuItemClick(item);

                            if (m != null) {
                                createContentFragment(m);
                                navigationAdapter.deselectCurrentlySelectedItem();
                            }

                            return true;
                        }
                    });
                }

                String column1 = "name";
                String column2 = "path";

                String[] projections = {column1, column2};

                // Builds one "name = ?" clause per icon key joined by OR, e.g. two keys give "name
                // = ? OR name = ?"; with no keys the query is skipped and the cursor stays null.
                StringBuilder selectionBuilder = new StringBuilder();
                for (int i = 0; i < iconKeys.size(); i++) {
                    selectionBuilder.append("name");
                    selectionBuilder.append(" = ?");
                    if (i < iconKeys.size() - 1) {
                        selectionBuilder.append(" OR ");
                    }
                }

                String selection = selectionBuilder.toString();

                String[] selectionArgs = iconKeys.toArray(new String[]{});

                Uri tmpUri = ConfigContract.MediaEntry.CONTENT_URI;
                Cursor cursor = iconKeys.isEmpty() ? null : getContentResolver().query(tmpUri, projections, selection, selectionArgs, null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        do {
                            String key = cursor.getString(cursor.getColumnIndex("name"));
                            String localPath = cursor.getString(cursor.getColumnIndex("path"));

                            if (localPath != null) {
                                Integer iconKeyIndex = iconKeys.indexOf(key);
                                // Turns a key's list position back into its menu index:
                                // "home_selected" at position 5 gives (5 - 1) / 2 = 2 and "home"
                                // at position 4 gives 4 / 2 = 2.
                                ImageLoader.loadBitmapFromLocalPath(localPath, key, key.contains("_selected") ? (iconKeyIndex - 1) / 2 : iconKeyIndex / 2, new LocalBitmapLoadHandler(this, loaderIteration));
                            }
                        } while (cursor.moveToNext());
                    }

                    cursor.close();
                }
            }
        }
    }


    /**
     * Only after a successful billing setup, the stored purchases are split by their duration
     * column: rows where reading it throws keep -1 and count as products, the others count as
     * subscriptions. Both ID lists go to queryInventoryAsync; if another async billing call is
     * running, the exception is printed and no query starts.
     */
    @Override
    public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess()) {
            Uri tmpUri = ConfigContract.PurchaseEntry.CONTENT_URI;
            Cursor cursor = getContentResolver().query(tmpUri, null, null, null, null);

            ArrayList<String> producIds = new ArrayList<>();
            ArrayList<String> subscriptionIds = new ArrayList<>();

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    do {
                        String id = cursor.getString(cursor.getColumnIndex("id"));
                        int duration = -1;
                        try {
                            duration = cursor.getInt(cursor.getColumnIndex("duration"));
                        } catch (Exception e) {

                        }

                        if (duration == -1) {
                            producIds.add(id);
                        } else {
                            subscriptionIds.add(id);
                        }

                    } while (cursor.moveToNext());

                }
                cursor.close();
            }

            try {
                helper.queryInventoryAsync(true, producIds, subscriptionIds, this);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Matches the stored purchases against the store inventory. Owned purchases whose duration has
     * run out are consumed and their access groups removed from the user's permissions; owned
     * purchases that are still active, or have no positive duration, add their access groups and
     * update the purchase topics. Stored purchases that the inventory does not hold are neither
     * added nor removed, and a null purchase cursor ends the method early.
     */
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        if (result.isSuccess()) {
            String id;
            long purchaseTime;
            int duration;
            String key;

            ArrayList<PurchaseRefactored> purchases = new ArrayList<>();
            HashMap<String, ArrayList<AccessGroupRefactored>> purchaseGroups = new HashMap<>();

            String[] projectionPurchases = null;
            String selectionPurchases = null;
            String[] selectionArgsPurchases = null;

            Cursor cursor;

            PurchaseRefactored tmp = null;

            Uri tmpUri = ConfigContract.PurchaseEntry.CONTENT_URI;

            cursor = getContentResolver().query(tmpUri, projectionPurchases, selectionPurchases, selectionArgsPurchases, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    do {
                        id = cursor.getString(cursor.getColumnIndex("id"));

                        try {
                            duration = cursor.getInt(cursor.getColumnIndex("duration"));
                        } catch (Exception e) {
                            duration = -1;
                        }

                        key = cursor.getString(cursor.getColumnIndex("_id"));

                        tmp = new PurchaseRefactored();

                        tmp.setDbId(key);
                        tmp.setId(id);
                        // The duration is stored as a string and parsed back with Integer.parseInt
                        // during matching; a column that failed to read is stored as "-1".
                        tmp.setDuration("" + duration);

                        purchases.add(tmp);

                    } while (cursor.moveToNext());
                }
                cursor.close();
            } else {
                return;
            }

            ArrayList<PurchaseRefactored> inventoryPurchasesTmp = new ArrayList<>();
            ArrayList<Purchase> toBeConsumed = new ArrayList<>();

            ArrayList<PurchaseRefactored> userPurchases = new ArrayList<>();

            ArrayList<PurchaseRefactored> nonConsumableSubscribedPurchases;

            for (PurchaseRefactored o : purchases) {
                if (inventory.hasPurchase(o.getId())) {
                    Purchase purchase = inventory.getPurchase(o.getId());
                    purchaseTime = purchase.getPurchaseTime();

                    duration = Integer.parseInt(o.getDuration());

                    // A positive duration is in days and is compared with the time since purchase
                    // in milliseconds. Example: 30 days is 2,592,000,000 ms, so a purchase made 31
                    // days ago (about 2,678,400,000 ms) is consumed, while one made 29 days ago
                    // stays active.
                    if (duration > 0) {
                        long diff = System.currentTimeMillis() - purchaseTime;
                        long diff_days = duration * 24 * 60 * 60 * 1000L;

                        if (diff > diff_days) {
                            toBeConsumed.add(purchase);
                            inventoryPurchasesTmp.add(o);
                        } else {
                            userPurchases.add(o);
                        }
                    } else { //otp
                        //add to user access rights
                        userPurchases.add(o);
                    }
                }
            }

            String[] projection = null;
            String selection = null;
            String[] selectionArgs = null;
            cursor = null;

            // Loads every access group's database _id and id once, so the mapping loop below can
            // resolve groups in memory.
            projection = new String[]{"_id", "id"};
            tmpUri = ConfigContract.AccessGroupsEntry.CONTENT_URI;

            cursor = getContentResolver().query(tmpUri, projection, selection, selectionArgs, null);

            AccessGroupRefactored accessGroup = null;
            ArrayList<AccessGroupRefactored> accessGroups = new ArrayList<>();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    do {
                        String accessGroupDbID = cursor.getString(cursor.getColumnIndex("_id"));
                        String accessGroupID = cursor.getString(cursor.getColumnIndex("id"));

                        accessGroup = new AccessGroupRefactored();
                        accessGroup.setId(accessGroupID);
                        accessGroup.setDbId(accessGroupDbID);

                        accessGroups.add(accessGroup);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            nonConsumableSubscribedPurchases = new ArrayList<>();
            // Both the full stored list and the expired list are walked, and the purchaseGroups
            // check queries the mapping table only once per purchase database ID. A purchase with
            // no mapping rows gets no entry in purchaseGroups.
            nonConsumableSubscribedPurchases.addAll(purchases);

            TopicsManager.getInstance(getApplicationContext()).updateAllPurchaseTopics(getApplicationContext(), new TreeSet<>(userPurchases));
            nonConsumableSubscribedPurchases.addAll(inventoryPurchasesTmp);

            String purchaseDbId = null;
            String accessGroupDbId = null;

            for (PurchaseRefactored o : nonConsumableSubscribedPurchases) {
                purchaseDbId = o.getDbId();

                if (purchaseGroups.get(purchaseDbId) == null) {
                    String[] projectionsMapping = new String[]{ConfigContract.PurchaseAccessGroupMappingEntry.ACCESSGROUP_ID};
                    String selectionMapping = ConfigContract.PurchaseAccessGroupMappingEntry.PURCHASE_ID + " = ?";
                    String[] selectionArgsMapping = new String[]{purchaseDbId};

                    Uri tmpMappingUri = ConfigContract.PurchaseAccessGroupMappingEntry.CONTENT_URI;

                    cursor = getContentResolver().query(tmpMappingUri, projectionsMapping, selectionMapping, selectionArgsMapping, null);

                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            ArrayList<AccessGroupRefactored> groupsTmp = new ArrayList<>();

                            do {
                                accessGroupDbId = cursor.getString(cursor.getColumnIndex(ConfigContract.PurchaseAccessGroupMappingEntry.ACCESSGROUP_ID));

                                for (AccessGroupRefactored accessGroupRefactored : accessGroups) {
                                    if (accessGroupRefactored.getDbId().equals(accessGroupDbId)) {
                                        groupsTmp.add(accessGroupRefactored);
                                        break;
                                    }
                                }
                            } while (cursor.moveToNext());

                            purchaseGroups.put(purchaseDbId, groupsTmp);
                        }
                        cursor.close();
                    }
                }
            }

            ArrayList<String> toBeRemovedPermissions = new ArrayList<>();
            ArrayList<String> toBeAddedPermissions = new ArrayList<>();

            ArrayList<AccessGroupRefactored> accessGroupsTmp = null;

            // The removal list holds access group database _id values of expired purchases and is
            // passed to removeUserPermission as is.
            for (PurchaseRefactored o : inventoryPurchasesTmp) {
                accessGroupsTmp = purchaseGroups.get(o.getDbId());

                for (AccessGroupRefactored x : accessGroupsTmp) {
                    toBeRemovedPermissions.add(x.getDbId());
                }

            }

            if (toBeRemovedPermissions.size() > 0) {
                String[] toBeRemoved = toBeRemovedPermissions.toArray(new String[toBeRemovedPermissions.size()]);
                UserConfigurationManager.removeUserPermission(getApplicationContext(), toBeRemoved);
            }

            for (PurchaseRefactored o : userPurchases) {
                accessGroupsTmp = purchaseGroups.get(o.getDbId());

                for (AccessGroupRefactored x : accessGroupsTmp) {
                    toBeAddedPermissions.add(x.getDbId());
                }
            }

            // Each active group's _id is turned into its id column with one query per entry; a
            // slot whose lookup finds nothing stays null in permissions2.
            if (toBeAddedPermissions.size() > 0) {
                String[] permissions = toBeAddedPermissions.toArray(new String[toBeAddedPermissions.size()]);
                String[] permissions2 = new String[toBeAddedPermissions.size()];

                for (int i = 0; i < permissions.length; i++) {
                    String x = permissions[i];

                    String[] projection2 = new String[]{"id"};
                    String selection2 = "_id = ?";
                    String[] selectionArgs2 = new String[]{x};

                    Cursor cursor2 = getContentResolver().query(ConfigContract.AccessGroupsEntry.CONTENT_URI, projection2, selection2, selectionArgs2, null);

                    if (cursor2 != null) {
                        if (cursor2.getCount() > 0) {
                            cursor2.moveToFirst();
                            permissions2[i] = cursor2.getString(cursor2.getColumnIndex("id"));
                        }
                        cursor2.close();
                    }
                }
                UserConfigurationManager.addUserPermission(getApplicationContext(), permissions2);
            }

            //toBeConsumed
            if (toBeConsumed.size() > 0) {
                try {
                    helper.consumeAsync(toBeConsumed, this);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 101 refreshes the first KioskFragment or SettingsFragment found in the
        // manager and then stops.
        if (requestCode == 101) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof KioskFragment) {
                    ((KioskFragment) fragment).updateMyDownloadButton();
                    break;
                } else if (fragment instanceof SettingsFragment) {
                    ((SettingsFragment) fragment).updateData();
                    break;
                }
            }
        } else if (requestCode == REGION_CHOOSER_REQUEST_CODE) {
            // A confirmed region choice refreshes the drawer. The loop stops at the first
            // KioskFragment or SettingsFragment it updates; coverflow and archive fragments met
            // before that are detached and reattached in one transaction so their views are
            // rebuilt with the new region.
            if (resultCode == RESULT_OK) {
                navigationAdapter.notifyDataSetChanged();
                List<Fragment> fragments = getSupportFragmentManager().getFragments();

                for (Fragment fragment : fragments) {
                    Log.d("GAGA", "Loop over fragments");
                    if (fragment instanceof KioskFragment) {
                        ((KioskFragment) fragment).updateMyDownloadButton();
                        break;
                    } else if (fragment instanceof SettingsFragment) {
                        ((SettingsFragment) fragment).updateData();
                        break;
                    } else if (fragment instanceof KioskCoverflowRefactored) {
                        FragmentManager fragmentMgr = fragment.getFragmentManager();
                        if (fragmentMgr != null) {
                            FragmentTransaction fragMgrTransaction = fragmentMgr.beginTransaction();
                            fragMgrTransaction.detach(fragment);
                            fragMgrTransaction.attach(fragment);
                            fragMgrTransaction.commit();
                        }
                    } else if (fragment instanceof KioskArchiveFragment) {
                        FragmentManager fragmentMgr = fragment.getFragmentManager();
                        if (fragmentMgr != null) {
                            FragmentTransaction fragMgrTransaction = fragmentMgr.beginTransaction();
                            fragMgrTransaction.detach(fragment);
                            fragMgrTransaction.attach(fragment);
                            fragMgrTransaction.commit();
                        }
                    }
                }
            }
        } else if (requestCode == 23153) {
            (navigationAdapter).notifyDataSetChanged();
        }
    }

    /**
     * Saves the current selection so onCreate can restore it, except for items of type index 10,
     * which open another app and are not shown in the content slot.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedItem != null && (selectedItem.getSourceType() == null || !selectedItem.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[10]))) {
            outState.putSerializable("serializable_item", selectedItem);
        }
    }

    @Override
    public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {

    }
}

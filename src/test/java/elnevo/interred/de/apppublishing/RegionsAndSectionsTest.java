/*
 * Robolectric tests that load the app config with loadConfig from PipelineTestBase, then drive
 * RegionPickerActivity, RessortsActivity and the pack-and-go view model, and check what they write
 * to the content providers and UserConfigurationManager. startPicker, labels and pick set up and
 * operate the picker. ressortList and ressortRows read the ressort list once the main looper is
 * idle, and url reads back stored URL entries. The tests share the base class's context, service
 * and server. Tests that change user properties set them before startPicker, so the picker sees
 * them as it loads. The RessortEntityDatabase singleton is destroyed where a test needs a fresh
 * database instance.
 */
package elnevo.interred.de.apppublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.yarolegovich.discretescrollview.DiscreteScrollView;

import elnevo.interred.de.apppublishing.utils.UserConfigurationManager;
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract;
import elnevo.interred.de.apppublishing.utils.contracts.ContentContract;
import elnevo.interred.de.apppublishing.utils.liveData.AccessorLiveDataBuyProduct;
import elnevo.interred.de.apppublishing.utils.liveData.LiveDataBuyProduct;
import elnevo.interred.de.apppublishing.utils.viewModel.ViewModelPackAndGo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pridano.interred.de.datalibrary.data.RegionData;
import pridano.interred.de.datalibrary.data.RessortEntityDatabase;
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard;

/**
 * The region picker, the ressorts screen and pack-and-go, after the app has loaded its config
 * from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class RegionsAndSectionsTest extends PipelineTestBase {

    /**
     * Queries ConfigContract.UrlEntry for rows whose KEY equals key and returns the VALUE of the
     * first row, or null when no row matches. The cursor is closed before returning.
     */
    private String url(String key) {
        Cursor cursor = context.getContentResolver().query(ConfigContract.UrlEntry.CONTENT_URI, new String[]{"VALUE"}, "KEY = ?", new String[]{key}, null);
        // moveToFirst is false on an empty result, which gives null; with duplicate keys only the
        // first row is read.
        String value = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("VALUE")) : null;
        cursor.close();
        return value;
    }

    /**
     * loadConfig runs before the activity is built so the picker has regions to show. The service
     * binding is registered before setup, because setup runs the activity through create and
     * resume.
     */
    private RegionPickerActivity startPicker(Intent intent) throws Exception {
        loadConfig();
        // the activity binds ContentService for the permissions, as the app's screens do
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, ContentService.class), (IBinder) service);
        // setClass targets the caller's own intent, so extras such as show_user_all_regions reach
        // the activity.
        RegionPickerActivity picker = Robolectric.buildActivity(RegionPickerActivity.class,
                intent.setClass(context, RegionPickerActivity.class)).setup().get();
        // Blocks until the picker's data list is filled; labels and pick would otherwise see an
        // empty list.
        waitFor(() -> picker.getDataToShow().size() > 0);
        return picker;
    }

    /**
     * Collects the sub label of each region in the order the picker shows them.
     */
    private static List<String> labels(RegionPickerActivity picker) {
        List<String> labels = new ArrayList<>();
        for (RegionData region : picker.getDataToShow()) {
            labels.add(region.getRegionSubLabel());
        }
        return labels;
    }

    /**
     * Scrolls the cover flow, idles the main looper so the scroll takes effect, checks that the
     * wanted item is current, then clicks confirm, which acts on whatever item is current.
     */
    private static void pick(RegionPickerActivity picker, int position) {
        DiscreteScrollView coverFlow = picker.findViewById(R.id.region_picker_cover_flow);
        coverFlow.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(position, coverFlow.getCurrentItem());
        picker.findViewById(R.id.region_picker_confirm_selection_button).performClick();
    }

    @Test
    public void thePickerListsTheServersRegions() throws Exception {
        RegionPickerActivity picker = startPicker(new Intent());

        // The config yields two regions in this order. The item view shows a different label than
        // the sub label, which the next lines check for position 0.
        assertEquals(Arrays.asList("Aachen", "Düren"), labels(picker));
        RecyclerView coverFlow = picker.findViewById(R.id.region_picker_cover_flow);
        View first = coverFlow.getLayoutManager().findViewByPosition(0);
        assertEquals("Aachener Zeitung", ((TextView) first.findViewById(R.id.region_item_label)).getText().toString());
    }

    @Test
    public void aUserSeesOnlyTheRegionsOfTheirPermissions() throws Exception {
        // With a user name and a permission list holding only AZ_EPAPER_DN, the picker keeps just
        // the region that permission covers.
        UserConfigurationManager.setProperty(context, "username_set", "leser@example.de");
        UserConfigurationManager.setPropertySerializable(context, "user_selected_permissions", new ArrayList<>(Arrays.asList("AZ_EPAPER_DN")));

        RegionPickerActivity picker = startPicker(new Intent());

        assertEquals(Arrays.asList("Düren"), labels(picker));
    }

    @Test
    public void pickingARegionStoresItAndItsUrls() throws Exception {
        RegionPickerActivity picker = startPicker(new Intent());

        // Position 1 is the second region, shown as Düren and keyed "dueren".
        pick(picker, 1);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("dueren", shadowOf(picker).getResultIntent().getStringExtra("user_selected_region"));
        // The choice is stored three ways: the region key, the serialized RegionData, and the list
        // of all regions, which holds both.
        assertEquals("dueren", UserConfigurationManager.getProperty(context, "regio_key", ""));
        assertEquals("dueren", ((RegionData) UserConfigurationManager.getPropertySerializable(context, "user_selected_region")).getRegionKey());
        assertEquals(2, ((ArrayList<?>) UserConfigurationManager.getPropertySerializable(context, "all_regions")).size());
        // The URL entries are rewritten for the chosen region: the scheme and host of the local
        // server, and a kiosk path that ends in the region key.
        assertEquals("http://localhost:8765", url("currSchemeAndHost"));
        assertEquals("/kiosk/dueren", url("kiosk"));
        assertEquals("http://localhost:8765/app/", url("live"));
        assertEquals("/auth/buy", url("authProductBuyUrl"));
    }

    @Test
    public void buyingAProductAddsItsPermissions() throws Exception {
        UserConfigurationManager.setProperty(context, "username_set", "leser@example.de");
        UserConfigurationManager.setProperty(context, "plenigo_id", "P-1001");
        // A logged-in user with show_user_all_regions and no stored permissions goes through the
        // buy flow when picking. The picker finishes only after that flow, so the test waits
        // instead of asserting at once.
        RegionPickerActivity picker = startPicker(new Intent().putExtra("show_user_all_regions", true));

        pick(picker, 1);
        waitFor(picker::isFinishing);

        // RESULT_FIRST_USER rather than RESULT_OK marks the purchase path.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(picker).getResultCode());
        // After the purchase the stored permissions hold both codes, in this order.
        assertEquals(Arrays.asList("AZ_EPAPER_AC", "AZ_EPAPER_DN"),
                UserConfigurationManager.getPropertySerializable(context, "user_selected_permissions"));
    }

    @Test
    public void thePickerClosesWhenThePermissionFetchFails() throws Exception {
        UserConfigurationManager.setProperty(context, "username_set", "leser@example.de");
        UserConfigurationManager.setProperty(context, "plenigo_id", "P-1001");
        RegionPickerActivity picker = startPicker(new Intent().putExtra("show_user_all_regions", true));
        // the server goes away once the product is booked, before the permissions are fetched
        Observer<Integer> stopServer = code -> {
            // Reacts only to the PERMISSION_ADDED code. Setting server to null keeps a repeated
            // code from stopping the server twice.
            if (Integer.valueOf(LiveDataBuyProduct.Companion.getPERMISSION_ADDED()).equals(code) && server != null) {
                server.stop();
                server = null;
            }
        };
        // observeForever ignores lifecycles, so the observer is removed in finally; otherwise it
        // would stay on the shared LiveData for later tests.
        AccessorLiveDataBuyProduct.INSTANCE.getData().observeForever(stopServer);
        try {
            pick(picker, 1);
            waitFor(picker::isFinishing);
        } finally {
            AccessorLiveDataBuyProduct.INSTANCE.getData().removeObserver(stopServer);
        }

        // After a failed fetch no permission list is stored, yet the picker still finishes.
        assertNull(UserConfigurationManager.getPropertySerializable(context, "user_selected_permissions"));
    }

    /**
     * Starts at child 1, so child 0 is never read. Each row gives its switch text, with " (aus)"
     * added when the switch is off. Only children that are laid out are counted.
     */
    private static List<String> ressortRows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < list.getChildCount(); i++) {
            SwitchCompat row = list.getChildAt(i).findViewById(R.id.ressort_switch);
            rows.add(row.getText() + (row.isChecked() ? "" : " (aus)"));
        }
        return rows;
    }

    /**
     * Idling the main looper applies adapter updates posted during setup before the children are
     * read.
     */
    private static RecyclerView ressortList(ActivityController<RessortsActivity> controller) {
        RecyclerView list = controller.get().findViewById(R.id.topicsRecyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void theRessortsScreenReordersAndSwitchesSectionsAndKeepsThem() throws Exception {
        // Drops the database singleton so this test opens it fresh. The second drop below makes
        // the new activity read the saved order from storage.
        RessortEntityDatabase.Companion.destroyInstance();
        loadConfig();
        ActivityController<RessortsActivity> controller = Robolectric.buildActivity(RessortsActivity.class).setup();
        RecyclerView list = ressortList(controller);
        assertEquals(Arrays.asList("Lokales", "Region", "Sport"), ressortRows(list));

        // a tap switches Region off
        list.getChildAt(2).performClick();
        // a drag moves Sport to the top
        Field callbackField = ItemTouchHelper.class.getDeclaredField("mCallback");
        // mCallback is a private field of ItemTouchHelper. Reading it by reflection lets the test
        // drive a drag without touch events.
        callbackField.setAccessible(true);
        // The touch helper may be the first or the second item decoration, so both are tried.
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) callbackField.get(list.getItemDecorationAt(0) instanceof ItemTouchHelper
                ? list.getItemDecorationAt(0) : list.getItemDecorationAt(1));
        // Adapter position 3 holds Sport, after Lokales at 1 and Region at 2. The two onMove calls
        // move it from 3 to 2 and then to 1, the top row. clearView ends the drag as a drop would.
        RecyclerView.ViewHolder sport = list.findViewHolderForAdapterPosition(3);
        drag.onMove(list, sport, list.findViewHolderForAdapterPosition(2));
        drag.onMove(list, sport, list.findViewHolderForAdapterPosition(1));
        drag.clearView(list, sport);
        // The first activity is destroyed before the second is built. The expected order "Sport,
        // Lokales, Region (aus)" shows that both the move and the switch were kept.
        controller.pause().stop().destroy();

        RessortEntityDatabase.Companion.destroyInstance();
        ActivityController<RessortsActivity> again = Robolectric.buildActivity(RessortsActivity.class).setup();
        assertEquals(Arrays.asList("Sport", "Lokales", "Region (aus)"), ressortRows(ressortList(again)));
    }

    @Test
    public void aRessortNewInTheConfigIsAddedSwitchedOnAndADroppedOneGoes() throws Exception {
        RessortEntityDatabase.Companion.destroyInstance();
        loadConfig();
        // A first run stores the config's three ressorts. The bulkInsert then writes only sport
        // and wetter to RessortEntry.
        Robolectric.buildActivity(RessortsActivity.class).setup().pause().stop().destroy();
        ContentValues wetter = new ContentValues();
        wetter.put("KEY", "wetter");
        wetter.put("VALUE", "Wetter");
        ContentValues sport = new ContentValues();
        sport.put("KEY", "sport");
        sport.put("VALUE", "Sport");
        context.getContentResolver().bulkInsert(ConfigContract.RessortEntry.CONTENT_URI, new ContentValues[]{sport, wetter});

        ActivityController<RessortsActivity> controller = Robolectric.buildActivity(RessortsActivity.class).setup();

        // Only Sport and Wetter remain: Wetter is added and switched on, while Lokales and Region
        // are gone.
        assertEquals(Arrays.asList("Sport", "Wetter"), ressortRows(ressortList(controller)));
    }

    @Test
    public void packAndGoStoresTheNavigationAndTheDocumentsBelowIt() throws Exception {
        loadConfig();
        ViewModelPackAndGo viewModel = new ViewModelPackAndGo((Application) context);
        List<Integer> progress = new ArrayList<>();
        // Each progress value is recorded. A null value marks the end, which the test waits for.
        viewModel.getData().observeForever(progress::add);

        viewModel.getData().packAndGo(context.getString(R.string.server_app_output_param_key), context.getString(R.string.server_app_output_param_value),
                context.getString(R.string.server_preferred_request_method), DatabaseStandard.Companion.getInstance(context), context.getString(R.string.base_url));
        waitFor(() -> progress.contains(null));

        // The value just before the closing null must exceed 1. This needs at least two entries in
        // the list.
        assertTrue(progress.get(progress.size() - 2) > 1);
        // Reads the request URL of every stored content row. The list text serves as the assertion
        // message, so a failure shows what was stored.
        Cursor cursor = context.getContentResolver().query(ContentContract.ContentData.CONTENT_URI, new String[]{ContentContract.ContentData.REQUEST_URL}, null, null, null);
        List<String> stored = new ArrayList<>();
        while (cursor.moveToNext()) {
            stored.add(cursor.getString(0));
        }
        cursor.close();
        assertTrue(stored.toString(), stored.stream().anyMatch(u -> u.contains("app/navigation")));
        assertTrue(stored.toString(), stored.stream().anyMatch(u -> u.contains("app/list/lokales")));
        assertTrue(stored.toString(), stored.stream().anyMatch(u -> u.contains("app/article/")));
    }
}

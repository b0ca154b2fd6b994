/*
 * Drives the kiosk screens end to end on Robolectric through the real main activity, its tabs,
 * dialogs and recycler views. It relies on the service, context, loadConfig, nextBroadcast and
 * waitFor inherited from PipelineTestBase. Every test calls startKiosk first: it loads the config,
 * stores one region, optionally logs in and waits for permissions, binds the service and waits for
 * the tab bar to fill. Helpers then reach screens by tapping tabs, act on covers through the
 * dialog fragment tagged TAG, and use waitFor to poll while downloads and loads finish in the
 * background.
 */
package elnevo.interred.de.apppublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.interred.de.apppublishing.adapter.CoverflowRecyclerAdapter;
import elnevo.interred.de.apppublishing.fragments.DialogReformed;
import elnevo.interred.de.apppublishing.fragments.KioskArchiveFragment;
import elnevo.interred.de.apppublishing.fragments.KioskCoverflowRefactored;
import elnevo.interred.de.apppublishing.fragments.MyDownloadsRefactored;
import elnevo.interred.de.apppublishing.utils.AppUtils;
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager;
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract;
import elnevo.interred.de.apppublishing.utils.customviews.BottomNavigationTabbar;
import elnevo.interred.de.apppublishing.utils.contracts.ImageContract;
import elnevo.interred.de.apppublishing.utils.liveData.AccessorLiveDataIssueDownloadProgress;
import elnevo.interred.de.apppublishing.viewholder.BaseViewHolder;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import pridano.interred.de.datalibrary.data.RegionData;
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard;

/**
 * The e-paper kiosk against the stand-in server and the real ContentService: cover flow, archive,
 * issue dialog, downloads, supplements, My Downloads and the subscription gate.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskTest extends PipelineTestBase {

    /**
     * Long German date in the form weekday, day. month year, matching the cover headline;
     * Locale.GERMAN makes both the weekday and the month come out in German.
     */
    private static final DateTimeFormatter GERMAN_DATE = DateTimeFormatter.ofPattern("EEEE, d. MMMM yyyy", Locale.GERMAN);

    /**
     * Kept so that a test can recreate the activity; host must then be reassigned from it.
     */
    private ActivityController<MainContentActivity> hostController;
    private AppCompatActivity host;

    /** Config, the Aachen region as the region picker stores it, the binder the screens bind and the main screen. */
    private void startKiosk(boolean subscriber) throws Exception {
        loadConfig();
        // The region's access-group list holds a single group, AZ_EPAPER_AC, and the server base
        // URL is given separately from the kiosk path.
        RegionData region = new RegionData("aachen", "Aachener Zeitung", "", "Aachen", new ArrayList<>(Arrays.asList("AZ_EPAPER_AC")),
                "/kiosk/aachen", new HashMap<>(), "http://localhost:8765", "/kiosk/aachen", "", "/", "", "", "", "", "");
        // Written both as the selected region and as the full region list, so the screens see
        // exactly this one region.
        UserConfigurationManager.setPropertySerializable(context, "user_selected_region", region);
        UserConfigurationManager.setPropertySerializable(context, "all_regions", new ArrayList<>(Arrays.asList(region)));
        // Writes the region's URLs into the same database instance the screens obtain through
        // getInstance.
        AppUtils.INSTANCE.addOrReplaceRegionUrls(DatabaseStandard.Companion.getInstance(context), region);
        if (subscriber) {
            // Only the subscriber path logs in. The login result arrives as a broadcast that must
            // report login_ok before permissions are fetched.
            service.performLogin("leser@example.de", "lesen123");
            assertEquals("login_ok", nextBroadcast().getString("login_status"));
            service.fetchPermissions();
            // Permissions are stored asynchronously under user_selected_permissions; waiting here
            // keeps the main screen from starting without them.
            waitFor(() -> UserConfigurationManager.getPropertySerializable(context, "user_selected_permissions") != null);
        }
        // Must come before the activity is built, so that any bind made during setup receives this
        // service's binder.
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, ContentService.class), service.asBinder());
        hostController = Robolectric.buildActivity(MainContentActivity.class).setup();
        host = hostController.get();
        BottomNavigationTabbar tabbar = host.findViewById(R.id.bottom_navigation_tabbar);
        // The tab menu fills only after setup has returned, so openTab would find no items without
        // this wait.
        waitFor(() -> tabbar.getMenu().size() > 0);
    }

    /** Taps the main screen's tab of that source type; the fragment it shows. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T openTab(String sourceType) {
        BottomNavigationTabbar tabbar = host.findViewById(R.id.bottom_navigation_tabbar);
        // Matches tabs by source type through getNavigationItemByIndex, not by position.
        // performIdentifierAction runs the same handler as a tap, and executePendingTransactions
        // commits the fragment swap at once so that findFragmentById returns the new fragment. The
        // unchecked cast relies on the caller's T, so a wrong type fails at the caller's
        // assignment.
        for (int i = 0; i < tabbar.getMenu().size(); i++) {
            int id = tabbar.getMenu().getItem(i).getItemId();
            if (sourceType.equals(tabbar.getNavigationItemByIndex(id).getSourceType())) {
                tabbar.getMenu().performIdentifierAction(id, 0);
                host.getSupportFragmentManager().executePendingTransactions();
                return (T) host.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
            }
        }
        throw new AssertionError("no tab " + sourceType);
    }

    /** The last day up to today with a regular issue (the stand-in publishes none on Sundays). */
    private static LocalDate lastIssueDay(LocalDate day) {
        // Steps back only from Sunday, to the Saturday before; every other weekday is returned
        // unchanged.
        return day.getDayOfWeek() == DayOfWeek.SUNDAY ? day.minusDays(1) : day;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for the first view of the type, checking the root first and then the
     * children in index order. It returns null when nothing matches, and is used to reach the
     * calendar dialog's DatePicker, which is looked up here by type and not by id.
     */
    private static View find(View root, Class<?> type) {
        if (type.isInstance(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void coverFlowShowsTheDaysIssuesAndTheCalendarPicksAnotherDay() throws Exception {
        startKiosk(true);
        KioskCoverflowRefactored kiosk = openTab("epaper_coverflow");
        RecyclerView picker = kiosk.getView().findViewById(R.id.picker);
        waitFor(() -> picker.getAdapter() != null && picker.findViewHolderForAdapterPosition(1) != null);

        // preview, the day's regular issue, 2 specials, 4 supplements and flyers of the last 14 days
        assertEquals(8, picker.getAdapter().getItemCount());
        View preview = picker.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Vorschau auf morgen", text(preview, R.id.kiosk_cover_flow_item_overline_text));
        View issue = picker.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Aachener Zeitung", text(issue, R.id.kiosk_cover_flow_item_overline_text));
        // The headline is the issue date in long German form, computed from LocalDate.now and
        // moved off a Sunday.
        assertEquals(GERMAN_DATE.format(lastIssueDay(LocalDate.now())), text(issue, R.id.kiosk_cover_flow_item_headline_text));
        // Cover images load asynchronously, so the wait lasts until the cover view holds a
        // drawable.
        waitFor(() -> ((android.widget.ImageView) issue.findViewById(R.id.kiosk_cover_flow_item_cover)).getDrawable() != null);

        // Calls the fragment's menu handler directly with a fake calendar item instead of opening
        // the toolbar menu.
        kiosk.onOptionsItemSelected(new RoboMenuItem(R.id.kiosk_coverflow_calendar));
        waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("date_picker") != null);
        AlertDialog calendar = (AlertDialog) ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("date_picker")).getDialog();
        // Three days back, then moved off a Sunday. For example, on a Wednesday three days back is
        // a Sunday, so the chosen day becomes the Saturday.
        LocalDate other = lastIssueDay(LocalDate.now().minusDays(3));
        ((DatePicker) find(calendar.getWindow().getDecorView(), DatePicker.class)).updateDate(other.getYear(), other.getMonthValue() - 1, other.getDayOfMonth());
        // DatePicker months count from zero, hence the getMonthValue() - 1 above. The positive
        // button applies the picked date.
        calendar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reload is asynchronous; it has finished when the regular slot at position 1 shows
        // the new date as its headline.
        waitFor(() -> picker.findViewHolderForAdapterPosition(1) != null
                && text(picker.findViewHolderForAdapterPosition(1).itemView, R.id.kiosk_cover_flow_item_headline_text).equals(GERMAN_DATE.format(other)));
    }

    @Test
    public void archiveFiltersRegularIssuesSpecialsAndSupplements() throws Exception {
        startKiosk(true);
        KioskArchiveFragment archive = openTab("epaper_archive");
        RecyclerView list = archive.getView().findViewById(R.id.kiosk_archive_recycler_view);
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null);

        // row 0 holds the segments; 12 regular issues in 14 days (no Sundays)
        assertEquals(1 + 12, list.getAdapter().getItemCount());
        // Segment buttons by child index: 0 for regular issues, 1 for specials and 2 for
        // supplements, as the counts after each click show.
        ViewGroup segments = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.kiosk_archive_segmented_button_group);
        ((RadioButton) segments.getChildAt(1)).performClick();
        // The specials count is read straight after the click, whereas the supplements switch
        // below is followed by an idle looper before its count is read.
        assertEquals(1 + 2, list.getAdapter().getItemCount());
        ((RadioButton) segments.getChildAt(2)).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1 + 4, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(1).itemView;
        // the newest supplement first: the flyer comes on Wednesdays, the TV guide on Fridays
        int today = LocalDate.now().getDayOfWeek().getValue();
        // Day values run from 1 for Monday to 7 for Sunday. (today + 4) % 7 is the number of days
        // back to the last Wednesday and (today + 2) % 7 to the last Friday, so the smaller gap
        // marks the newest supplement. On a Saturday, value 6, Wednesday is 3 days back and Friday
        // 1, so TV-Woche comes first; on a Wednesday the gaps are 0 and 5, so the flyer comes
        // first.
        assertEquals((today + 4) % 7 < (today + 2) % 7 ? "Prospekt der Woche" : "TV-Woche", text(first, R.id.kiosk_archive_headline));
    }

    @Test
    public void userWithoutTheRegionsPermissionIsSentToTheSubscriptionScreen() throws Exception {
        // Without a login no permissions are stored, so the region's access group is missing.
        startKiosk(false);
        openTab("epaper_coverflow");

        // The gate starts the subscription screen with should_start_next_activity set to false,
        // and the main screen shows My Downloads instead of the cover flow.
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(SubscriptionExpirationActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("should_start_next_activity", true));
        host.getSupportFragmentManager().executePendingTransactions();
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder) instanceof MyDownloadsRefactored);
    }

    /**
     * Opens the cover-flow tab and waits until the adapter exists and position 1, the regular
     * issue after the preview, is laid out.
     */
    private RecyclerView coverFlow() throws Exception {
        KioskCoverflowRefactored kiosk = openTab("epaper_coverflow");
        RecyclerView picker = kiosk.getView().findViewById(R.id.picker);
        waitFor(() -> picker.getAdapter() != null && picker.findViewHolderForAdapterPosition(1) != null);
        return picker;
    }

    private boolean complete(String issue) {
        try {
            // Complete means no download is running and the service reports the issue complete.
            // Checked exceptions are rethrown unchecked so that this can be used inside the
            // waitFor lambdas.
            return !service.isDownloadRunning(issue) && service.checkIfIssueDownloadIsComplete(issue);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Taps the cover and the dialog's download action; the key of the issue the reader opens. */
    private String startDownload(View cover) {
        // The reader is started at once, and the tests wait for completion afterwards; its
        // offline_url extra is the issue key that the service calls take.
        tapCoverAction(cover, "PDF herunterladen und lesen");
        Intent reader = shadowOf(host).getNextStartedActivity();
        assertEquals(OfflineReaderActivity.class.getName(), reader.getComponent().getClassName());
        return reader.getStringExtra("offline_url");
    }

    private void tapCoverAction(View cover, String action) {
        // A cover tap shows the dialog through a fragment transaction; executing pending
        // transactions makes it findable by the TAG tag before the action is clicked.
        cover.performClick();
        host.getSupportFragmentManager().executePendingTransactions();
        clickDialogAction(action);
    }

    @Test
    public void aCoverRecycledAndBoundAgainStillOpensItsDialog() throws Exception {
        startKiosk(true);
        RecyclerView picker = coverFlow();
        // what the cover flow does with a cover scrolled out of sight and back in
        CoverflowRecyclerAdapter adapter = (CoverflowRecyclerAdapter) picker.getAdapter();
        BaseViewHolder cover = (BaseViewHolder) picker.findViewHolderForAdapterPosition(1);
        // Recycling and then binding the same holder to the same position repeats what scrolling
        // does to a cover. The tap that follows must still open the dialog, which Abbrechen then
        // closes.
        adapter.onViewRecycled(cover);
        adapter.onBindViewHolder(cover, 1);
        tapCoverAction(cover.itemView, "Abbrechen");

        // a dialog open while the screen turns is closed, not shown again without texts and buttons
        cover.itemView.performClick();
        host.getSupportFragmentManager().executePendingTransactions();
        // recreate tears down and rebuilds the activity, so host must take the new instance and
        // its fragment manager.
        host = hostController.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // No fragment tagged TAG after the rebuild means the open dialog was dismissed rather than
        // restored.
        assertNull(host.getSupportFragmentManager().findFragmentByTag("TAG"));
    }

    @Test
    public void downloadingAnIssueShowsProgressOnItsCoverAndCompletesIt() throws Exception {
        startKiosk(true);
        View cover = coverFlow().findViewHolderForAdapterPosition(1).itemView;
        List<Integer> progressShown = new ArrayList<>();
        // Records the progress view's visibility for every emitted progress value, with the
        // observer bound to host's lifecycle.
        AccessorLiveDataIssueDownloadProgress.INSTANCE.getData().observe(host,
                progress -> progressShown.add(cover.findViewById(R.id.item_download_progress).getVisibility()));

        String issue = startDownload(cover);
        waitFor(() -> complete(issue));

        // Progress must have been visible at least once; once the issue is complete, the progress
        // view is gone and the downloaded icon is shown.
        assertTrue(progressShown.contains(View.VISIBLE));
        assertEquals(View.VISIBLE, cover.findViewById(R.id.is_downloaded_icon).getVisibility());
        assertEquals(View.GONE, cover.findViewById(R.id.item_download_progress).getVisibility());
    }

    @Test
    public void stoppingADownloadLeavesItIncompleteAndResumingCompletesIt() throws Exception {
        startKiosk(true);
        View cover = coverFlow().findViewHolderForAdapterPosition(1).itemView;
        String issue = startDownload(cover);
        // one main-thread step at a time, until the cover shows the running download
        long end = System.currentTimeMillis() + 20000;
        while (cover.findViewById(R.id.item_download_progress).getVisibility() != View.VISIBLE) {
            assertTrue(System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }

        // The stop action is tapped while progress shows, and the wait then lasts until the
        // service no longer reports the download as running.
        tapCoverAction(cover, "Download stoppen");
        waitFor(() -> {
            try {
                return !service.isDownloadRunning(issue);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A stopped download is not complete, yet the downloaded icon stays visible.
        assertFalse(service.checkIfIssueDownloadIsComplete(issue));
        assertEquals(View.VISIBLE, cover.findViewById(R.id.is_downloaded_icon).getVisibility());

        // Resuming through the service directly, without the dialog, must still finish the issue.
        service.resumeDownload(issue);
        waitFor(() -> complete(issue));
    }

    @Test
    public void deletingAnIssueRemovesItsPages() throws Exception {
        startKiosk(true);
        View cover = coverFlow().findViewHolderForAdapterPosition(1).itemView;
        String issue = startDownload(cover);
        waitFor(() -> complete(issue));
        List<File> pages = new ArrayList<>();
        // The query has no selection, so it collects the local paths of all stored images before
        // the delete.
        Cursor images = context.getContentResolver().query(ImageContract.ImageEntry.CONTENT_URI,
                new String[]{ImageContract.ImageEntry.IMAGE_LOCAL_PATH}, null, null, null);
        while (images.moveToNext()) {
            pages.add(new File(images.getString(0)));
        }
        images.close();
        // An empty list would make the existence check below pass without checking anything.
        assertFalse(pages.isEmpty());

        tapCoverAction(cover, "Löschen");
        // Drains the main looper so the delete started from the dialog has run before the files
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();

        for (File page : pages) {
            assertFalse(page.exists());
        }
        assertFalse(service.checkIfIssueDownloadIsComplete(issue));
        // After a delete the icon is hidden, whereas after a stop it stays visible.
        assertEquals(View.GONE, cover.findViewById(R.id.is_downloaded_icon).getVisibility());
    }

    /** Opens the archive's supplements and downloads the first through its dialog; its local path. */
    private String downloadSupplement() throws Exception {
        KioskArchiveFragment archive = openTab("epaper_archive");
        RecyclerView list = archive.getView().findViewById(R.id.kiosk_archive_recycler_view);
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null);
        ViewGroup segments = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.kiosk_archive_segmented_button_group);
        // Child 2 is the supplements segment; the first supplement is at position 1, below the
        // segment row.
        segments.getChildAt(2).performClick();
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        tapCoverAction(list.findViewHolderForAdapterPosition(1).itemView, "Lesen");
        // The reader starts only after the supplement download, so the started intent is polled.
        // The one-element array carries the intent out of the lambda, because a lambda cannot
        // assign a local variable.
        Intent[] reader = new Intent[1];
        waitFor(() -> (reader[0] = shadowOf(host).getNextStartedActivity()) != null);
        assertEquals(SimplePdfReader.class.getName(), reader[0].getComponent().getClassName());
        return reader[0].getStringExtra("localpath");
    }

    @Test
    public void aSupplementDownloadsAndOpensInSimplePdfReader() throws Exception {
        startKiosk(true);
        String localPath = downloadSupplement();
        // A non-empty file at the reader's localpath shows that the download wrote bytes before
        // the reader opened.
        assertTrue(new File(localPath).length() > 0);
    }

    @Test
    public void myDownloadsListsOpensAndDeletesAfterASwipeUnlessUndone() throws Exception {
        startKiosk(true);
        // A supplement and then a regular issue are downloaded, so My Downloads holds both kinds.
        String supplement = downloadSupplement();
        RecyclerView picker = coverFlow();
        String issue = startDownload(picker.findViewHolderForAdapterPosition(1).itemView);
        waitFor(() -> complete(issue));

        MyDownloadsRefactored downloads = openTab("epaper_downloads_segmented");
        RecyclerView list = downloads.getView().findViewById(R.id.my_downloads_refactored_recycler_view);
        // Four rows: the issue's date header at 0, the issue at 1, the Beilagen header at 2 and
        // the supplement at 3.
        waitFor(() -> list.findViewHolderForAdapterPosition(3) != null);
        // the issue under its date, then the supplements under "Beilagen"
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Beilagen", text(list.findViewHolderForAdapterPosition(2).itemView, R.id.my_downloads_refactored_date_textview));
        // A supplement row opens its file directly, while the issue row at position 1 first opens
        // the dialog.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals(supplement, shadowOf(host).getNextStartedActivity().getStringExtra("localpath"));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.getSupportFragmentManager().executePendingTransactions();
        clickDialogAction("PDF blättern");
        assertEquals(issue, shadowOf(host).getNextStartedActivity().getStringExtra("offline_url"));

        // The swipe callback is invoked directly in place of a drag gesture.
        ItemTouchHelper.Callback swipe = swipeCallback(list);
        swipe.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        // the issue leaves with its date row
        assertEquals(2, list.getAdapter().getItemCount());
        // Undo on the latest snackbar restores the date row and the issue row, and the download
        // stays complete.
        downloads.getLatestSnackbar().getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(complete(issue));

        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        // A second swipe followed by dismissing the snackbar without undo. The looper is advanced
        // two seconds and completion is polled until it turns false, after which no cache row may
        // remain for the issue's offline URL.
        swipe.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        downloads.getLatestSnackbar().dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> !complete(issue));
        // Looks up the offline document cache by the issue's offline URL.
        Cursor rows = context.getContentResolver().query(ConfigContract.OfflineDocumentCache.CONTENT_URI, null,
                ConfigContract.OfflineDocumentCache.OFFLINE_URL + " = ?", new String[]{issue}, null);
        assertEquals(0, rows.getCount());
        rows.close();
    }

    private static ItemTouchHelper.Callback swipeCallback(RecyclerView list) throws Exception {
        // ItemTouchHelper attaches itself as an item decoration, so the decorations are scanned
        // for it. Its callback is read by reflection from the private mCallback field, since
        // ItemTouchHelper offers no public getter for it.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                return (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i));
            }
        }
        throw new AssertionError("no swipe");
    }

    @Test
    public void kioskActivityListsIssuesAndEPaperDetailActivityShowsTheTappedOne() throws Exception {
        startKiosk(true);
        // Starts KioskActivity directly with the kiosk list URL in its URL extra, outside the
        // tabs.
        Intent start = new Intent(context, KioskActivity.class).putExtra("URL", "http://localhost:8765/kiosk/aachen");
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class, start).setup().get();
        RecyclerView issues = kiosk.findViewById(R.id.kiosk_issues_recycler_view);
        waitFor(() -> issues.getAdapter() != null && issues.findViewHolderForAdapterPosition(0) != null);
        View row = issues.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Vorschau auf morgen", text(row, R.id.kiosk_issue_item_one_headline));

        // Tapping the first row's item_two headline must start EPaperDetailActivity with a URL
        // containing the region's epaper path.
        row.findViewById(R.id.kiosk_issue_item_two_headline).performClick();
        Intent detail = shadowOf(kiosk).getNextStartedActivity();
        assertEquals(EPaperDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("URL").contains("/epaper/aachen/"));

        // the issue's relative URL is resolved against the stored base URL
        EPaperDetailActivity shown = Robolectric.buildActivity(EPaperDetailActivity.class, detail).setup().get();
        // The detail headline is empty until its load finishes, so a non-empty headline shows that
        // the detail loaded.
        waitFor(() -> text(shown.getWindow().getDecorView(), R.id.epaper_detail_headline).length() > 0);
    }

    /** Clicks the dialog action with the text. */
    private void clickDialogAction(String label) {
        // Looks up only the fragment tagged TAG. Each child of the button layout holds one button
        // whose text is compared exactly, the first match is clicked, and an unknown label fails
        // the test.
        DialogReformed dialog = (DialogReformed) host.getSupportFragmentManager().findFragmentByTag("TAG");
        assertNotNull(dialog);
        ViewGroup buttons = dialog.getDialog().findViewById(R.id.dialog_reformed_button_layout);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = buttons.getChildAt(i).findViewById(R.id.dialog_reformed_button);
            if (button.getText().toString().equals(label)) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no action " + label);
    }
}

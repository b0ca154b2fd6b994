/*
 * Checks two kiosk rules without a network. The first is the order in which the cover flow
 * arranges issues from a JSON response built by the issue helper, and how it falls back to an
 * earlier day that has a regular issue. The second is the download state, derived from an
 * offline-cache row together with a file in the cache directory. Each test runs on Robolectric's
 * application context, and setUp calls destroyInstance on the database companion before every
 * test.
 */
package elnevo.interred.de.apppublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.interred.de.apppublishing.fragments.KioskCoverflowRefactored;
import elnevo.interred.de.apppublishing.utils.JSONParser;
import elnevo.interred.de.apppublishing.utils.liveData.AccessorLiveDataIssueDownloadProgress;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kotlin.Pair;
import pridano.interred.de.datalibrary.data.ResponseObject;
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard;
import pridano.interred.de.datalibrary.database.standard.entity.EntityOfflineCache;

/**
 * The rules the kiosk rests on: which issues the cover flow shows in which order, and the download
 * state read from disk.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskRulesTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Runs before the download test's getInstance call, so that call obtains its database
        // after this reset.
        DatabaseStandard.Companion.destroyInstance();
    }

    /**
     * Builds one issue as JSON. Its meta holds the type, a publication time of 05:00 on the given
     * day and an epaper URL formed from the day. Its single item's headline text is the title that
     * the assertions below read from the overline view, so issue("flyer", day, "Prospekt") is
     * expected to show Prospekt.
     */
    private static String issue(String type, String day, String title) {
        return "{\"issue\":{\"meta\":{\"type\":\"" + type + "\",\"publication_date\":\"" + day + "T05:00:00\",\"url\":\"/epaper/" + day + "\"},"
                + "\"items\":[{\"headline\":{\"content\":{\"text\":\"" + title + "\"}}}]}}";
    }

    @Test
    public void coverFlowShowsPreviewsTheDaysIssueSpecialsThenSupplementsAndStepsBackToADayWithIssues() {
        // the service the fragment binds; the fragment finds no region and no kiosk URL
        ContentService service = Robolectric.buildService(ContentService.class).create().get();
        // Makes any bindService for this component receive the created service's binder, so the
        // fragment's binding reaches a live service under Robolectric.
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, ContentService.class), service.onBind(new Intent(context, ContentService.class)));
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // An empty argument gives the fragment no region and no kiosk URL, so the updateData calls
        // below are its only data.
        KioskCoverflowRefactored kiosk = KioskCoverflowRefactored.Companion.newInstance("");
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, kiosk).commitNow();

        // Five issues in one container, listed in shuffled order: a flyer, two regular issues, a
        // special from the previous month and a preview. The expected order below shows that the
        // cover flow sorts by type, not by input order.
        ResponseObject response = JSONParser.transformJsonToDataObject("{\"data\":{\"list\":{\"items\":[{\"container\":{\"items\":["
                + issue("flyer", "2024-05-01", "Prospekt") + "," + issue("regular", "2024-05-02", "Ausgabe 2. Mai") + ","
                + issue("special", "2024-04-20", "Sonderausgabe") + "," + issue("regular", "2024-05-03", "Ausgabe 3. Mai") + ","
                + issue("preview", "2024-05-04", "Vorschau") + "]}}]}}}");

        // Sunday 5 May has no regular issue: the cover flow steps back to Friday 3 May
        kiosk.updateData(response, new GregorianCalendar(2024, 4, 5));
        // Drains the main looper so the update posted by updateData is applied before the item
        // count is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView picker = kiosk.getView().findViewById(R.id.picker);
        // Four covers from five issues, because only one regular issue is shown. GregorianCalendar
        // counts months from zero, so month 4 is May, and the Sunday steps back to the Friday
        // issue.
        assertEquals(4, picker.getAdapter().getItemCount());
        String[] expected = {"Vorschau", "Ausgabe 3. Mai", "Sonderausgabe", "Prospekt"};
        for (int i = 0; i < expected.length; i++) {
            // Each position is scrolled into view and the looper drained, because
            // findViewHolderForAdapterPosition returns null for positions that are not laid out.
            picker.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            TextView title = picker.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.kiosk_cover_flow_item_overline_text);
            assertEquals(expected[i], title.getText().toString());
        }

        // Picking the day of the other regular issue puts that issue at position 1, the regular
        // slot right after the preview.
        kiosk.updateData(response, new GregorianCalendar(2024, 4, 2));
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = picker.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.kiosk_cover_flow_item_overline_text);
        assertEquals("Ausgabe 2. Mai", title.getText().toString());
    }

    @Test
    public void aSupplementCountsAsDownloadedOnlyWhileItsFileIsOnDisk() throws Exception {
        // Only the file's existence matters here; its few bytes just make it a non-empty file.
        File pdf = new File(context.getCacheDir(), "beilage.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4".getBytes());
        }
        String url = "http://localhost:8765/pdf/aachen/2024-05-03/tv.pdf";
        // One offline-cache row with the supplement URL in both URL fields and the file's absolute
        // path in its path column.
        DatabaseStandard.Companion.getInstance(context).daoOfflineCacheTable().insertEntitiesOfflineCache(
                new EntityOfflineCache(null, url, url, "/img/cover.png", "TV-Woche", "", new Date(), "aachen", pdf.getAbsolutePath(), new Date()));

        // Called with the URL, a null second argument and the context; the second value of the
        // returned pair is a map of counters.
        Pair<String, HashMap<String, Integer>> state = AccessorLiveDataIssueDownloadProgress.INSTANCE.checkDownloadStatus(url, null, context);
        // One file expected and one present, since the row's file exists on disk.
        assertEquals(1, (int) state.getSecond().get("alreadyDownloaded"));
        assertEquals(1, (int) state.getSecond().get("toBeDownloaded"));

        // Deleting the file while the row stays makes the map null, so the state depends on the
        // disk and not on the row alone.
        pdf.delete();
        assertNull(AccessorLiveDataIssueDownloadProgress.INSTANCE.checkDownloadStatus(url, null, context).getSecond());
    }
}

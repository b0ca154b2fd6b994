/*
 * Robolectric tests that start the region chooser, the table-of-contents chooser and the video
 * activity with intents carrying OutlineData lists or an HTML snippet. The tests then check what
 * each activity returns or loads. A chooser is driven by tapping a RecyclerView row after the main
 * looper is idled, and the result code and returned extra are read from the activity's shadow.
 */
package elnevo.interred.de.apppublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pridano.interred.de.datalibrary.data.OutlineData;

/**
 * The region and table-of-contents choosers hand back the tapped entry; the video screen shows its
 * snippet.
 */
@RunWith(RobolectricTestRunner.class)
public class ChoosersAndVideoTest {

    /**
     * Only the title is set, so entries are compared by title.
     */
    private static OutlineData entry(String title) {
        OutlineData data = new OutlineData();
        data.setTitle(title);
        return data;
    }

    private static ArrayList<OutlineData> entries(String... titles) {
        ArrayList<OutlineData> list = new ArrayList<>();
        for (String title : titles) {
            list.add(entry(title));
        }
        return list;
    }

    /**
     * Idles the main looper before getChildAt so the rows are laid out; row is the 0-based
     * position among the children.
     */
    private static void tapRow(Activity activity, int id, int row) {
        RecyclerView recycler = activity.findViewById(id);
        shadowOf(Looper.getMainLooper()).idle();
        recycler.getChildAt(row).performClick();
    }

    @Test
    public void theRegioChooserReturnsTheTappedRegion() {
        // The list and the active entry travel as serializable extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegioActivity.class)
                .putExtra("regio_data", entries("Aachen", "Düren", "Eifel"))
                .putExtra("regio_active", entry("Aachen"));
        RegioActivity activity = Robolectric.buildActivity(RegioActivity.class, intent).setup().get();
        RecyclerView recycler = activity.findViewById(R.id.recycler_regio_chooser);
        // The looper is idled so the rows exist before the first row is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // the active region is the checked row
        assertTrue(((CheckedTextView) recycler.getChildAt(0)).isChecked());

        // Row 1 is the second entry, so the returned region must be that entry with RESULT_OK.
        tapRow(activity, R.id.recycler_regio_chooser, 1);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Düren", ((OutlineData) shadowOf(activity).getResultIntent().getSerializableExtra("regio_active")).getTitle());
    }

    @Test
    public void backFromTheRegioChooserKeepsTheActiveRegion() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegioActivity.class)
                .putExtra("regio_data", entries("Aachen", "Düren"))
                .putExtra("regio_active", entry("Aachen"));
        RegioActivity activity = Robolectric.buildActivity(RegioActivity.class, intent).setup().get();

        // Going back without a tap gives RESULT_CANCELED, yet the result intent still carries the
        // entry that was active.
        activity.onBackPressed();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("Aachen", ((OutlineData) shadowOf(activity).getResultIntent().getSerializableExtra("regio_active")).getTitle());
    }

    @Test
    public void theTableOfContentsReturnsTheTappedEntry() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TableOfContentsActivity.class)
                .putExtra("data", entries("Titelseite", "Lokales", "Sport"));
        TableOfContentsActivity activity = Robolectric.buildActivity(TableOfContentsActivity.class, intent).setup().get();

        // Row 2 is the third entry, which must come back as the data extra.
        tapRow(activity, R.id.recycler_toc_chooser, 2);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Sport", ((OutlineData) shadowOf(activity).getResultIntent().getSerializableExtra("data")).getTitle());
    }

    @Test
    public void theVideoScreenLoadsItsSnippet() {
        String snippet = "<iframe src=\"https://player.vimeo.com/video/76979871\"></iframe>";
        // The snippet is handed over in the HTML_PAYLOAD extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VimeoVideoActivity.class)
                .putExtra("HTML_PAYLOAD", snippet);
        VimeoVideoActivity activity = Robolectric.buildActivity(VimeoVideoActivity.class, intent).setup().get();

        WebView webView = activity.findViewById(R.id.video_webview);
        // The test requires JavaScript to be enabled on the WebView.
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The shadow returns exactly the data passed to loadDataWithBaseURL, so the wrapper must
        // match character for character.
        assertEquals("<html><head></head><body style='margin:0;padding:0;'>" + snippet + "</html>",
                shadowOf(webView).getLastLoadDataWithBaseURL().data);
    }
}

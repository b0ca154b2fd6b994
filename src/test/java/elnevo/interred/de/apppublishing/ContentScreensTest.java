/*
 * Drives activities and fragments with Robolectric against the server on localhost:8765, after the
 * configuration is loaded in @Before. A screen is either launched through an Intent carrying a URL
 * extra (open) or attached to a bare AppCompatActivity (host). Content arrives asynchronously, so
 * await polls the main looper while each round lays the decor out at 1080x1920 again and searches
 * the view tree with find. A click that starts an activity is read back with
 * getNextStartedActivity, and that intent builds the next screen.
 */
package elnevo.interred.de.apppublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import elnevo.interred.de.apppublishing.fragments.GridLayoutFragment;
import elnevo.interred.de.apppublishing.fragments.PremiumFragment;
import elnevo.interred.de.apppublishing.fragments.SegmentedGridLayoutFragment;
import elnevo.interred.de.apppublishing.fragments.SettingsFragment;
import elnevo.interred.de.apppublishing.fragments.WebViewFragment;
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The content screens against the stand-in server: a teaser list opens an article, the article's
 * gallery, grids, a web page, search results, settings and the premium list.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest extends PipelineTestBase {

    /** The app loads its configuration (base url, image servers, purchases) at its start. */
    @Before
    public void loadConfiguration() throws Exception {
        loadConfig();
    }

    private Activity open(Class<? extends Activity> activityClass, String url) {
        Intent intent = new Intent(context, activityClass).putExtra("URL", url);
        // setup() runs the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    private AppCompatActivity host(Fragment fragment) {
        // commitNow adds the fragment synchronously to the activity's content frame, so its views
        // exist when host returns.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity activity = controller.get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    /** The first view under root that is a T and matches the condition, or null. */
    private static <T extends View> T find(View root, Class<T> type, Predicate<T> condition) {
        // Works depth first and checks the root before its children, in child order. The condition
        // runs only on views of the requested type.
        if (type.isInstance(root) && condition.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, condition);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static TextView text(Activity activity, String text) {
        // Matches by substring, so a headline holding further words after the awaited text still
        // matches.
        return find(activity.getWindow().getDecorView(), TextView.class, v -> v.getText().toString().contains(text));
    }

    /** Runs the main looper until the condition holds; a minute at most, as other builds may share the machine. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked before each round, so the condition is evaluated at least once.
        // Each round idles the main looper so posted work and LiveData delivery run, then sleeps
        // 20 ms to let background loads progress.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // A list with no size creates no rows, so exact measuring and layout are needed before
        // rows and their texts appear.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    private void waitForText(Activity activity, String text) throws InterruptedException {
        await(() -> {
            // Layout runs every round because rows bound from newly arrived data appear only after
            // a pass.
            layout(activity);
            return text(activity, text) != null;
        });
    }

    @Test
    public void teaserListOpensArticle() throws Exception {
        Activity list = open(ContentActivity.class, "/app/list/lokales");
        // A lambda can only capture effectively final locals, so the one-element array carries the
        // view found in the last round out of it.
        View[] teaser = new View[1];
        await(() -> {
            layout(list);
            teaser[0] = list.findViewById(R.id.big_teaser_container);
            return text(list, "Neuer Radweg am Templergraben") != null;
        });
        // The teaser is clicked only after the headline was seen in the same round that looked it
        // up.
        teaser[0].performClick();
        // Under Robolectric the click only records the intent, and getNextStartedActivity takes it
        // off that record.
        Intent articleIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), articleIntent.getComponent().getClassName());

        // The article is built from the recorded intent, so it gets exactly the extras the teaser
        // sent.
        Activity article = Robolectric.buildActivity(ContentActivity.class, articleIntent).setup().get();
        waitForText(article, "Am Montagmorgen hat die Oberbürgermeisterin");
        assertEquals("Aachen", ((TextView) article.findViewById(R.id.article_detail_overline)).getText().toString());
        assertEquals("Neuer Radweg am Templergraben eröffnet", ((TextView) article.findViewById(R.id.article_detail_headline)).getText().toString());
        assertEquals("Lena Schmitz", ((TextView) article.findViewById(R.id.article_detail_credits_text)).getText().toString());
        // The header image loads on its own, so the check waits until the view exists and holds a
        // drawable.
        await(() -> article.findViewById(R.id.parallax_scrolling_image) != null
                && ((android.widget.ImageView) article.findViewById(R.id.parallax_scrolling_image)).getDrawable() != null);
    }

    @Test
    public void galleryPagesThroughImages() throws Exception {
        Activity article = open(ContentActivity.class, "/app/article/1001");
        View[] more = new View[1];
        await(() -> {
            layout(article);
            more[0] = article.findViewById(R.id.more_photos_container);
            // Presence is not enough, because the test also waits for the container to become
            // VISIBLE.
            return more[0] != null && more[0].getVisibility() == View.VISIBLE;
        });
        more[0].performClick();
        Intent galleryIntent = shadowOf(article).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), galleryIntent.getComponent().getClassName());

        Activity gallery = Robolectric.buildActivity(GalleryActivity.class, galleryIntent).setup().get();
        TextView pagingInfo = gallery.findViewById(R.id.gallery_paging_info_text);
        await(() -> {
            layout(gallery);
            // The paging text reads position over count, so "1 / 2" is the first of two images.
            return pagingInfo.getText().toString().equals("1 / 2");
        });
        ViewPager pager = gallery.findViewById(R.id.gallery_view_pager);
        assertEquals("Die Eröffnung am Montag.", ((TextView) gallery.findViewById(R.id.image_underline_maintext_textview)).getText().toString());

        // The page change updates the paging text and caption synchronously, so there is no await.
        pager.setCurrentItem(1);
        assertEquals("2 / 2", pagingInfo.getText().toString());
        assertEquals("Blick auf den Templergraben.", ((TextView) gallery.findViewById(R.id.image_underline_maintext_textview)).getText().toString());
    }

    @Test
    public void gridAndSegmentedGridShowTheirItems() throws Exception {
        // Only the list URL and the awaited headline tie this screen to the served data.
        AppCompatActivity grid = host(GridLayoutFragment.Factory.newInstance("grid", "ressort", "region", false, "/app/list/region", null, true, false, 1));
        waitForText(grid, "Rurtalbahn fährt wieder bis Heimbach");

        AppCompatActivity segmented = host(SegmentedGridLayoutFragment.Factory.newInstance("newsticker", "ticker", "ticker",
                new ArrayList<>(Arrays.asList("/app/list/lokales", "/app/list/sport")), new ArrayList<>(Arrays.asList("Lokales", "Sport")), false));
        waitForText(segmented, "Neuer Radweg am Templergraben");
        RadioGroup segments = segmented.findViewById(R.id.segmented_grid_group);
        // RadioGroup.check takes a view id, not a position. The test relies on the button with id
        // 2 switching to the second URL, as the awaited Sport headline shows.
        segments.check(2);
        waitForText(segmented, "Alemannia gewinnt Heimspiel");
    }

    @Test
    public void webItemLoadsItsPage() {
        AppCompatActivity activity = host(WebViewFragment.newInstance("/app/page/impressum"));
        WebView webView = activity.findViewById(R.id.fragment_web_view);
        // The relative page path comes back as a full localhost URL, and it is checked without
        // waiting, so the load is issued while the fragment is created.
        assertEquals("http://localhost:8765/app/page/impressum", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void searchShowsResultsForQuery() throws Exception {
        AppCompatActivity activity = host(GridLayoutFragment.Factory.newInstance("grid_search", "suche", "suchergebnis", true,
                "http://localhost:8765/search?output=app&q=Karlsschrein", null, true, false, 1));
        // The test first waits for any result, then requires exactly one.
        await(() -> {
            layout(activity);
            RecyclerView results = activity.findViewById(R.id.grid_recycler_view);
            return results.getAdapter().getItemCount() > 0;
        });
        RecyclerView results = activity.findViewById(R.id.grid_recycler_view);
        assertEquals(1, results.getAdapter().getItemCount());
        // the hit is drawn as the lists' teasers are
        waitForText(activity, "Domschatzkammer zeigt Karlsschrein");
    }

    @Test
    public void settingsSwitchStoresItsSettingAndKeepsIt() {
        AppCompatActivity activity = host(SettingsFragment.Factory.newInstance("Einstellungen"));
        // Settings need no server data, so a single layout pass replaces await.
        layout(activity);
        SwitchCompat autoDownload = find(activity.getWindow().getDecorView(), SwitchCompat.class,
                v -> v.getText().toString().equals("Neue Ausgaben automatisch laden"));
        assertFalse(autoDownload.isChecked());

        autoDownload.performClick();
        // The setting is stored as the string "true" or "false" under auto_download.
        assertEquals("true", UserConfigurationManager.getProperty(context, "auto_download", "false"));
        // a tap on the row beside the switch turns it as well
        ((View) autoDownload.getParent()).performClick();
        assertEquals("false", UserConfigurationManager.getProperty(context, "auto_download", "false"));
        // The third toggle leaves the setting true.
        autoDownload.performClick();

        // A new host and a new fragment must read true from storage, because nothing carries over
        // from the first view.
        AppCompatActivity again = host(SettingsFragment.Factory.newInstance("Einstellungen"));
        layout(again);
        assertTrue(find(again.getWindow().getDecorView(), SwitchCompat.class,
                v -> v.getText().toString().equals("Neue Ausgaben automatisch laden")).isChecked());
    }

    @Test
    public void premiumListsProductsAndBuyEndsUnpaid() throws Exception {
        AppCompatActivity activity = host(PremiumFragment.newInstance());
        layout(activity);
        RecyclerView products = activity.findViewById(R.id.premium_recycler_view);
        // The two products match the two purchases the configuration loaded in @Before holds.
        assertEquals(2, products.getAdapter().getItemCount());
        Button buy = find(activity.getWindow().getDecorView(), Button.class, v -> v.getText().toString().equals("E-Paper Monatsabo"));
        assertNotNull(find(activity.getWindow().getDecorView(), Button.class, v -> v.getText().toString().equals("Einzelausgabe")));

        buy.performClick();
        // The buy flow ends in an AlertDialog and grants no access group.
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(UserConfigurationManager.getAllUserAccessGroups(context).isEmpty());
    }
}

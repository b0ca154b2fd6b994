/*
 * Exercises the reader screens against the content server and the ContentService bound in-process:
 * the online web reader, the article view, the offline paged reader, the page chooser, the gallery
 * reader, the simple PDF reader and the in-app browser. Setup loads the configuration, stores one
 * selected region that points at the server, and hands the service's binder to bindService. issue
 * fetches the kiosk and picks an issue by type. downloadedIssue drives the online reader's
 * download menu until the issue is complete, giving later tests an offline copy to read, damage or
 * resume. Requests to the app's own host carry a token header that expectedToken derives from the
 * app token and the host.
 */
package elnevo.interred.de.apppublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.barteksc.pdfviewer.PDFView;

import elnevo.interred.de.apppublishing.adapter.OfflinePageListAdapter;
import elnevo.interred.de.apppublishing.utils.AppUtils;
import elnevo.interred.de.apppublishing.utils.JSONParser;
import elnevo.interred.de.apppublishing.utils.NetworkUtils;
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager;
import elnevo.interred.de.apppublishing.utils.contracts.ImageContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pridano.interred.de.datalibrary.data.DataObjectRefactored;
import pridano.interred.de.datalibrary.data.RegionData;

/**
 * The readers as the kiosk and the downloads start them, against the stand-in server and the real
 * ContentService (bound in-process).
 */
@RunWith(RobolectricTestRunner.class)
public class ReadersTest extends PipelineTestBase {

    /**
     * The region, the intents and the expected token are all built from this host, so they agree
     * with the port the server listens on.
     */
    private static final String HOST = "http://localhost:8765";
    private RegionData region;

    @Before
    public void selectRegionAndBindService() throws Exception {
        // The configuration is loaded first because storeMediaIcon only updates existing media
        // rows by name, and those rows come from the configuration.
        loadConfig();
        // The region's host is the server and its paths point at its kiosk; it is stored both as
        // the selected region and as the only entry of all regions.
        region = new RegionData("aachen", "Aachener Zeitung", "", "Aachen", new ArrayList<>(), "/kiosk/aachen", new HashMap<>(),
                HOST, "/kiosk/aachen", "", "/app/", "", "", "", "", "");
        UserConfigurationManager.setPropertySerializable(context, "user_selected_region", region);
        ArrayList<RegionData> all = new ArrayList<>();
        all.add(region);
        UserConfigurationManager.setPropertySerializable(context, "all_regions", all);
        // bindService(ContentService) hands the activities the service's own binder, as in the app
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, ContentService.class), service.asBinder());
    }

    /** The first issue of the kiosk whose meta.type is the given one. */
    private DataObjectRefactored issue(String type) throws Exception {
        // Fetches the kiosk with a POST and parses it, then takes the data object of type 43,
        // whose children are searched for the first one with the given meta type.
        String kiosk = NetworkUtils.INSTANCE.loadJsonFromRemote(HOST + "/kiosk/aachen", "POST", false, new HashMap<>());
        DataObjectRefactored issues = AppUtils.INSTANCE.getDataObjectByType(JSONParser.transformJsonToDataObject(kiosk).getDataObject(), 43);
        for (DataObjectRefactored issue : issues.getChildren()) {
            if (type.equals(issue.getMeta().getType())) {
                return issue;
            }
        }
        // A kiosk without an issue of that type fails the test here instead of returning null.
        throw new AssertionError("no issue of type " + type);
    }

    /**
     * The reader gets the issue's online and offline urls as full addresses on the host and the
     * issue itself under the data extra; the offline url is also what the service keys the
     * download by.
     */
    private Intent onlineReaderIntent(DataObjectRefactored issue) {
        Intent intent = new Intent(context, WebViewPdfReader.class);
        intent.putExtra("URL", HOST + issue.getMeta().getUrl());
        intent.putExtra("offline_url", HOST + issue.getMeta().getOffline_url());
        intent.putExtra("data", issue);
        return intent;
    }

    /**
     * Wraps the remote call so it can be used inside waitFor's BooleanSupplier, which cannot throw
     * checked exceptions.
     */
    private boolean running(String offlineUrl) {
        try {
            return service.isDownloadRunning(offlineUrl);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Downloads the issue from the online reader's download menu; returns its offline url. */
    private String downloadedIssue() throws Exception {
        // The download item shows only after the reader has checked the issue's state, so the test
        // waits for it before selecting it. Right after the tap, the progress item must be
        // visible, and the method returns only once the downloaded item has replaced it.
        DataObjectRefactored issue = issue("regular");
        WebViewPdfReader reader = Robolectric.buildActivity(WebViewPdfReader.class, onlineReaderIntent(issue)).setup().get();
        waitFor(() -> visible(reader.getMenu(), R.id.webview_fragment_downloadable));

        reader.onOptionsItemSelected(reader.getMenu().findItem(R.id.webview_fragment_downloadable));
        assertTrue(visible(reader.getMenu(), R.id.webview_fragment_download_progress_menu_item));

        waitFor(() -> visible(reader.getMenu(), R.id.webview_fragment_downloaded));
        assertFalse(visible(reader.getMenu(), R.id.webview_fragment_download_progress_menu_item));
        return HOST + issue.getMeta().getOffline_url();
    }

    /**
     * A menu that does not exist yet counts as nothing visible, so waitFor can poll before the
     * options menu is created.
     */
    private static boolean visible(Menu menu, int id) {
        return menu != null && menu.findItem(id).isVisible();
    }

    /**
     * The expected X-TOKEN is the SHA-512 of the app token followed by the host, as computed by
     * AppUtils.sha512.
     */
    private String expectedToken() throws Exception {
        return AppUtils.INSTANCE.sha512(NetworkUtils.theToken + HOST);
    }

    @Test
    public void onlineReaderLoadsTheIssueWithTheAppHeadersAndShowsItDownloadable() throws Exception {
        DataObjectRefactored issue = issue("regular");
        WebViewPdfReader reader = Robolectric.buildActivity(WebViewPdfReader.class, onlineReaderIntent(issue)).setup().get();

        WebView webView = reader.findViewById(R.id.reader_web_view);
        // Robolectric's WebView shadow records the last url loaded and the extra headers passed
        // with it, so the headers can be checked without any network request.
        assertEquals(HOST + issue.getMeta().getUrl(), shadowOf(webView).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
        assertEquals(expectedToken(), headers.get("X-TOKEN"));
        assertEquals("wrapper-app", headers.get("x-client"));
        assertEquals("wrapper-app", headers.get("HTTP-X-CLIENT"));

        // A fresh issue shows only the downloadable state, neither downloaded nor unfinished.
        waitFor(() -> visible(reader.getMenu(), R.id.webview_fragment_downloadable));
        assertFalse(visible(reader.getMenu(), R.id.webview_fragment_downloaded));
        assertFalse(visible(reader.getMenu(), R.id.webview_fragment_unfinished_download));
    }

    @Test
    public void linkInTheOnlineReaderOpensTheArticleView() throws Exception {
        WebViewPdfReader reader = Robolectric.buildActivity(WebViewPdfReader.class, onlineReaderIntent(issue("regular"))).setup().get();
        WebView webView = reader.findViewById(R.id.reader_web_view);
        String article = HOST + "/app/article/1";

        // Calls the reader's WebViewClient directly; true means the reader handles the link itself
        // instead of letting the WebView load it, here by starting the article view.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, article));

        Intent next = shadowOf(reader).getNextStartedActivity();
        assertEquals(ArticleViewModeActivity.class.getName(), next.getComponent().getClassName());
        // The article view is built from the recorded intent, so it gets exactly the extras the
        // reader sent.
        Activity articleView = Robolectric.buildActivity(ArticleViewModeActivity.class, next).setup().get();
        WebView articleWebView = articleView.findViewById(R.id.article_view_web_view);
        assertEquals(article, shadowOf(articleWebView).getLastLoadedUrl());
        assertEquals(expectedToken(), shadowOf(articleWebView).getLastAdditionalHttpHeaders().get("X-TOKEN"));

        // a link to another site loads without the app's headers, a mail link goes to the mail app
        String otherSite = "https://example.org/page";
        assertTrue(shadowOf(articleWebView).getWebViewClient().shouldOverrideUrlLoading(articleWebView, otherSite));
        assertEquals(otherSite, shadowOf(articleWebView).getLastLoadedUrl());
        // Null headers show that the other site's url was loaded without any extra headers.
        assertNull(shadowOf(articleWebView).getLastAdditionalHttpHeaders());
        assertTrue(shadowOf(articleWebView).getWebViewClient().shouldOverrideUrlLoading(articleWebView, "mailto:leser@example.de"));
        Intent mail = shadowOf(articleView).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:leser@example.de", mail.getDataString());
        // The mail link left the loaded url unchanged, so it never went to the WebView.
        assertEquals(otherSite, shadowOf(articleWebView).getLastLoadedUrl());

        // the reader's link to another site opens the article view without the app's headers
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, otherSite);
        Activity otherArticle = Robolectric.buildActivity(ArticleViewModeActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        WebView otherWebView = otherArticle.findViewById(R.id.article_view_web_view);
        assertEquals(otherSite, shadowOf(otherWebView).getLastLoadedUrl());
        assertNull(shadowOf(otherWebView).getLastAdditionalHttpHeaders());

        // The close button finishes the article view.
        articleView.findViewById(R.id.close_article_image_view).performClick();
        assertTrue(articleView.isFinishing());
    }

    @Test
    public void downloadingFromTheOnlineReaderCompletesTheIssue() throws Exception {
        String offlineUrl = downloadedIssue();
        // Once the menu shows the issue as downloaded, the service reports no running download for
        // its offline url and reports the issue as complete.
        assertFalse(running(offlineUrl));
        assertTrue(service.checkIfIssueDownloadIsComplete(offlineUrl));
    }

    @Test
    public void onlineReaderResumesAPartlyDownloadedIssue() throws Exception {
        String offlineUrl = downloadedIssue();
        // Deleting one stored page file leaves the issue incomplete on disk, which the reader then
        // shows as an unfinished download.
        File page = firstImagePage();
        assertTrue(page.delete());

        WebViewPdfReader reader = Robolectric.buildActivity(WebViewPdfReader.class, onlineReaderIntent(issue("regular"))).setup().get();
        waitFor(() -> visible(reader.getMenu(), R.id.webview_fragment_unfinished_download));

        // Selecting the unfinished-download item resumes the download; after the downloaded state
        // returns, the deleted page file exists again.
        reader.onOptionsItemSelected(reader.getMenu().findItem(R.id.webview_fragment_unfinished_download));
        waitFor(() -> visible(reader.getMenu(), R.id.webview_fragment_downloaded));
        assertTrue(page.exists());
        assertTrue(service.checkIfIssueDownloadIsComplete(offlineUrl));
    }

    private File firstImagePage() {
        // Reads the local path of the first image row the download stored, with no sort order
        // given to the query.
        Cursor images = context.getContentResolver().query(ImageContract.ImageEntry.CONTENT_URI,
                new String[]{ImageContract.ImageEntry.IMAGE_LOCAL_PATH}, null, null, null);
        assertTrue(images.moveToFirst());
        File page = new File(images.getString(0));
        images.close();
        return page;
    }

    private Intent offlineReaderIntent(String offlineUrl) {
        Intent intent = new Intent(context, OfflineReaderActivity.class);
        intent.putExtra("offline_url", offlineUrl);
        // The offline reader gets the offline url under both keys.
        intent.putExtra("URL", offlineUrl);
        return intent;
    }

    @Test
    public void offlineReaderShowsThePagesAndThePageChooserJumpsToAPage() throws Exception {
        String offlineUrl = downloadedIssue();
        storeMediaIcon("icon_pages", 24);
        OfflineReaderActivity reader = Robolectric.buildActivity(OfflineReaderActivity.class, offlineReaderIntent(offlineUrl)).setup().get();
        TextView current = reader.findViewById(R.id.page_indicator_one);
        TextView total = reader.findViewById(R.id.page_indicator_two);
        RecyclerView pages = reader.findViewById(R.id.paged_recycler_discrete);

        // The indicator pads page numbers to two digits, so a four-page issue shows 04 as the
        // total and 01 as the current page once loaded, by which time the progress bar is gone.
        waitFor(() -> "04".equals(total.getText().toString()));
        assertEquals("01", current.getText().toString());
        assertEquals(View.GONE, reader.findViewById(R.id.progressbar).getVisibility());
        assertEquals(4, pages.getAdapter().getItemCount());
        // page 1 is an image page, page 3 a PDF page
        assertEquals(OfflinePageListAdapter.ITEM_TYPE_IMAGE, pages.getAdapter().getItemViewType(0));
        assertEquals(OfflinePageListAdapter.ITEM_TYPE_PDF, pages.getAdapter().getItemViewType(2));
        waitFor(() -> pages.getChildCount() > 0);
        // The first page is an image page, so its subsampling view must receive an image.
        SubsamplingScaleImageView image = pages.getChildAt(0).findViewById(R.id.offline_reader_image_fragment_subsampling);
        waitFor(image::hasImage);

        Menu menu = shadowOf(reader).getOptionsMenu();
        // "Seiten" shows once its icon is read from its stored file
        waitFor(() -> menu.findItem(R.id.offline_gallery_reader_activity_pages_menu_item).isVisible());
        reader.onOptionsItemSelected(menu.findItem(R.id.offline_gallery_reader_activity_pages_menu_item));
        // The page chooser is started for a result and is given the host as its base url.
        Intent chooserIntent = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(OfflineGalleryPageChooserActivity.class.getName(), chooserIntent.getComponent().getClassName());
        assertEquals(HOST, chooserIntent.getStringExtra("base_url"));

        OfflineGalleryPageChooserActivity chooser = Robolectric.buildActivity(OfflineGalleryPageChooserActivity.class, chooserIntent).setup().get();
        RecyclerView choices = chooser.findViewById(R.id.page_chooser_recycler);
        // All four choices are bound once the chooser's list has four child views.
        waitFor(() -> choices.getChildCount() == 4);
        // the PDF page shows the thumbnail rendered when it was downloaded
        ImageView pdfCover = choices.getChildAt(2).findViewById(R.id.cover_image_view);
        waitFor(() -> pdfCover.getDrawable() != null);
        choices.getChildAt(2).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        // Tapping the third choice returns adapter position 2 with RESULT_OK and finishes the
        // chooser.
        assertEquals(2, result.getIntExtra("recycler_position", -1));

        // No activity stack runs, so the chooser's result is handed back to the reader by hand;
        // after idling, the indicator reads 03 for position 2.
        shadowOf(reader).receiveResult(chooserIntent, Activity.RESULT_OK, result);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("03", current.getText().toString());
        // page 3 renders its downloaded PDF
        waitFor(() -> pages.findViewHolderForAdapterPosition(2) != null);
        PDFView pdfPage = pages.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.pdf_view);
        // The PDF page counts as rendered once its PDFView has loaded its single page.
        waitFor(() -> pdfPage.getPageCount() == 1);
    }

    @Test
    public void pageIndicatorShowsOneDigitNumbersWithALeadingZero() throws Exception {
        // An offline url with nothing downloaded is enough here, since only the indicator's
        // formatting is checked.
        OfflineReaderActivity reader = Robolectric.buildActivity(OfflineReaderActivity.class, offlineReaderIntent(HOST + "/kiosk/aachen/none/pages")).setup().get();
        // Numbers below 10 get a leading zero, so page 3 of 12 shows 03 and 12, while 0 is shown
        // as 0 with no padding.
        reader.updateIndicatorText(3, 12);
        assertEquals("03", ((TextView) reader.findViewById(R.id.page_indicator_one)).getText().toString());
        assertEquals("12", ((TextView) reader.findViewById(R.id.page_indicator_two)).getText().toString());
        reader.updateIndicatorText(0, 0);
        assertEquals("0", ((TextView) reader.findViewById(R.id.page_indicator_one)).getText().toString());
    }

    @Test
    public void offlineReaderOffersToResumeAnIncompleteDownload() throws Exception {
        String offlineUrl = downloadedIssue();
        File page = firstImagePage();
        assertTrue(page.delete());

        Robolectric.buildActivity(OfflineReaderActivity.class, offlineReaderIntent(offlineUrl)).setup();
        // The reader offers the resume as an AppCompat alert dialog once it finds the page
        // missing; its positive button starts the download again.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(page::exists);
        // The test waits for both the page file and the service's running flag, so completeness is
        // checked only after the download has ended.
        waitFor(() -> !running(offlineUrl));
        assertTrue(page.exists());
        assertTrue(service.checkIfIssueDownloadIsComplete(offlineUrl));
    }

    @Test
    public void galleryReaderPagesThroughADownloadedIssue() throws Exception {
        String offlineUrl = downloadedIssue();
        Intent intent = new Intent(context, OfflineGalleryReaderActivity.class);
        intent.putExtra("URL", offlineUrl);
        // The gallery reader gets the offline url and the key of the selected region.
        intent.putExtra("region_key", "aachen");
        OfflineGalleryReaderActivity gallery = Robolectric.buildActivity(OfflineGalleryReaderActivity.class, intent).setup().get();
        ViewPager pager = gallery.findViewById(R.id.offline_pdf_reader_pager);

        waitFor(() -> pager.getAdapter().getCount() == 4);
        pager.setCurrentItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        // FragmentPagerAdapter tags each page fragment as android:switcher:<pager id>:<position>,
        // which is how the fragment at position 1 is found.
        androidx.fragment.app.Fragment second = gallery.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.offline_pdf_reader_pager + ":1");
        SubsamplingScaleImageView image = second.getView().findViewById(R.id.offline_reader_image_fragment_subsampling);
        waitFor(image::hasImage);
    }

    private File download(String url, File target) throws Exception {
        // Copies the response body into the target file, replacing any earlier copy, and returns
        // the same file.
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    @Test
    public void simplePdfReaderShowsASupplementAndReportsABrokenFile() throws Exception {
        // The reader takes a local path, so the supplement is first downloaded into the cache; its
        // PDF has two pages.
        File supplement = download(HOST + issue("supplement").getMeta().getUrl(), new File(context.getCacheDir(), "supplement.pdf"));
        Intent intent = new Intent(context, SimplePdfReader.class).putExtra("localpath", supplement.getAbsolutePath());
        SimplePdfReader reader = Robolectric.buildActivity(SimplePdfReader.class, intent).setup().get();
        PDFView pdfView = reader.findViewById(R.id.pdf_view);
        waitFor(() -> pdfView.getPageCount() == 2);
        assertNotNull(reader.getSupportActionBar());

        // A file holding text instead of PDF data; the reader is expected to delete it and show
        // the PDF error toast.
        File broken = new File(context.getCacheDir(), "broken.pdf");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("keine PDF-Datei".getBytes("UTF-8"));
        }
        Robolectric.buildActivity(SimplePdfReader.class,
                new Intent(context, SimplePdfReader.class).putExtra("localpath", broken.getAbsolutePath())).setup();
        waitFor(() -> !broken.exists());
        assertEquals(context.getString(R.string.reader_pdf_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inAppBrowserLoadsItsUrlAndSharesIt() throws Exception {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add("AZ_EPAPER_AC");
        // The entry remaining_subscription_days=365 sits next to the region permission, yet
        // x-permissions is expected to carry only AZ_EPAPER_AC, so the days entry is left out of
        // the header.
        permissions.add("remaining_subscription_days=365");
        UserConfigurationManager.setPropertySerializable(context, "user_selected_permissions", permissions);
        String page = HOST + "/app/page/impressum";
        Intent intent = new Intent(context, InAppBrowser.class).putExtra("URL", page).putExtra("overline", "Service").putExtra("headline", "Impressum");
        InAppBrowser browser = Robolectric.buildActivity(InAppBrowser.class, intent).setup().get();

        WebView webView = browser.findViewById(R.id.content_web_view);
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        assertEquals(expectedToken(), shadowOf(webView).getLastAdditionalHttpHeaders().get("X-TOKEN"));
        assertEquals("AZ_EPAPER_AC", shadowOf(webView).getLastAdditionalHttpHeaders().get("x-permissions"));
        assertEquals("Impressum", ((TextView) browser.findViewById(R.id.webview_headline)).getText().toString());

        // Sharing wraps an ACTION_SEND intent, with the page url as its text, inside a chooser
        // intent.
        browser.findViewById(R.id.share_web_view).performClick();
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(page, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}

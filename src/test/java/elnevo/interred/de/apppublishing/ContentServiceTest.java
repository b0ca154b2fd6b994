/*
 * Calls the download service directly and checks what it leaves behind. That includes broadcasts,
 * content provider rows, DatabaseStandard tables, UserConfigurationManager properties and the
 * progress and purchase LiveData. The tests cover a configuration load followed by a repeat load,
 * server and connection errors, the issue download queue with resume and cancel, login and
 * permission fetching, and garbage collection by age. Tests that touch issues or login first run
 * loadConfig, and the issue tests also store a region.
 */
package elnevo.interred.de.apppublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import elnevo.interred.de.apppublishing.utils.UserConfigurationManager;
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract;
import elnevo.interred.de.apppublishing.utils.contracts.ContentContract;
import elnevo.interred.de.apppublishing.utils.contracts.ImageContract;
import elnevo.interred.de.apppublishing.utils.liveData.AccessorLiveDataBuyProduct;
import elnevo.interred.de.apppublishing.utils.liveData.AccessorLiveDataIssueDownloadProgress;
import elnevo.interred.de.apppublishing.utils.liveData.LiveDataBuyProduct;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pridano.interred.de.datalibrary.data.AdObject;
import pridano.interred.de.datalibrary.data.RegionData;
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard;

@RunWith(RobolectricTestRunner.class)
public class ContentServiceTest extends PipelineTestBase {

    /**
     * Counts all rows of the URI, with no projection or filter.
     */
    private int count(Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private String url(String key) {
        // The column names KEY and VALUE are used here as literal strings. The method returns null
        // when the key has no row.
        Cursor cursor = context.getContentResolver().query(ConfigContract.UrlEntry.CONTENT_URI, new String[]{"VALUE"}, "KEY = ?", new String[]{key}, null);
        String value = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("VALUE")) : null;
        cursor.close();
        return value;
    }

    @Test
    public void configLoadStoresEverySectionThenReportsNoUpdate() throws Exception {
        service.getConfigFromRemote();
        // The first load must report success.
        assertEquals("CONFIG_SUCCESS", nextBroadcast().getString("CONFIG_DOWNLOAD_STATUS"));

        // base is stored with a trailing slash, while authenticate stays a relative path.
        String base = "http://localhost:8765/";
        assertEquals(base, url("base"));
        assertEquals("auth/login", url("authenticate"));
        // Each count is the number of entries the served configuration holds in that section, so a
        // change to that configuration changes these numbers.
        assertEquals(2, count(ConfigContract.AccessGroupsEntry.CONTENT_URI));
        assertEquals(2, count(ConfigContract.PurchaseEntry.CONTENT_URI));
        assertEquals(3, count(ConfigContract.PurchaseAccessGroupMappingEntry.CONTENT_URI));
        assertEquals(2, count(ConfigContract.RegionIdEntry.CONTENT_URI));
        assertEquals(2, count(ConfigContract.SupportedServersEntry.CONTENT_URI));
        assertEquals(1, count(ConfigContract.AdditionalDataSourcesEntry.CONTENT_URI));
        assertEquals(15, count(ConfigContract.MediaEntry.CONTENT_URI));
        assertEquals(1, count(ConfigContract.KillScreenEntry.CONTENT_URI));
        assertEquals(3, count(ConfigContract.NewsTickerTargetUrlsEntry.CONTENT_URI));
        assertEquals(1, count(ConfigContract.SearchEntry.CONTENT_URI));
        assertEquals(3, count(ConfigContract.RessortEntry.CONTENT_URI));
        assertEquals(1, count(ConfigContract.DataProtectionEntry.CONTENT_URI));
        assertEquals(1, count(ConfigContract.CONFIG_URI));
        // Sections that are not tables go to UserConfigurationManager, with parameter as a string
        // and config_ad as a serialized AdObject.
        assertEquals("pdf", UserConfigurationManager.getProperty(context, "parameter", ""));
        assertTrue(UserConfigurationManager.getPropertySerializable(context, "config_ad") instanceof AdObject);
        DatabaseStandard database = DatabaseStandard.Companion.getInstance(context);
        // The htaccess entry is looked up by base URL without the trailing slash that the stored
        // base has.
        assertNotNull(database.daoHtAccessTable().getHtAccessByBaseUrl("http://localhost:8765"));
        assertTrue(database.daoFeatureTable().getFeatureWithLabel("push_screen").getEnabled());
        assertEquals("Eilmeldungen", database.daDaoPushScreenTable().getOneEntityPushScreen().getHeadline());

        // This works only after the first load. Loading unchanged content again must broadcast
        // CONFIG_NO_UPDATE.
        service.getConfigFromRemote();
        assertEquals("CONFIG_NO_UPDATE", nextBroadcast().getString("CONFIG_DOWNLOAD_STATUS"));
    }

    @Test
    public void configServerErrorIsBroadcastWithItsCode() throws Exception {
        // Stopping the shared server frees port 8765 so the replacement below can bind it.
        server.stop();
        server = null;
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        failing.createContext("/", exchange -> {
            // Every path answers 503, and a length of -1 sends no body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        try {
            service.getConfigFromRemote();
            Bundle result = nextBroadcast();
            assertEquals("CONFIG_ERROR", result.getString("CONFIG_DOWNLOAD_STATUS"));
            assertEquals(503, result.getInt("CONFIG_ERROR"));
        } finally {
            // The replacement is stopped even when an assertion fails, so the port is free again
            // afterwards.
            failing.stop(0);
        }
    }

    @Test
    public void configWithServerUnreachableIsBroadcastAsError() throws Exception {
        server.stop();
        server = null;

        // Nothing listens on the port now, so the request fails to connect and only the error
        // status is checked.
        service.getConfigFromRemote();

        assertEquals("CONFIG_ERROR", nextBroadcast().getString("CONFIG_DOWNLOAD_STATUS"));
    }

    /** The page list URL of the first regular issue in the region's kiosk, resolved as the kiosk screens do. */
    private String firstIssuePagesUrl() throws Exception {
        HashMap<String, String> payload = new HashMap<>();
        // The kiosk is requested with POST and an empty payload.
        String kiosk = elnevo.interred.de.apppublishing.utils.NetworkUtils.INSTANCE.loadJsonFromRemote("http://localhost:8765/kiosk/aachen", "POST", false, payload);
        Matcher matcher = Pattern.compile("\"offline_url\":\"([^\"]+)\"").matcher(kiosk);
        assertTrue(matcher.find());
        return "http://localhost:8765" + matcher.group(1);
    }

    private void selectRegion() {
        RegionData region = new RegionData("aachen", "Aachen", "", "", new ArrayList<>(), "/kiosk/aachen", new HashMap<>(),
                "http://localhost:8765", "/kiosk/aachen", "", "/app/", "", "", "", "", "");
        // The region is stored as a serializable property under user_selected_region, and both
        // issue tests store it before fetching.
        UserConfigurationManager.setPropertySerializable(context, "user_selected_region", region);
    }

    @Test
    public void issueDownloadQueueLoadsEveryPageAndAnswersFromDisk() throws Exception {
        loadConfig();
        selectRegion();
        String offlineUrl = firstIssuePagesUrl();
        HashMap<String, String> request = new HashMap<>();
        request.put("offline_url", offlineUrl);
        // The request map carries the page list URL plus a data value. The cancel test sends only
        // offline_url.
        request.put("data", "1080x1920");

        service.fetchIssueFromRemote(request);
        // The test waits first for the download to start. Without that wait, the not-running check
        // below could pass before the queue even began.
        waitFor(() -> {
            try {
                return service.isDownloadRunning(offlineUrl);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        waitFor(() -> {
            try {
                return !service.isDownloadRunning(offlineUrl);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // The progress LiveData holds a pair whose second part maps toBeDownloaded and
        // alreadyDownloaded. When the queue has finished, the two counts are equal.
        HashMap<String, Integer> progress = AccessorLiveDataIssueDownloadProgress.INSTANCE.getData().getValue().getSecond();
        assertTrue(progress.get("toBeDownloaded") > 0);
        assertEquals(progress.get("toBeDownloaded"), progress.get("alreadyDownloaded"));
        assertTrue(service.checkIfIssueDownloadIsComplete(offlineUrl));

        // a page removed from disk makes the issue incomplete until the download is resumed
        Cursor images = context.getContentResolver().query(ImageContract.ImageEntry.CONTENT_URI, new String[]{ImageContract.ImageEntry.IMAGE_LOCAL_PATH}, null, null, null);
        assertTrue(images.moveToFirst());
        File page = new File(images.getString(0));
        images.close();
        assertTrue(page.delete());
        assertFalse(service.checkIfIssueDownloadIsComplete(offlineUrl));

        service.resumeDownload(offlineUrl);
        HashMap<String, Integer> resumed = AccessorLiveDataIssueDownloadProgress.INSTANCE.getData().getValue().getSecond();
        // Right after resumeDownload, progress already counts every page but the deleted one. For
        // example, with 12 pages it shows 11 already downloaded.
        assertEquals(resumed.get("toBeDownloaded") - 1, (int) resumed.get("alreadyDownloaded"));
        // The test waits for the file to return and then for the queue to stop, before checking
        // completeness again.
        waitFor(page::exists);
        waitFor(() -> {
            try {
                return !service.isDownloadRunning(offlineUrl);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(service.checkIfIssueDownloadIsComplete(offlineUrl));
    }

    @Test
    public void cancelledIssueDownloadLeavesTheQueue() throws Exception {
        loadConfig();
        selectRegion();
        String offlineUrl = firstIssuePagesUrl();
        HashMap<String, String> request = new HashMap<>();
        request.put("offline_url", offlineUrl);

        service.fetchIssueFromRemote(request);
        waitFor(() -> {
            try {
                return service.isDownloadRunning(offlineUrl);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Cancelling right after the start was seen must stop the queue at once and clear the
        // progress map to null.
        service.cancelDownload(offlineUrl);

        assertFalse(service.isDownloadRunning(offlineUrl));
        assertNull(AccessorLiveDataIssueDownloadProgress.INSTANCE.getData().getValue().getSecond());
    }

    @Test
    public void loginStoresTheLoginAndPermissionsAreFetched() throws Exception {
        loadConfig();

        // A wrong password broadcasts login_error and leaves no valid login.
        service.performLogin("leser@example.de", "falsch");
        assertEquals("login_error", nextBroadcast().getString("login_status"));
        assertFalse(service.hasValidLogin());

        service.performLogin("leser@example.de", "lesen123");
        assertEquals("login_ok", nextBroadcast().getString("login_status"));
        assertTrue(service.hasValidLogin());
        // A successful login stores the user's access groups, which are read back as permissions.
        assertTrue(UserConfigurationManager.getUserPermissions(context).contains("AZ_EPAPER_AC"));

        UserConfigurationManager.setProperty(context, "plenigo_id", "P-1002");
        service.fetchPermissions();
        // the result is static and may hold an earlier test's; the stored list is this test's own
        waitFor(() -> UserConfigurationManager.getPropertySerializable(context, "user_selected_permissions") != null);
        // The purchase LiveData must hold the PERMISSIONS_FETCHED state once the list is stored.
        assertEquals(LiveDataBuyProduct.Companion.getPERMISSIONS_FETCHED(), (int) AccessorLiveDataBuyProduct.INSTANCE.getData().getValue());
        ArrayList<?> permissions = (ArrayList<?>) UserConfigurationManager.getPropertySerializable(context, "user_selected_permissions");
        assertTrue(permissions.contains("AZ_EPAPER_DN"));
    }

    @Test
    public void collectGarbageDeletesOnlyOldContentAndImages() throws Exception {
        ContentValues content = new ContentValues();
        content.put(ContentContract.ContentData.REQUEST_URL, "http://localhost:8765/alt");
        content.put(ContentContract.ContentData.JSON_CONTENT, "{}");
        context.getContentResolver().insert(ContentContract.ContentData.CONTENT_URI, content);
        // The same ContentValues is reused, and only the URL changes for the second row.
        content.put(ContentContract.ContentData.REQUEST_URL, "http://localhost:8765/neu");
        context.getContentResolver().insert(ContentContract.ContentData.CONTENT_URI, content);
        ContentValues image = new ContentValues();
        image.put(ImageContract.ImageEntry.IMAGE_URL, "http://localhost:8765/img/alt.png");
        // An empty local path means the image row needs no file.
        image.put(ImageContract.ImageEntry.IMAGE_LOCAL_PATH, "");
        context.getContentResolver().insert(ImageContract.ImageEntry.CONTENT_URI, image);

        // eight days pass for the first document and the image
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("data.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Eight days in milliseconds is 8 × 24 × 3600 × 1000 = 691,200,000, subtracted from the
        // current time.
        Object[] eightDaysAgo = {System.currentTimeMillis() - 8L * 24 * 3600 * 1000};
        db.execSQL("UPDATE content_table SET timestamp = ? WHERE request_url LIKE '%/alt'", eightDaysAgo);
        db.execSQL("UPDATE image_cache SET timestamp = ?", eightDaysAgo);
        db.close();

        service.collectGarbage();

        // Only the freshly inserted content row survives. The image, backdated together with the
        // old content row, is removed.
        assertEquals(1, count(ContentContract.ContentData.CONTENT_URI));
        assertEquals(0, count(ImageContract.ImageEntry.CONTENT_URI));
    }
}

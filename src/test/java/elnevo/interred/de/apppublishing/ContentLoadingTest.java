/*
 * Checks ViewModelLoadJson and ImageLoader against the HTTP server on localhost:8765. For JSON, an
 * observer appends every Bundle the view model emits to results. Each test starts loads and reads
 * the download_type, load_id and json keys by emission index. storedJson reads the content
 * provider row kept under the request URL, which ties a remote load to the local load that follows
 * it. For images, a Recorder handler keeps a copy of every message, and the tests check its what
 * code, its data and the ImageLoader cache.
 */
package elnevo.interred.de.apppublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import elnevo.interred.de.apppublishing.utils.ImageLoader;
import elnevo.interred.de.apppublishing.utils.contracts.ContentContract;
import elnevo.interred.de.apppublishing.utils.viewModel.ViewModelLoadJson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pridano.interred.de.datalibrary.data.ResponseObject;

/**
 * The JSON and image loading the screens use (ViewModelLoadJson, ImageLoader) against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentLoadingTest extends PipelineTestBase {

    /**
     * The string is both the address fetched and the exact REQUEST_URL key that storedJson
     * matches. A URL differing in any character finds no stored row.
     */
    private static final String LIST_URL = "http://localhost:8765/app/list/alle?output=app";

    /**
     * Holds emissions in arrival order, and the tests index it across all loads of one test. JUnit
     * builds a new test instance per test method, so each test starts with an empty list.
     */
    private final List<Bundle> results = new ArrayList<>();

    /**
     * observeForever attaches no lifecycle, so the observer stays for the whole test. Each call
     * makes a new view model with its own observer.
     */
    private ViewModelLoadJson observedViewModel() {
        ViewModelLoadJson viewModel = new ViewModelLoadJson((Application) context);
        viewModel.getData().observeForever(results::add);
        return viewModel;
    }

    /**
     * Matches REQUEST_URL exactly through a bound parameter. Returns the first row's JSON_CONTENT,
     * or null when no row exists. The cursor is closed before returning.
     */
    private String storedJson(String url) {
        Cursor cursor = context.getContentResolver().query(ContentContract.ContentData.CONTENT_URI,
                new String[]{ContentContract.ContentData.JSON_CONTENT}, ContentContract.ContentData.REQUEST_URL + " = ?", new String[]{url}, null);
        String json = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return json;
    }

    @Test
    public void jsonIsLoadedFromRemoteStoredAndLoadedLocally() throws Exception {
        ViewModelLoadJson viewModel = observedViewModel();

        // RETURN_TYPE_RESPONSE_OBJECT makes json a Serializable ResponseObject, read with
        // getSerializable. RETURN_TYPE_STRING at 67 makes it a plain String, read with getString.
        viewModel.loadJsonFromRemote(LIST_URL, ViewModelLoadJson.RETURN_TYPE_RESPONSE_OBJECT, true, 7);
        waitFor(() -> results.size() == 1);
        // The load_id in each bundle echoes the id passed to the call, which is 7 here and 8 at
        // 67. download_type is expected to be 1 after the remote load and 0 after the local one.
        assertEquals(1, results.get(0).getInt("download_type"));
        assertEquals(7, results.get(0).getInt("load_id"));
        assertTrue(((ResponseObject) results.get(0).getSerializable("json")).getDataObject().getChildren().size() > 0);
        // The remote load has also written the document to the content table, and that row is what
        // the local load at 67 reads.
        assertNotNull(storedJson(LIST_URL));

        viewModel.loadJsonLocally(LIST_URL, ViewModelLoadJson.RETURN_TYPE_STRING, 8);
        waitFor(() -> results.size() == 2);
        assertEquals(0, results.get(1).getInt("download_type"));
        assertEquals(storedJson(LIST_URL), results.get(1).getString("json"));

        // both: the local copy, and from remote nothing new (same checksum)
        viewModel.loadJsonFromRemoteAndLocally(LIST_URL, ViewModelLoadJson.RETURN_TYPE_STRING, true, 9);
        // One combined call emits two bundles, which takes the count from 2 to 4.
        waitFor(() -> results.size() == 4);
        // Using != on the two booleans is an exclusive or. It does not fix which of the two
        // bundles holds the document.
        assertTrue(results.get(2).containsKey("json") != results.get(3).containsKey("json"));
    }

    @Test
    public void missingDocumentIsReportedAsConfigErrorWithoutJson() throws Exception {
        ViewModelLoadJson viewModel = observedViewModel();

        viewModel.loadJsonFromRemote("http://localhost:8765/app/list/gibtesnicht?output=app", ViewModelLoadJson.RETURN_TYPE_RESPONSE_OBJECT, true, 1);
        // The failure goes out as a broadcast carrying status and HTTP code, besides the LiveData
        // emission.
        Bundle error = nextBroadcast();

        assertEquals("CONFIG_ERROR", error.getString("CONFIG_DOWNLOAD_STATUS"));
        assertEquals(404, error.getInt("CONFIG_ERROR"));
        // Two emissions are awaited for the one request. Only the second is checked, and it must
        // lack the json key entirely.
        waitFor(() -> results.size() == 2);
        assertFalse(results.get(1).containsKey("json"));
    }

    @Test
    public void unparsableJsonGivesNoResponseObject() throws Exception {
        ViewModelLoadJson viewModel = observedViewModel();

        // a page of the server that is HTML, not JSON
        viewModel.loadJsonFromRemote("http://localhost:8765/app/page/update", ViewModelLoadJson.RETURN_TYPE_RESPONSE_OBJECT, false, 2);
        waitFor(() -> !results.isEmpty());

        // getSerializable returns null whether the key is missing or mapped to null. The assertion
        // therefore accepts either outcome.
        assertNull(results.get(0).getSerializable("json"));
    }

    /**
     * Records each message delivered on the main looper, so results arrive only when that looper
     * runs.
     */
    private static final class Recorder extends Handler {
        final List<Message> messages = new ArrayList<>();

        Recorder() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Message.obtain copies the message, because the looper recycles the original once
            // handleMessage returns.
            messages.add(Message.obtain(msg));
        }
    }

    @Test
    public void imageIsLoadedToFileAndCacheAndLoadedBackLocally() throws Exception {
        String imageUrl = "http://localhost:8765/media/icon_check.png";
        Recorder handler = new Recorder();

        // The arguments are URL, HTTP method, target directory, view id 5 and the handler that
        // gets the result message.
        ImageLoader.loadBitmapFromRemote(imageUrl, "GET", context.getFilesDir().getAbsolutePath(), 5, handler);
        waitFor(() -> handler.messages.size() == 1);
        // A remote success arrives as what 200, and its data holds localpath, the file just
        // written.
        assertEquals(200, handler.messages.get(0).what);
        String localPath = handler.messages.get(0).getData().getString("localpath");
        assertTrue(new File(localPath).length() > 0);
        assertNotNull(ImageLoader.getCachedBitmap(imageUrl));

        ImageLoader.terminate();
        // The local load takes the file path plus the URL. It answers with what 400 and echoes
        // view_id, while the cached bitmap is looked up by that URL.
        ImageLoader.loadBitmapFromLocalPath(localPath, imageUrl, 5, handler);
        waitFor(() -> handler.messages.size() == 2);
        assertEquals(400, handler.messages.get(1).what);
        assertEquals(5, handler.messages.get(1).getData().getInt("view_id"));
        assertNotNull(ImageLoader.getCachedBitmap(imageUrl));
    }

    @Test
    public void missingImageIsReportedAndLeavesNoFile() throws Exception {
        Recorder handler = new Recorder();

        // This is the serial variant, called with view id -1. Failure arrives as what 300.
        ImageLoader.loadBitmapFromRemoteSerially("http://localhost:8765/media/gibtesnicht.png", "GET", context.getFilesDir().getAbsolutePath(), -1, handler);
        waitFor(() -> handler.messages.size() == 1);

        assertEquals(300, handler.messages.get(0).what);
        // localpath is still reported on failure, but no file may exist there.
        assertFalse(new File(handler.messages.get(0).getData().getString("localpath")).exists());
    }
}

package elnevo.interred.de.apppublishing;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import contentserver.ContentServer;
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host's part for the start-up screens: the stand-in content server on the app's port,
 * ContentService bound in-process, and each started activity brought up in turn.
 */
public abstract class StartupTestBase {

    protected Application app;
    protected ContentServer server;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DatabaseStandard.Companion.destroyInstance();
        // the app's provider starts with its process and sets up the image cache
        app.getContentResolver().acquireContentProviderClient("de.zva_digital.aznews").close();
        ContentService contentService = Robolectric.buildService(ContentService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ContentService.class),
                contentService.onBind(new Intent(app, ContentService.class)));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("contentserver.data");
    }

    protected void startServer() throws Exception {
        server = ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    /** The server with its data, but this app version blacklisted (deactivating the app or not). */
    protected void startServerBlacklisting(boolean deactivateApp) throws Exception {
        Path data = Files.createTempDirectory("content-data");
        for (File file : new File("stubs/content-server/data").listFiles()) {
            Files.copy(file.toPath(), data.resolve(file.getName()));
        }
        Path configFile = data.resolve("config.json");
        JSONObject config = new JSONObject(new String(Files.readAllBytes(configFile), StandardCharsets.UTF_8));
        JSONObject entry = config.getJSONObject("config").getJSONArray("version_blacklist").getJSONObject(0);
        entry.put("version", new JSONArray().put("" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode));
        entry.put("deactivate_app", deactivateApp);
        Files.write(configFile, config.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("contentserver.data", data.toString());
        startServer();
    }

    /** Runs the main looper (background tasks post their results there) until the activity starts another. */
    protected static Intent nextStarted(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("no activity started by " + activity.getClass().getSimpleName(), next);
        return next;
    }

    /** Brings up the activity that the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected static <T extends Activity> T follow(Activity from) throws Exception {
        return open(nextStarted(from));
    }

    protected Intent launcher() {
        return new Intent(app, SplashActivity.class);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

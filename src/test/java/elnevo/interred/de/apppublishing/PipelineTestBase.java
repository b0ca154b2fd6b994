package elnevo.interred.de.apppublishing;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import contentserver.ContentServer;
import elnevo.interred.de.apppublishing.utils.NetworkUtils;
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract;
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in content server on the app's port and binds ContentService in-process, as
 * the screens do; collects the service's local broadcasts.
 */
public abstract class PipelineTestBase {

    protected Context context;
    protected ContentServer server;
    protected ContentServiceInterface service;
    protected final List<Bundle> broadcasts = new ArrayList<>();

    @Before
    public void startServerAndService() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // each test is a fresh start of the app: no database of an earlier test stays open
        DatabaseStandard.Companion.destroyInstance();
        // the app's provider starts with its process and sets up the image cache
        context.getContentResolver().acquireContentProviderClient("de.zva_digital.aznews").close();
        // the view-model factory keeps the first Application statically; a real app has only one
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        server = ContentServer.start(ContentServer.DEFAULT_PORT);
        // what BaseActivity sets up when the app starts
        NetworkUtils.INSTANCE.setHtAccessUsername(context.getString(R.string.htaccess_username));
        NetworkUtils.INSTANCE.setHtAccessPassword(context.getString(R.string.htaccess_password));
        NetworkUtils.theToken = context.getString(R.string.error_message_string) + context.getString(R.string.error_message_string_the_second);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getExtras());
            }
        };
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(receiver, new IntentFilter("CONFIG_DOWNLOAD_INTENT"));
        manager.registerReceiver(receiver, new IntentFilter("LOGIN_INTENT"));

        ContentService contentService = Robolectric.buildService(ContentService.class).create().get();
        service = ContentServiceInterface.Stub.asInterface(contentService.onBind(new Intent(context, ContentService.class)));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The extras of the next broadcast. */
    protected Bundle nextBroadcast() throws InterruptedException {
        int before = broadcasts.size();
        waitFor(() -> broadcasts.size() > before);
        return broadcasts.get(before);
    }

    /** A media icon's image file of that width, its path stored in its row as the launcher stores it. */
    protected void storeMediaIcon(String name, int width) throws Exception {
        File icon = new File(context.getFilesDir(), name + ".png");
        javax.imageio.ImageIO.write(new BufferedImage(width, 20, BufferedImage.TYPE_INT_RGB), "png", icon);
        ContentValues values = new ContentValues();
        values.put("path", icon.getPath());
        context.getContentResolver().update(ConfigContract.MediaEntry.CONTENT_URI, values, "name = ?", new String[]{name});
    }

    protected void loadConfig() throws Exception {
        service.getConfigFromRemote();
        nextBroadcast();
    }
}

/*
 * Robolectric tests that drive the app's view models for register and login, SVG rendering and PDF
 * download against a ContentServer started before each test and stopped after it. Each test
 * attaches an observer forever to the view model's LiveData and collects every emission into a
 * list. waitFor then polls until the expected count arrives. The tests check the emitted values
 * and also the user properties or database rows left behind.
 */
package elnevo.interred.de.apppublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Looper;

import contentserver.ContentServer;
import elnevo.interred.de.apppublishing.utils.NetworkUtils;
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager;
import elnevo.interred.de.apppublishing.utils.viewModel.ViewModelPdfLoader;
import elnevo.interred.de.apppublishing.utils.viewModel.ViewModelRegisterLogin;
import elnevo.interred.de.apppublishing.utils.viewModel.ViewModelRenderSvgToBitmap;

import java.io.File;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pridano.interred.de.datalibrary.data.LoginResponse;
import pridano.interred.de.datalibrary.data.RegisterResponse;
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard;

/**
 * Register and login, SVG rendering and the PDF download, each through the app's view model
 * against the stand-in content server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountAndFilesTest {

    /**
     * Every endpoint in these tests is built from this base, so it has to point at the server that
     * startServer launches.
     */
    private static final String SERVER = "http://localhost:8765";
    private Application app;
    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Resets the DatabaseStandard singleton before each test; the PDF test later reads
        // pdf_data through getInstance.
        DatabaseStandard.Companion.destroyInstance();
        server = ContentServer.start(ContentServer.DEFAULT_PORT);
        // what BaseActivity sets up when the app starts
        NetworkUtils.theToken = app.getString(R.string.error_message_string) + app.getString(R.string.error_message_string_the_second);
    }

    @After
    public void stopServer() {
        // Stops the server after each test, so the next test starts its own on the same port.
        server.stop();
    }

    /**
     * Polls for up to 20 seconds. Each pass idles the main looper so values posted to it reach the
     * observers, then sleeps 20 ms so background work can go on. A condition met on the third pass
     * returns after about 60 ms.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void registerThenLoginStoresTheUserAndPermissions() throws Exception {
        // Seeds a region so the test can see the registration remove it.
        UserConfigurationManager.setPropertySerializable(app, "user_selected_region", "aachen");
        ViewModelRegisterLogin viewModel = new ViewModelRegisterLogin(app);
        List<Object> results = new ArrayList<>();
        // observeForever needs no lifecycle owner. Emissions are appended in order, so list index
        // equals emission order.
        viewModel.getData().observeForever(results::add);

        viewModel.register("neu@example.de", "Frau", "Nina", "Neu", "AZ_EPAPER_AC", "true", "false",
                SERVER + "/auth/register", "Technischer Fehler");
        // The first emission is expected to be the RegisterResponse.
        waitFor(() -> results.size() == 1);
        assertTrue(((RegisterResponse) results.get(0)).getSuccess());
        // a registration clears the chosen region
        assertNull(UserConfigurationManager.getPropertySerializable(app, "user_selected_region"));

        // the new user's password is the one the server sent by mail
        viewModel.login(SERVER + "/auth/login", "neu@example.de", "willkommen");
        // The login's LoginResponse is the second emission on the same LiveData.
        waitFor(() -> results.size() == 2);
        assertTrue(((LoginResponse) results.get(1)).getSuccess());
        assertEquals("neu@example.de", UserConfigurationManager.getProperty(app, "username_set", ""));
        assertEquals("Nina", UserConfigurationManager.getProperty(app, "first_name", ""));
        assertEquals("Neu", UserConfigurationManager.getProperty(app, "last_name", ""));
        // Only the prefix of this id is checked.
        assertTrue(UserConfigurationManager.getProperty(app, "plenigo_id", "").startsWith("P-"));
        // the remaining trial days travel as a permission
        assertEquals(Arrays.asList("AZ_EPAPER_AC", "remaining_subscription_days=14"),
                UserConfigurationManager.getPropertySerializable(app, "user_selected_permissions"));
    }

    @Test
    public void loginWithAWrongPasswordFailsWithTheServersMessage() throws Exception {
        ViewModelRegisterLogin viewModel = new ViewModelRegisterLogin(app);
        List<Object> results = new ArrayList<>();
        viewModel.getData().observeForever(results::add);

        viewModel.login(SERVER + "/auth/login", "leser@example.de", "falsch");
        // A failed login still emits exactly one response.
        waitFor(() -> results.size() == 1);

        LoginResponse response = (LoginResponse) results.get(0);
        assertFalse(response.getSuccess());
        assertEquals("Benutzername oder Passwort ist falsch.", response.getMessage());
        // The default passed is an empty string, so this equality means no username was stored.
        assertEquals("", UserConfigurationManager.getProperty(app, "username_set", ""));
        assertNull(UserConfigurationManager.getPropertySerializable(app, "user_selected_permissions"));
    }

    @Test
    public void anSvgRendersToADrawableForItsViews() throws Exception {
        ViewModelRenderSvgToBitmap viewModel = new ViewModelRenderSvgToBitmap(app);
        List<Pair<ArrayList<Integer>, Drawable>> results = new ArrayList<>();
        viewModel.getData().observeForever(results::add);

        // The index list 7, 8 is expected back unchanged as the first element of the emitted pair.
        viewModel.renderSvgToDrawable(new ArrayList<>(Arrays.asList(7, 8)),
                "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"24\" height=\"12\"><rect width=\"24\" height=\"12\" fill=\"#003B6F\"/></svg>");
        waitFor(() -> results.size() == 1);

        assertEquals(Arrays.asList(7, 8), results.get(0).getFirst());
        PictureDrawable drawable = (PictureDrawable) results.get(0).getSecond();
        // The drawable's intrinsic size must equal the width and height attributes of the SVG, 24
        // by 12.
        assertEquals(24, drawable.getIntrinsicWidth());
        assertEquals(12, drawable.getIntrinsicHeight());
    }

    @Test
    public void aPdfDownloadLandsInPdfDataWithItsProgress() throws Exception {
        // Takes the day before today, and steps back one more day if that day is a Sunday: a run
        // on Monday asks for Saturday.
        LocalDate day = LocalDate.now().minusDays(1);
        if (day.getDayOfWeek() == DayOfWeek.SUNDAY) {
            day = day.minusDays(1);
        }
        // LocalDate.toString gives the ISO yyyy-MM-dd form, which becomes one path segment of the
        // URL.
        String url = SERVER + "/pdf/aachen/" + day + "/regular.pdf";
        File file = new File(app.getFilesDir(), "regular.pdf");
        ViewModelPdfLoader viewModel = new ViewModelPdfLoader(app);
        List<Integer> codes = new ArrayList<>();
        List<String> progress = new ArrayList<>();
        // Every message code is recorded; the progress string is read only from messages with code
        // 501.
        viewModel.getData().observeForever(message -> {
            codes.add(message.what);
            if (message.what == 501) {
                progress.add(message.getData().getString("progress"));
            }
        });

        viewModel.downloadPdf(url, file.getPath(), day.toString(), "aachen", SERVER + "/img/aachen/cover.png", "Aachener Zeitung", "Ausgabe Aachen");
        // The download counts as finished once code 800 has been emitted.
        waitFor(() -> codes.contains(800));

        // The test expects 700 as the first code and no 600 anywhere.
        assertEquals(700, (int) codes.get(0));
        assertFalse(codes.contains(600));
        // The last progress string must be exactly 100,00 %, with a comma as the decimal
        // separator.
        assertEquals("100,00 %", progress.get(progress.size() - 1));
        assertTrue(file.length() > 0);
        // Reads pdf_data with raw SQL through the open helper, so the check does not depend on a
        // DAO.
        Cursor cursor = DatabaseStandard.Companion.getInstance(app).getOpenHelper().getReadableDatabase()
                .query("SELECT file_path, pdf_url, pdf_region, pdf_headline FROM pdf_data");
        assertTrue(cursor.moveToFirst());
        assertEquals(file.getPath(), cursor.getString(0));
        assertEquals(url, cursor.getString(1));
        assertEquals("aachen", cursor.getString(2));
        assertEquals("Aachener Zeitung", cursor.getString(3));
        cursor.close();
    }
}

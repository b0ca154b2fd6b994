/*
 * Robolectric tests that start SplashActivity with the launcher intent against a server set up by
 * startServer or startServerBlacklisting. Each step finds the next screen with follow, reads views
 * with text and presses them with tap, and checks the next intent with nextStarted. All of these
 * helpers come from StartupTestBase. The tests cover consent, the push screen, the kill screen,
 * the edition chooser and topics. The TargetChooserOn shadow forces the target_chooser resource on
 * for one test.
 */
package elnevo.interred.de.apppublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import androidx.recyclerview.widget.RecyclerView;

import elnevo.interred.de.apppublishing.utils.UserConfigurationManager;
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The start-up jobs, from the launcher through the real screens against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupFlowTest extends StartupTestBase {

    /**
     * Held as a string and compared to the started component's class name.
     */
    private static final String MAIN = "elnevo.interred.de.apppublishing.MainContentActivity";

    @Test
    public void firstStartGoesThroughConsentAndPushScreenToTheMainScreen() throws Exception {
        startServer();
        // On a first start no consent is stored, so the splash leads to the consent screen.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();

        GDPRActivity gdpr = follow(splash);
        // The splash finishes once it has started the next screen.
        assertTrue(splash.isFinishing());
        assertEquals("Datenschutz", text(gdpr, R.id.gdpr_headline));
        assertEquals("Wir verarbeiten Ihre Daten nur, um Ihnen diese App bereitzustellen.", text(gdpr, R.id.gdpr_text));
        assertEquals("Ich habe die Datenschutzerklärung gelesen.", text(gdpr, R.id.gdpr_box_text));
        tap(gdpr, R.id.gdpr_accept_button_text_view);

        PushScreenActivity push = follow(gdpr);
        assertEquals("Eilmeldungen", text(push, R.id.push_screen_headline));
        assertEquals("Möchten Sie bei wichtigen Nachrichten benachrichtigt werden?", text(push, R.id.push_screen_text));
        assertEquals("Nein, danke", text(push, R.id.push_screen_deny_button_text_view));
        tap(push, R.id.push_screen_deny_button_text_view);

        assertEquals(MAIN, nextStarted(push).getComponent().getClassName());
    }

    @Test
    public void launcherStoresEveryMediaIconAndAsksTheNextScreenForTheReviewAlert() throws Exception {
        startServer();
        // The screen after the launcher is asked by extra to show the review alert.
        Intent next = nextStarted(Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get());
        assertTrue(next.getBooleanExtra("show_review_alert", false));

        // Every media row must have a non-null path and a non-empty file on disk. The icon name is
        // the assertion message.
        try (Cursor icons = app.getContentResolver().query(ConfigContract.MediaEntry.CONTENT_URI, new String[]{"name", "path"}, null, null, null)) {
            assertTrue(icons.getCount() > 0);
            while (icons.moveToNext()) {
                assertNotNull(icons.getString(0), icons.getString(1));
                assertTrue(icons.getString(0), new File(icons.getString(1)).length() > 0);
            }
        }
    }

    @Test
    public void secondStartAfterConsentSkipsTheConsentScreen() throws Exception {
        startServer();
        GDPRActivity gdpr = follow(Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get());
        tap(gdpr, R.id.gdpr_accept_button_text_view);
        tap(follow(gdpr), R.id.push_screen_deny_button_text_view);

        // The consent given earlier in this test stays in app storage, so the second splash goes
        // straight to the main screen.
        Activity secondSplash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        assertEquals(MAIN, nextStarted(secondSplash).getComponent().getClassName());
    }

    @Test
    public void blacklistedVersionShowsTheKillScreenThenConsent() throws Exception {
        // With false, the kill screen's continue leads on to consent. With true, used in the next
        // test, continue opens a link instead.
        startServerBlacklisting(false);
        KillScreenActivity kill = follow(Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get());
        assertEquals("Diese Version der App wird nicht mehr unterstützt.", text(kill, R.id.old_version_text));
        assertEquals("Jetzt aktualisieren", text(kill, R.id.old_version_link));

        tap(kill, R.id.old_version_continue);
        assertEquals(GDPRActivity.class.getName(), nextStarted(kill).getComponent().getClassName());
    }

    @Test
    public void versionThatDeactivatesTheAppStopsAtTheKillScreen() throws Exception {
        startServerBlacklisting(true);
        KillScreenActivity kill = follow(Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get());
        assertEquals("Diese Version der App wird nicht mehr unterstützt.", text(kill, R.id.old_version_text));

        tap(kill, R.id.old_version_continue);
        Intent link = shadowOf(kill).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://localhost:8765/app/page/update", link.getDataString());
        // The kill screen stays open while the update link is shown.
        assertFalse(kill.isFinishing());
    }

    @Test
    @Config(shadows = TargetChooserOn.class)
    public void editionChooserComesFirstWhenTheTargetChooserIsOn() throws Exception {
        startServer();
        // With the shadow on, the chooser comes before consent. The tap stores target "AN" and
        // turns the chooser off for later starts.
        ChooseAppActivity chooser = follow(Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get());
        assertEquals("Aachener Nachrichten", text(chooser, R.id.text_view_right));

        tap(chooser, R.id.text_view_right);
        assertEquals("AN", UserConfigurationManager.getTarget(app));
        assertFalse(UserConfigurationManager.shouldShowTargeting(app));
        assertEquals(GDPRActivity.class.getName(), nextStarted(chooser).getComponent().getClassName());
    }

    @Test
    public void acceptingThePushScreenOpensTheTopicsAndSubscribesATopic() throws Exception {
        startServer();
        GDPRActivity gdpr = follow(Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get());
        tap(gdpr, R.id.gdpr_accept_button_text_view);
        PushScreenActivity push = follow(gdpr);
        tap(push, R.id.push_screen_accept_button_text_view);

        TopicsActivity topics = follow(push);
        assertEquals("Benachrichtigungen", text(topics, R.id.toolbar_headline));
        RecyclerView list = topics.findViewById(R.id.topicsRecyclerView);
        // Measuring and laying out the list creates its children; without this, getChildAt(0)
        // would find no row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(3, list.getAdapter().getItemCount());
        // Clicking the first row saves "eilmeldungen" in the savedActiveManualTopics preference.
        list.getChildAt(0).performClick();

        assertTrue(app.getSharedPreferences("topicsPreferences", 0).getStringSet("savedActiveManualTopics", null).contains("eilmeldungen"));
        topics.onBackPressed();
        // The result is passed back to the push screen by hand. Idling for one second lets its
        // delayed work run before the main screen is started.
        shadowOf(push).receiveResult(new Intent(push, TopicsActivity.class), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MAIN, nextStarted(push).getComponent().getClassName());
    }

    /** The shipped app has the edition chooser off; this turns it on as another build would. */
    @Implements(Resources.class)
    public static class TargetChooserOn extends ShadowResources {
        /**
         * The Resources instance being shadowed, used for the real lookup.
         */
        @RealObject
        Resources resources;

        @Implementation
        protected boolean getBoolean(int id) {
            // Answers true for target_chooser. Every other id goes through the Direct reflector to
            // the real getBoolean, which skips this shadow and so avoids calling itself.
            return id == R.bool.target_chooser || reflector(ResourcesReflector.class, resources).getBoolean(id);
        }

        /**
         * Reflector interface whose Direct method reaches the unshadowed Resources.getBoolean.
         */
        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            boolean getBoolean(int id);
        }
    }
}

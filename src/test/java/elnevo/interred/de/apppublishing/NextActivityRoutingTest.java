/*
 * Checks which screen AppUtils.getNextActivity names as the successor of a given one. Between
 * calls within a test, it changes the stored consent, the shown-flag preference, feature rows and
 * kill-screen rows. Setup inserts a data-protection entry through the config provider, so consent
 * is requested until a matching acceptance key is stored; next strips the package prefix, so
 * assertions compare plain class names.
 */
package elnevo.interred.de.apppublishing;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;

import elnevo.interred.de.apppublishing.utils.AppUtils;
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager;
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pridano.interred.de.datalibrary.database.standard.DatabaseStandard;
import pridano.interred.de.datalibrary.database.standard.entity.EntityFeature;

/**
 * AppUtils.getNextActivity: which screen follows which, from the stored config and the user's
 * choices.
 */
@RunWith(RobolectricTestRunner.class)
public class NextActivityRoutingTest {

    private static final String PACKAGE = "elnevo.interred.de.apppublishing.";
    private Application app;
    private int versionCode;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Drops the database instance left by an earlier test, so each test starts without stored
        // features or kill-screen rows.
        DatabaseStandard.Companion.destroyInstance();
        // The installed version code is part of both the consent key and the kill-screen row, so
        // it is read from the package manager.
        versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        ContentValues gdpr = new ContentValues();
        gdpr.put("date", "2024-05-01");
        app.getContentResolver().insert(ConfigContract.DataProtectionEntry.CONTENT_URI, gdpr);
    }

    private String next(String current) {
        return AppUtils.INSTANCE.getNextActivity(current, app).replace(PACKAGE, "");
    }

    private void setPushScreenShown() {
        app.getSharedPreferences("miscellaneous_preferences", 0).edit().putBoolean("preference_push_screen_shown", true).commit();
    }

    @Test
    public void launcherRoutesConsentThenPushScreenThenMainUnlessTheVersionIsBlacklisted() {
        assertEquals("GDPRActivity", next("SplashActivity"));

        // The acceptance key is "gpdr_" followed by the stored data-protection date and then the
        // version code; only a key for the installed version passes.
        UserConfigurationManager.setGdprAccepted(app, "gpdr_2024-05-01" + versionCode);
        assertEquals("PushScreenActivity", next("SplashActivity"));

        setPushScreenShown();
        assertEquals("MainContentActivity", next("SplashActivity"));

        ContentValues kill = new ContentValues();
        kill.put("version", "" + versionCode);
        // A kill-screen row whose version equals the installed version code sends the launcher to
        // the kill screen, even once consent and the push screen are done.
        app.getContentResolver().bulkInsert(ConfigContract.KillScreenEntry.CONTENT_URI, new ContentValues[]{kill});
        assertEquals("KillScreenActivity", next("SplashActivity"));
    }

    @Test
    public void consentForAnEarlierVersionIsAskedAgain() {
        // A key built with the version code minus one belongs to an earlier release and counts as
        // no consent.
        UserConfigurationManager.setGdprAccepted(app, "gpdr_2024-05-01" + (versionCode - 1));
        assertEquals("GDPRActivity", next("SplashActivity"));
    }

    @Test
    public void afterConsentThePushScreenFollowsOnlyWhileEnabledAndNotShown() {
        // Without a push_screen feature row, consent leads straight to the main screen.
        assertEquals("MainContentActivity", next("GDPRActivity"));

        // Once the feature row is stored as enabled, the push screen follows consent, until the
        // shown flag in the miscellaneous preferences is set.
        DatabaseStandard.Companion.getInstance(app).daoFeatureTable().insertFeatures(new EntityFeature("push_screen", true));
        assertEquals("PushScreenActivity", next("GDPRActivity"));

        setPushScreenShown();
        assertEquals("MainContentActivity", next("GDPRActivity"));
    }

    @Test
    public void welcomeTourLeadsToOnboardingThenToMainWithoutTheUserModule() {
        // No user management module is installed here, so after the onboarding and after the push
        // screen the route goes straight to the main screen.
        assertEquals("OnboardingActivity", next("WelcomeScreenActivity"));
        assertEquals("MainContentActivity", next("OnboardingActivity"));
        assertEquals("MainContentActivity", next("PushScreenActivity"));
    }
}

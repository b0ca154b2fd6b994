/*
 * Robolectric tests that start two screens directly, without the splash. The first follows the
 * welcome tour through the onboarding pages to the main screen with a register status. The second
 * checks the subscription reminder's texts and order link for several day counts passed in as the
 * "data" extra.
 */
package elnevo.interred.de.apppublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import elnevo.interred.de.apppublishing.utils.UserConfigurationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The welcome tour and the subscription reminder, each from its own start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupScreensTest extends StartupTestBase {

    @Test
    public void welcomeTourShowsItsThreePagesThenGoesOnToRegister() throws Exception {
        WelcomeScreenActivity welcome = Robolectric.buildActivity(WelcomeScreenActivity.class).setup().get();
        assertEquals("Tour starten", text(welcome, R.id.welcome_button_start_tour));
        tap(welcome, R.id.welcome_button_start_tour);

        OnboardingActivity onboarding = follow(welcome);
        // Starting the tour sets the onboarding-started flag.
        assertTrue(UserConfigurationManager.onboardingAllreadyStarted(app));
        ViewPager pager = onboarding.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(onboarding.findViewById(R.id.onboarding_page_one_image_one).isShown());
        // Jumps to the last of the three pages without animation; idling the looper lets the pager
        // settle there.
        pager.setCurrentItem(2, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());

        tap(onboarding, R.id.button_register);
        Intent next = nextStarted(onboarding);
        assertEquals("elnevo.interred.de.apppublishing.MainContentActivity", next.getComponent().getClassName());
        // The register button hands the status to the main screen as an extra.
        assertEquals("status_register", next.getStringExtra("activity_status"));
    }

    @Test
    public void subscriptionReminderTextsFollowTheDaysLeft() throws Exception {
        // 3 days gives the plural text, 1 gives "today", and 0, below, gives the expired text with
        // the subscribe button.
        assertEquals("Ihr Abo endet in 3 Tagen", text(reminder(3), R.id.expiration_headline));
        assertEquals("Ihr Abo endet heute", text(reminder(1), R.id.expiration_headline));

        SubscriptionExpirationActivity ended = reminder(0);
        assertEquals("Ihr Abo ist abgelaufen", text(ended, R.id.expiration_headline));
        assertEquals("Abo", text(ended, R.id.expiration_button_get_abo));
        tap(ended, R.id.expiration_button_get_abo);
        Intent order = shadowOf(ended).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, order.getAction());
        assertEquals(app.getString(R.string.abo_url), order.getDataString());
    }

    /**
     * Builds the reminder screen with daysLeft in the "data" extra and runs it through setup.
     */
    private SubscriptionExpirationActivity reminder(int daysLeft) {
        Intent intent = new Intent(app, SubscriptionExpirationActivity.class).putExtra("data", daysLeft);
        return Robolectric.buildActivity(SubscriptionExpirationActivity.class, intent).setup().get();
    }
}

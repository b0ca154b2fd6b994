/*
 * Keeps one process-wide set of three Typeface objects loaded from the app's font resources. The
 * first initialize or getInstance call loads all three under the class lock; later calls get the
 * same instance, whatever Context they pass. Each role getter returns one of the three cached
 * faces. Restyling a role means changing which field its getter returns. A new face needs a field
 * and a load in the constructor.
 */
package elnevo.interred.de.apppublishing.utils;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import elnevo.interred.de.apppublishing.R;

/**
 * Loads the app's fonts (res/font) once and hands out the typeface of each text role.
 * getInstance initializes on first use, so callers may ask before initialize has run.
 */
public class FontManager {

    /**
     * Written only inside the synchronized initialize. getInstance reads it after calling
     * initialize on the same thread, so a caller there sees the instance that initialize stored.
     */
    private static FontManager instance;

    private final Typeface textFont;
    private final Typeface headlineFont;
    private final Typeface italicFont;

    private FontManager(Context context) {
        // getFont is declared to return null when a font cannot be loaded. Such a null would be
        // kept and handed out by every getter that uses that field.
        textFont = ResourcesCompat.getFont(context, R.font.font_text);
        headlineFont = ResourcesCompat.getFont(context, R.font.font_headline);
        italicFont = ResourcesCompat.getFont(context, R.font.font_italic);
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            // Only the application context reaches the constructor, which reads the resources once
            // and stores no context.
            instance = new FontManager(context.getApplicationContext());
        }
    }

    public static FontManager getInstance(Context context) {
        // Calling initialize first means callers need no set order of calls; the cost is taking
        // the class lock on every lookup.
        initialize(context);
        return instance;
    }

    // toolbar
    public Typeface getToolbarHeadlineFont() { return headlineFont; }
    public Typeface getToolbarDateFont() { return textFont; }

    // start-up screens
    public Typeface getOnboardingHeadlineFont() { return headlineFont; }
    public Typeface getOnboardingTextFont() { return textFont; }
    public Typeface getWelcomescreenButtonFont() { return headlineFont; }

    // lists and articles
    public Typeface getInfoBoxOverlineFont() { return textFont; }
    public Typeface getInfoBoxHeadlineFont() { return headlineFont; }
    public Typeface getInfoBoxMainTextFont() { return textFont; }
    public Typeface getInfoBoxTeaserFont() { return textFont; }
    public Typeface getBigTeaserOverlineFont() { return textFont; }
    public Typeface getBigTeaserHeadlineFont() { return headlineFont; }
    public Typeface getBigTeaserAuthorDateFont() { return textFont; }
    public Typeface getBigTeaserArticleFont() { return textFont; }
    public Typeface getSmallTeaserDateFont() { return textFont; }
    public Typeface getDetailArticleOverlineFont() { return textFont; }
    public Typeface getDetailArticleHeadlineFont() { return headlineFont; }
    public Typeface getDetailArticleTextFont() { return textFont; }
    public Typeface getFeedbackOverlineFont() { return textFont; }
    public Typeface getPremiumButtonFont() { return headlineFont; }

    // media
    public Typeface getMediaHeadlineFont() { return headlineFont; }
    public Typeface getMediaBuFont() { return textFont; }
    /**
     * The only role that uses the italic face.
     */
    public Typeface getMediaBuItalicFont() { return italicFont; }
    public Typeface getGalleryImageHeadlineFont() { return headlineFont; }
    public Typeface getGalleryImageMaintextFont() { return textFont; }

    // e-paper, kiosk and downloads
    public Typeface getEPaperOverlineFont() { return textFont; }
    public Typeface getEPaperNotificationDateFont() { return textFont; }
    public Typeface getKioskMyDownloadsFont() { return headlineFont; }
    public Typeface getKioskIssueOverlineFont() { return textFont; }
    public Typeface getKioskIssueHeadlineFont() { return headlineFont; }
    public Typeface getKioskCoverflowOverlineFont() { return textFont; }
    public Typeface getKioskCoverflowHeadlineFont() { return headlineFont; }
    public Typeface getKioskArchiveOverlineFont() { return textFont; }
    public Typeface getKioskArchiveHeadlineFont() { return headlineFont; }
    public Typeface getMyDownloadsHeadHeadlineFont() { return headlineFont; }
    public Typeface getMyDownloadsIssueOverlineFont() { return textFont; }
    public Typeface getMyDownloadsIssueHeadlineFont() { return headlineFont; }
    public Typeface getMyDownloadsIssueEditionFont() { return textFont; }
    public Typeface getDownloadsRefactoredHeadlineFont() { return headlineFont; }
    public Typeface getDownloadsRefactoredTextFont() { return textFont; }

    // settings
    public Typeface getSettingsFont() { return textFont; }
    public Typeface getSettingsSegmentFont() { return headlineFont; }
}

/*
 * Shows a blocking or warning screen whose texts come from the kill-screen config row matching the
 * installed version code, then decides where the user goes when they tap continue. onCreate reads
 * an optional push URL from the intent, looks up the version code, scans the kill-screen rows and
 * fills the fields that startNextActivity later reads. When the matched row deactivates the app,
 * continue only opens the configured link in a browser and the screen stays. Otherwise the user
 * moves on to the GDPR screen, a push screen, the content screen or the main screen, and this
 * activity finishes.
 */
package elnevo.interred.de.apppublishing;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import elnevo.interred.de.apppublishing.utils.AppUtils;
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager;
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract;

import pridano.interred.de.datalibrary.database.standard.DatabaseStandard;
import pridano.interred.de.datalibrary.database.standard.entity.EntityFeature;

import com.crashlytics.android.Crashlytics;

public class KillScreenActivity extends BaseActivity {

    private static final String TAG = KillScreenActivity.class.getSimpleName();
    /**
     * True exactly when the intent carried a non-empty URL extra; it then routes to
     * ContentActivity, and the URL is forwarded to the next screen.
     */
    private boolean pushReceived = false;
    private String theUrlToTheData = "";
    /**
     * Set from the matching row's deactivate_app column (any value above zero counts); stays false
     * when no row matches the version.
     */
    private boolean deactivateApp = false;
    /**
     * Browser target used only when the app is deactivated; an empty string means tapping continue
     * does nothing.
     */
    private String killScreenLinkUrl = "";
    /**
     * Stays -1 if the package info lookup fails, so then only a row whose version is the text -1
     * would match.
     */
    private int currentVersionNumber = -1;

    @Override
    protected void onStart() {
        // Exceptions from the logging call are swallowed so super.onStart always runs.
        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity Started");
        } catch (Exception ignore) {

        }
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Exceptions from the logging call are swallowed so super.onDestroy always runs.
        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity destroyed");
        } catch (Exception ignore) {

        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets get the tablet layout and keep free rotation; phones are locked to portrait
        // below.
        int layoutResId = AppUtils.INSTANCE.isTablet(getApplicationContext()) ? R.layout.old_version_activity_tablet : R.layout.old_version_activity;

        if (!AppUtils.INSTANCE.isTablet(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(layoutResId);


        currentVersionNumber = -1;
        String linkTitle = "";

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // A missing URL extra defaults to the empty string, which leaves pushReceived
                // false.
                theUrlToTheData = extras.getString("URL", "");
                pushReceived = !theUrlToTheData.equals("");
            }
        }

        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {

        }

        if (pInfo != null) {
            currentVersionNumber = pInfo.versionCode;
        }

        // Every kill-screen row is fetched; filtering by version happens in the loop below.
        Cursor resultCursor = getContentResolver().query(
                ConfigContract.KillScreenEntry.CONTENT_URI, null,
                null, null, null
        );

        killScreenLinkUrl = "";
        String linkText = "";
        if (resultCursor != null) {
            if (resultCursor.getCount() > 0) {
                resultCursor.moveToFirst();
                do {

                    String version = resultCursor.getString(resultCursor.getColumnIndex("version"));

                    // The version column is text, so the code is compared as a string: versionCode
                    // 42 matches only the value "42". If several rows match, the last one read
                    // wins; if none match, both texts stay empty and the app is not deactivated.
                    if (version != null && version.equals("" + currentVersionNumber)) {
                        linkTitle = resultCursor.getString(resultCursor.getColumnIndex("link_title"));
                        killScreenLinkUrl = resultCursor.getString(resultCursor.getColumnIndex("link_url"));
                        linkText = resultCursor.getString(resultCursor.getColumnIndex("link_text"));
                        resultCursor.getInt(resultCursor.getColumnIndex("link_active"));
                        int deactivateAppValue = resultCursor.getInt(resultCursor.getColumnIndex("deactivate_app"));
                        deactivateApp = deactivateAppValue > 0;
                    }
                } while (resultCursor.moveToNext());

            }
            resultCursor.close();
        }

        ImageView logoView = findViewById(R.id.old_version_logo_view);
        TextView versionTextView = findViewById(R.id.old_version_text);
        TextView linkTitleTextView = findViewById(R.id.old_version_link);
        TextView continueTextView = findViewById(R.id.old_version_continue);


        // The version text view shows the link_text column, and the link view shows the link_title
        // column.
        versionTextView.setText(linkText);
        linkTitleTextView.setText(linkTitle);


        continueTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNextActivity();

            }
        });

    }

    private void startNextActivity() {

        // Navigation only happens while the app is usable; a deactivated app never leaves this
        // screen from here.
        if (!deactivateApp) {


            Class activityClass = MainContentActivity.class;

            if (AppUtils.INSTANCE.isTablet(KillScreenActivity.this)) {
                activityClass = MainContentActivityTablet.class;
            }

            // If this query returns a null cursor, no navigation happens and the user stays on
            // this screen.
            Cursor cursor = getContentResolver().query(
                    ConfigContract.DataProtectionEntry.CONTENT_URI, null,
                    null, null, null);

            if (cursor != null) {

                String date = null;
                boolean foundSomething = false;

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    String tmpDate;

                    // loop through the result to find out the earliest date
                    do {
                        tmpDate = cursor.getString(cursor.getColumnIndex("date"));
                        foundSomething = true;
                        // Dates are compared as strings, so earliest means first in lexical order;
                        // the first row's date is always taken because date starts as null.
                        if (date == null || date.compareTo(tmpDate) > 0) {
                            date = tmpDate;
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();

                // The GDPR screen appears only if at least one data-protection row exists and
                // consent under "gpdr_" plus the earliest date and the version code (the key
                // GDPRActivity records) is not recorded. With no rows the
                // user goes straight on.
                if (!(foundSomething && !UserConfigurationManager.hasGdprAccepted(getApplicationContext(), "gpdr_" + date + currentVersionNumber))) {
                    // A push URL takes priority over both the push screen and the main screen.
                    if (pushReceived) {
                        activityClass = ContentActivity.class;
                    } else {
                        DatabaseStandard database = DatabaseStandard.Companion.getInstance(getApplicationContext());
                        // The push screen is offered only while this flag is false; this class
                        // reads the flag but does not set it.
                        boolean pushScreenShown = getSharedPreferences("miscellaneous_preferences", MODE_PRIVATE)
                                .getBoolean("preference_push_screen_shown", false);
                        if (database != null && !pushScreenShown) {
                            EntityFeature pushScreenFeature = database.daoFeatureTable().getFeatureWithLabel("push_screen");
                            // show the push screen once if it is enabled and there is content for it
                            if ((getResources().getBoolean(R.bool.enable_debug_push_screen)
                                    || pushScreenFeature != null && pushScreenFeature.getEnabled())
                                    && database.daDaoPushScreenTable().getOneEntityPushScreen() != null) {
                                // Reached when the debug flag is set, or the push_screen feature
                                // exists and is enabled, and in both cases the push screen table
                                // holds an entity; the parentheses mean the debug flag skips the
                                // feature check but not the entity check.
                                activityClass = PushScreenActivity.class;
                            }
                        }
                    }

                    Intent newIntent = new Intent(KillScreenActivity.this, activityClass);

                    // The push URL is passed on under the same URL key this activity read it from.
                    if (pushReceived) {
                        Bundle bundle = new Bundle();
                        bundle.putString("URL", theUrlToTheData);
                        newIntent.putExtras(bundle);
                    }


                    startActivity(newIntent);

                    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                    // Finishing removes the kill screen from the back stack, so back does not
                    // return here.
                    finish();
                } else {
                    // GDPRActivity receives the push URL too, so the push link survives the
                    // consent step.
                    Intent newIntent = new Intent(KillScreenActivity.this, GDPRActivity.class);

                    if (pushReceived) {
                        Bundle bundle = new Bundle();
                        bundle.putString("URL", theUrlToTheData);
                        newIntent.putExtras(bundle);
                    }


                    startActivity(newIntent);

                    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                    finish();
                }
            }
        } else {
            // There is no finish here: after the browser opens, this screen is still in place when
            // the user comes back.
            if (killScreenLinkUrl != null && !killScreenLinkUrl.equals("")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(killScreenLinkUrl));
                startActivity(browserIntent);
            }
        }

    }
}

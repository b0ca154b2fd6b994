/*
 * Shows a full-screen consent screen built from the earliest-dated GDPR record in the standard
 * database, with a logo picked by the stored target and the record's HTML headline, body, box and
 * button texts. The accept handler is attached only when a record with button text exists.
 * Accepting stores a key made from the record date and the app version code. The handler then
 * computes a follow-up screen (target chooser, main content, push screen or welcome) but starts
 * the activity that AppUtils.getNextActivity names for this class, and finishes.
 */
package elnevo.interred.de.apppublishing;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.List;

import elnevo.interred.de.apppublishing.utils.AppUtils;
import elnevo.interred.de.apppublishing.utils.CustomLinkMovementMethod;
import elnevo.interred.de.apppublishing.utils.ImageLoader;
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager;

import pridano.interred.de.datalibrary.database.standard.DatabaseStandard;
import pridano.interred.de.datalibrary.database.standard.entity.EntityFeature;
import pridano.interred.de.datalibrary.database.standard.entity.EntityGDPR;

import com.crashlytics.android.Crashlytics;

public class GDPRActivity extends BaseActivity {

    private static final String TAG = GDPRActivity.class.getSimpleName();

    /**
     * Record chosen in onCreate. It stays null when the database instance is null or the table is
     * empty, and then onCreate returns before any text or accept handler is set.
     */
    private EntityGDPR entityGDPR = null;


    @Override
    protected void onStart() {
        // Any exception from the crash logger is swallowed so the lifecycle call to super still
        // runs.
        try{
            Crashlytics.log(Log.DEBUG, TAG, "Activity Started");
        }catch (Exception ignored){}
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        try{
            Crashlytics.log(Log.DEBUG, TAG, "Activity destroyed");
        }catch (Exception ignored){}
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.gdpr_activity);

        // Phones are locked to portrait, and tablets keep free rotation.
        if(!AppUtils.INSTANCE.isTablet(this.getApplicationContext())){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);

        DatabaseStandard database = DatabaseStandard.Companion.getInstance(getApplicationContext());

        if(database != null){
            List<EntityGDPR> entities = database.daoGdprTable().getAllEntitiesGDPR();

            // keep the entry with the earliest date
            for(EntityGDPR entity : entities){
                if(entityGDPR == null){
                    entityGDPR = entity;
                }else{
                    // compareTo > 0 means the current pick is later than this entity, so the
                    // entity replaces it. On equal dates the first-listed entity is kept.
                    if(entityGDPR.getDate().compareTo(entity.getDate()) > 0){
                        entityGDPR = entity;
                    }
                }
            }

        }

        // Hides the status bar and any framework action bar so the consent text fills the screen.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        ImageView logoView = findViewById(R.id.gdpr_logo_view);

        Bitmap bm = null;

        // The alternate logo is used only when the target chooser is enabled and the stored target
        // is exactly "AN". Every other case falls through to the default logo below.
        if(getResources().getBoolean(R.bool.target_chooser)){
            String chosenTarget = UserConfigurationManager.getTarget(this);
            if(chosenTarget.equals("AN")){
                bm = ImageLoader.loadImageResource(getResources(), R.drawable.logo_alt);
            }
        }

        if(bm == null){
            bm = ImageLoader.loadImageResource(getResources(), R.drawable.logo);
        }

        logoView.setImageBitmap(bm);

        TextView headlineView = findViewById(R.id.gdpr_headline);
        TextView textView = findViewById(R.id.gdpr_text);
        TextView boxView = findViewById(R.id.gdpr_box_text);

        TextView acceptButtonView = findViewById(R.id.gdpr_accept_button_text_view);

        // Without a record the views keep their layout text and the accept button gets no click
        // listener.
        if(this.entityGDPR == null){
            return;
        }

        // Each field is applied only when it is non-null and non-empty. An empty string leaves the
        // layout's text in place.
        if(this.entityGDPR.getHeadline() != null && this.entityGDPR.getHeadline().length() > 0){
            // API 24 and later need the mode argument. Older versions only offer the
            // single-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                headlineView.setText(Html.fromHtml(this.entityGDPR.getHeadline(), Html.FROM_HTML_MODE_LEGACY));
            }
            else{
                headlineView.setText(Html.fromHtml(this.entityGDPR.getHeadline()));
            }
        }


        if(this.entityGDPR.getMaintext() != null && this.entityGDPR.getMaintext().length() > 0){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                Spanned text = Html.fromHtml(this.entityGDPR.getMaintext(), Html.FROM_HTML_MODE_LEGACY);
                SpannableString ss = new SpannableString(text);
                // The span runs from 0 to ss.length(), so every character of the body takes
                // gdpr_text_color. EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside
                // the span.
                ss.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.gdpr_text_color , this.getTheme())), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(ss);
            }
            else{
                Spanned text = Html.fromHtml(this.entityGDPR.getMaintext());
                SpannableString ss = new SpannableString(text);
                ss.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.gdpr_text_color , this.getTheme())), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(ss);
            }
        }


        if(this.entityGDPR.getBoxtext() != null && this.entityGDPR.getBoxtext().length() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                boxView.setText(Html.fromHtml(this.entityGDPR.getBoxtext(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                boxView.setText(Html.fromHtml(this.entityGDPR.getBoxtext()));
            }
        }


        // The click handler is set only here, so a record with empty button text cannot be
        // accepted from this screen.
        if(this.entityGDPR.getButtontext() != null && this.entityGDPR.getButtontext().length() > 0){
            Spanned text;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                text = Html.fromHtml(this.entityGDPR.getButtontext(), Html.FROM_HTML_MODE_LEGACY);
            }
            else{
                text = Html.fromHtml(this.entityGDPR.getButtontext());
            }

            // Links inside the body text are made clickable through CustomLinkMovementMethod.
            textView.setMovementMethod(new CustomLinkMovementMethod());
            acceptButtonView.setText(text);
            acceptButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The version code makes the stored acceptance key specific to this app build.
                    int versionCode = 0;
                    try {
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        versionCode =  pInfo.versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        // If the package lookup fails, the key ends in -1 instead of a real
                        // version code.
                        versionCode = -1;
                    }
                    // The key is "gpdr_" + date + versionCode. For example, a date printing as "d"
                    // with version code 7 stores "gpdr_d7".
                    UserConfigurationManager.setGdprAccepted(getApplicationContext(), "gpdr_"+entityGDPR.getDate() + versionCode);
                    Intent startNextActivity;

                    // The chooser is checked first and needs both the targeting flag and the
                    // target_chooser resource. SHOULD_RETURN_RESULT=false is passed to the
                    // chooser.
                    if(UserConfigurationManager.shouldShowTargeting(GDPRActivity.this) && GDPRActivity.this.getResources().getBoolean(R.bool.target_chooser)){
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("SHOULD_RETURN_RESULT", false);

                        startNextActivity = new Intent(GDPRActivity.this, ChooseAppActivity.class);
                        startNextActivity.putExtras(bundle);
                    }
                    else if(UserConfigurationManager.onboardingAllreadyStarted(GDPRActivity.this)){
                        Class nextClass;

                        // Once a username is stored, the phone MainContentActivity is chosen even
                        // on tablets. Only the branch below picks the tablet variant.
                        if(!UserConfigurationManager.getProperty(GDPRActivity.this, "username_set", "").equals("")){
                            nextClass = MainContentActivity.class;
                        }
                        else{
                            nextClass = AppUtils.INSTANCE.isTablet(GDPRActivity.this.getApplicationContext()) ? MainContentActivityTablet.class : MainContentActivity.class;

                            DatabaseStandard database = DatabaseStandard.Companion.getInstance(GDPRActivity.this.getApplicationContext());

                            SharedPreferences sharedPreferences = GDPRActivity.this.getSharedPreferences("miscellaneous_preferences", GDPRActivity.this.MODE_PRIVATE);

                            boolean pushScreenHasBeenShow = sharedPreferences.getBoolean("preference_push_screen_shown", false);

                            // The push screen replaces the main screen only when the database
                            // exists, the screen has not been shown, the debug flag or the enabled
                            // "push_screen" feature allows it, and at least one push-screen row
                            // exists.
                            if ((database != null) && (!pushScreenHasBeenShow)) {
                                EntityFeature feature = database.daoFeatureTable().getFeatureWithLabel("push_screen");

                                if ((GDPRActivity.this.getResources().getBoolean(R.bool.enable_debug_push_screen)) || (feature != null && feature.getEnabled())) {
                                    if(database.daDaoPushScreenTable().getOneEntityPushScreen() != null){
                                        nextClass = PushScreenActivity.class;
                                    }
                                }
                            }
                        }

                        startNextActivity = new Intent(GDPRActivity.this, nextClass);
                    }
                    else{
                        // When onboarding has not started, the welcome screen is the choice.
                        startNextActivity = new Intent(GDPRActivity.this, WelcomeScreenActivity.class);
                    }

                    Intent intent = new Intent();
                    // The target class name comes from AppUtils.getNextActivity for this class's
                    // simple name and is resolved inside this app's package.
                    intent.setComponent(new ComponentName(getPackageName(), AppUtils.INSTANCE.getNextActivity(GDPRActivity.class.getSimpleName(), getApplicationContext())));
                    startActivity(intent);
                    GDPRActivity.this.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                    // Finishing removes the consent screen from the back stack, so Back cannot
                    // return to it.
                    GDPRActivity.this.finish();


                }
            });
        }
    }
}

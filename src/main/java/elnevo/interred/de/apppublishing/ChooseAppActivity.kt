/*
 * Lets the user pick one of two targets, "AZ" on the left image and text or "AN" on the right, in
 * a full-screen layout chosen for tablet or phone. The choice is stored through
 * UserConfigurationManager and targeting is marked done. When the caller asked for a result, the
 * activity returns a result code for the pick and closes. Otherwise it reads the GDPR entry and
 * version code, then starts the activity that AppUtils.getNextActivity names for this screen and
 * closes.
 */
package elnevo.interred.de.apppublishing

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.ViewCompat

import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.FontManager
import elnevo.interred.de.apppublishing.utils.ImageLoader
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import elnevo.interred.de.apppublishing.utils.ViewIdGenerator

import pridano.interred.de.datalibrary.database.standard.DatabaseStandard

import com.crashlytics.android.Crashlytics

class ChooseAppActivity : BaseActivity() {

    private val TAG = ChooseAppActivity::class.java.simpleName

    /**
     * Result codes sent back to the caller when SHOULD_RETURN_RESULT is set: 222 for "AN", 333 for
     * "AZ".
     */
    val CODE_RESULT_AN = 222
    val CODE_RESULT_AZ = 333

    /**
     * Starts null for each instance and is set from the stored GDPR entry in startApp.
     */
    private var gdprDate: String? = null

    /**
     * Read from the SHOULD_RETURN_RESULT extra; it is false when the extra is missing, which makes
     * startApp go on to the next activity.
     */
    var shouldReturnResult: Boolean = false


    override fun onStart() {
        super.onStart()
        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity Started")
        } catch (e: Exception) {
        }
    }

    override fun onDestroy() {
        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity destroyed")
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        if (intent.extras != null) {
            shouldReturnResult = this.intent.extras?.getBoolean("SHOULD_RETURN_RESULT", false) ?: false
        }
        // The window flag and the system UI flag together hide the status bar, and the action bar
        // is hidden too.
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        val decorView = window.decorView
        val uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
        decorView.systemUiVisibility = uiOptions
        supportActionBar?.hide()


        setContentView(
            if (AppUtils.isTablet(this)) R.layout.choose_app_activity_tablet else R.layout.choose_app_activity
        )

        val layoutLeft = findViewById<ImageView>(R.id.image_view_left)
        val layoutRight = findViewById<ImageView>(R.id.image_view_right)

        if (layoutLeft != null) {
            ViewCompat.setElevation(layoutLeft, 5f)
        }

        if (layoutRight != null) {
            ViewCompat.setElevation(layoutRight, 5f)
        }


        // After this the images no longer carry their layout ids, so findViewById with
        // R.id.image_view_left or R.id.image_view_right will not find them; the local references
        // are used from here on.
        layoutLeft?.id = ViewIdGenerator.generateViewId()
        layoutRight?.id = ViewIdGenerator.generateViewId()

        val headlineTargetChooser = findViewById<TextView>(R.id.headline_target_chooser)

        val descriptionTargetChooser = findViewById<TextView>(R.id.description_target_chooser)


        val pressTextRight = findViewById<TextView>(R.id.text_view_right)
        val pressTextLeft = findViewById<TextView>(R.id.text_view_left)

        pressTextRight?.typeface = FontManager.getInstance(this).infoBoxMainTextFont
        pressTextLeft?.typeface = FontManager.getInstance(this).infoBoxMainTextFont

        // Bold is applied on top of the font just set, so this must follow the assignment above.
        pressTextLeft?.setTypeface(pressTextLeft.typeface, Typeface.BOLD)
        pressTextRight?.setTypeface(pressTextRight.typeface, Typeface.BOLD)



        headlineTargetChooser?.typeface = FontManager.getInstance(this).infoBoxMainTextFont
        headlineTargetChooser?.setTypeface(headlineTargetChooser.typeface, Typeface.BOLD)
        descriptionTargetChooser?.typeface = FontManager.getInstance(this).infoBoxMainTextFont

        // Tablet and phone each get their own button drawables, which are decoded to bitmaps and
        // set on the images below.
        val tabletOrPhone1 = if (isTablet) R.drawable.target_one_tablet else R.drawable.target_one
        val tabletOrPhone2 = if (isTablet) R.drawable.target_two_tablet else R.drawable.target_two

        val buttonImageRight = ImageLoader.loadImageResource(resources, tabletOrPhone2)
        val buttonImageLeft = ImageLoader.loadImageResource(resources, tabletOrPhone1)

        layoutLeft?.setOnClickListener {
            startApp("AZ")
        }

        pressTextLeft?.setOnClickListener {
            startApp("AZ")
        }


        layoutRight?.setImageBitmap(buttonImageRight)
        layoutRight?.setOnClickListener {
            startApp("AN")
        }

        pressTextRight?.setOnClickListener {
            startApp("AN")
        }

        layoutLeft?.setImageBitmap(buttonImageLeft)
    }

    /**
     * Stores the target before either branch, so the choice is saved whether the screen returns a
     * result or moves on.
     */
    private fun startApp(target: String) {
        UserConfigurationManager.setTarget(this, target)

        if (shouldReturnResult) {
            UserConfigurationManager.setTargetingDone(this@ChooseAppActivity)

            if (target == "AN") {
                // The result is set before finish so the caller receives the code for the chosen
                // target.
                setResult(CODE_RESULT_AN)
            } else if (target == "AZ") {
                setResult(CODE_RESULT_AZ)
            }
            finish()
            return
        } else {

            val sharedPreferences = getSharedPreferences("miscellaneous_preferences", Context.MODE_PRIVATE)
            val pushScreenShown = sharedPreferences.getBoolean("preference_push_screen_shown", false)
            val database = DatabaseStandard.getInstance(applicationContext)
            // Stays -1 if the package lookup fails.
            var versionCodeApp = -1

            try {
                val pInfo = packageManager.getPackageInfo(packageName, 0)
                versionCodeApp = pInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            val gdpr = database?.daoGdprTable()?.oneEntityGDPR

            // keep the oldest known GDPR date
            if (gdpr != null) {
                // The comparison is by string order, so when a date is already held, the smaller
                // date string wins.
                if (this.gdprDate == null) {
                    this.gdprDate = gdpr.date
                } else if ((this.gdprDate?.compareTo(gdpr.date) ?: 0) > 0) {
                    this.gdprDate = gdpr.date
                }
            }

            if (UserConfigurationManager.hasGdprAccepted(applicationContext, "gpdr_" + this.gdprDate + versionCodeApp) &&
                !resources.getBoolean(R.bool.enable_debug_push_screen) &&
                (pushScreenShown || database == null ||
                        database.daoFeatureTable().getFeatureWithLabel("push_screen")?.enabled != true ||
                        database.daDaoPushScreenTable().getOneEntityPushScreen() == null) &&
                AppUtils.isTablet(this)) {
                // intentionally left empty
            }

            // The next screen is started by explicit component, with its class name looked up from
            // this activity's simple name, and finish removes this screen from the back stack.
            UserConfigurationManager.setTargetingDone(this@ChooseAppActivity)
            val targetActivityIntent = Intent()
            targetActivityIntent.component = ComponentName(
                packageName,
                AppUtils.getNextActivity(ChooseAppActivity::class.java.simpleName, this)
            )
            startActivity(targetActivityIntent)
            finish()
        }
    }

}

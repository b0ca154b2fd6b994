/*
 * Shows a full-screen notice that the user's subscription is about to run out or has ended, with a
 * button that opens the subscription order URL in a browser and a button that dismisses the
 * notice. The URL comes from a string resource unless the region saved in the user configuration
 * has a non-empty order URL. The text depends on the "data" extra, and the
 * "should_start_next_activity" extra decides whether dismissing opens the main content screen. The
 * back key does nothing here, so the dismiss button is the way out.
 */
package elnevo.interred.de.apppublishing

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.FontManager
import elnevo.interred.de.apppublishing.utils.ImageLoader
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import pridano.interred.de.datalibrary.data.RegionData
import com.crashlytics.android.Crashlytics

class SubscriptionExpirationActivity : BaseActivity() {

    /**
     * Read from the intent extra; when true, the dismiss button opens the main content screen
     * before finishing.
     */
    var shouldStartNextActivity = false
    /**
     * Days left, from the "data" extra; -1 when the extra is missing.
     */
    var remainingDays = -1
    private var theAboUrl: String? = null
    private val TAG = SubscriptionExpirationActivity::class.java.simpleName

    override fun onStart() {
        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity Started")
        } catch (e: Exception) {
        }

        super.onStart()
    }

    override fun onDestroy() {
        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity destroyed")
        } catch (e: Exception) {
        }

        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        theAboUrl = this.getString(R.string.abo_url)

        //region Set Region URL
        val selectedRegion = UserConfigurationManager.getPropertySerializable(this, "user_selected_region")
        // The region's own order URL replaces the default only when it is not empty.
        if (selectedRegion != null && selectedRegion is RegionData) {
            if (selectedRegion.aboOrderUrl != "") {
                theAboUrl = selectedRegion.aboOrderUrl
            }
        }
        //endregion

        if (!AppUtils.isTablet(applicationContext)) {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Must run before setContentView, since window features cannot be requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.subscription_expiration_activity)

        shouldStartNextActivity = intent.extras?.getBoolean("should_start_next_activity", false) ?: false
        remainingDays = intent.extras?.getInt("data", -1) ?: -1

        val countDownBackground: ImageView? = findViewById(R.id.expiration_background_image)
        val icon: ImageView? = findViewById(R.id.faceIcon)
        val headline: TextView? = findViewById(R.id.expiration_headline)
        val description: TextView? = findViewById(R.id.expiration_description)
        val buttonGetAbo: Button? = findViewById(R.id.expiration_button_get_abo)
        val buttonNo: Button? = findViewById(R.id.expiration_button_no)

        val smileStar = ImageLoader.loadImageResource(resources, R.drawable.conversion_manager)

        icon?.setImageBitmap(smileStar)

        //region 3 days
        if (remainingDays == 3) {

            headline?.text = getString(R.string.expiration_activity_headline_three_days)
            description?.text = getString(R.string.expiration_activity_text_three_days)
            buttonGetAbo?.text = getString(R.string.expiration_button_activity_three_days)
        }
        //endregion

        //region 1 day
        if (remainingDays == 1) {

            headline?.text = getString(R.string.expiration_activity_headline_ends_today)
            description?.text = getString(R.string.expiration_activity_text_ends_today)
            buttonGetAbo?.text = getString(R.string.expiration_button_activity_ends_today)
        }
        //endregion

        //region 0 days (subscription ended)
        if (remainingDays <= 0) {
            headline?.text = getString(R.string.expiration_activity_headline_ended)
            description?.text = getString(R.string.expiration_activity_text_ended)
            buttonGetAbo?.text = getString(R.string.expiration_button_activity_ended)
        }
        //endregion

        buttonNo?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                if(shouldStartNextActivity){
                    // Tablets and phones use different main content activities.
                    val mainActivityClass = if (AppUtils.isTablet(applicationContext)) MainContentActivityTablet::class.java else MainContentActivity::class.java
                    val intent = Intent(this@SubscriptionExpirationActivity, mainActivityClass)
                    startActivity(intent)
                }

                finish()
            }
        })

        headline?.typeface = FontManager.getInstance(this@SubscriptionExpirationActivity).getOnboardingHeadlineFont()
        description?.typeface = FontManager.getInstance(this@SubscriptionExpirationActivity).getOnboardingTextFont()
        buttonGetAbo?.typeface = FontManager.getInstance(this@SubscriptionExpirationActivity).getWelcomescreenButtonFont()
        buttonNo?.typeface = FontManager.getInstance(this@SubscriptionExpirationActivity).getWelcomescreenButtonFont()

        buttonGetAbo?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openAboViewInBrowser()
            }
        })

        // The background bitmap is loaded only when the layout has a background view.
        val backgroundImage = if (countDownBackground != null) ImageLoader.loadImageResource(resources, R.drawable.conversion_screen_background_image) else null
        if (backgroundImage != null) {
            countDownBackground?.setImageBitmap(backgroundImage)
            countDownBackground?.scaleType = ImageView.ScaleType.CENTER_INSIDE
        }

        super.onCreate(savedInstanceState)
    }

    private fun openAboViewInBrowser() {
        // A null or empty URL makes the button do nothing.
        if (theAboUrl != null && theAboUrl != "") {
            try {
                this.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(theAboUrl)))
            } catch (e: ActivityNotFoundException) {
                // no browser is installed on the device
            }
        }
    }

    /**
     * Left empty so the back key cannot close the notice.
     */
    override fun onBackPressed() {
    }

}

/*
 * Shows a full-screen welcome screen with a background image, locked to portrait on phones and
 * landscape on tablets, and a start button that opens the next activity once. onCreate picks the
 * tablet or phone layout and image, hides the title, status and action bars, sets the onboarding
 * headline font, and wires up the button. startContentActivity launches the activity that AppUtils
 * names for this screen, plays a slide transition and finishes. onStart and onDestroy only log to
 * Crashlytics and ignore any exception it throws.
 */
package elnevo.interred.de.apppublishing

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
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

import com.crashlytics.android.Crashlytics

/**
 * activity handling the early introduction of the app
 */
class WelcomeScreenActivity : BaseActivity() {

    private val TAG =  WelcomeScreenActivity::class.java.simpleName
    /**
     * Set on the first tap and never reset, so further taps before finish() takes effect start no
     * second activity.
     */
    private var buttonClicked = false

    override fun onDestroy() {
        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity destroyed")
        } catch (e: Exception) { }
        super.onDestroy()
    }

    override fun onStart() {
        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity Started")
        } catch (e: Exception) { }

        super.onStart()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature must be requested before content is added, so this comes before
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)

        super.onCreate(savedInstanceState)
        this.setContentView(if (AppUtils.isTablet(getApplicationContext())) R.layout.welcome_screen_activity_tablet else  R.layout.welcome_screen_activity)

        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        var introTextView = this.findViewById<TextView>(R.id.welcome_screen_description_text)
        if (introTextView != null) {
            var fm = FontManager.getInstance(this)
            introTextView.setTypeface(fm.onboardingHeadlineFont)
        }

        val decorView = window.decorView
        // Hides the status bar at the view level as well as through the window flag set above.
        val uiOptions: Int =   View.SYSTEM_UI_FLAG_FULLSCREEN
        decorView.systemUiVisibility = uiOptions
        val actionBar = supportActionBar
        actionBar?.hide()

        // Since we use a background Image we fix phones to portrait and tablets to landscape mode
        setRequestedOrientation(if (!AppUtils.isTablet(getApplicationContext())) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)

        // The font manager is obtained for the description text before this call runs.
        FontManager.initialize(this)

        // load and set background image
        val backgroundResourceId = if (AppUtils.isTablet(getApplicationContext())) R.drawable.welcome_screen_background_image_tablet else R.drawable.welcome_screen_background_image
        val backgroundBitmap = ImageLoader.loadImageResource(resources, backgroundResourceId)
        val backgroundImageView = this.findViewById<ImageView>(R.id.welcome_background_image_view)

        val startButton = this.findViewById<Button>(R.id.welcome_button_start_tour)
        startButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                startContentActivity()
            }
        })

        backgroundImageView?.setImageBitmap(backgroundBitmap)
        // Returning false leaves each touch unconsumed, so the click listener set above still
        // fires.
        startButton?.setOnTouchListener { _, _ -> false }

    }

    /**
     * starts the first content activity
     */
    private fun startContentActivity() {
        if (!buttonClicked) {
            buttonClicked = true
            val intent = Intent()

            // The target class name is looked up by this activity's simple name and resolved
            // inside this app's package.
            intent.setComponent(ComponentName(getPackageName(), AppUtils.getNextActivity(WelcomeScreenActivity::class.java.simpleName, this)))

            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)

            // Finishing removes the welcome screen, so pressing back in the content activity does
            // not return here.
            finish()
        }
    }
}

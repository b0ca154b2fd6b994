/*
 * Shows onboarding pages in a ViewPager with fading images and a circle indicator, and marks
 * onboarding as started. The register and login buttons both open the activity that
 * AppUtils.getNextActivity names for this class, differing only in the "activity_status" extra,
 * and then close onboarding.
 */
package elnevo.interred.de.apppublishing

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button

import androidx.viewpager.widget.ViewPager

import elnevo.interred.de.apppublishing.adapter.OnboardingAdapter
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager

import com.crashlytics.android.Crashlytics
import com.ifttt.sparklemotion.Page
import com.ifttt.sparklemotion.SparkleMotion
import com.ifttt.sparklemotion.animations.AlphaAnimation
import com.viewpagerindicator.CirclePageIndicator

class OnboardingActivity : BaseActivity() {
    private val TAG = OnboardingActivity::class.java.simpleName

    override fun onStart() {
        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity Started")
        } catch (e: Exception) {
            // logging failures are ignored
        }
        super.onStart()
    }

    override fun onDestroy() {
        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity destroyed")
        } catch (e: Exception) {
            // logging failures are ignored
        }
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Orientation and fullscreen are set before super.onCreate and setContentView, so the
        // first layout already uses them.
        if(AppUtils.isTablet(applicationContext)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        super.onCreate(savedInstanceState)

        setContentView(R.layout.onboarding_activity)

        val viewPager = findViewById<View>(R.id.view_pager) as ViewPager
        viewPager.adapter = OnboardingAdapter(supportFragmentManager)

        // Fades from alpha 1 to 0 over all pages; the same animation object is applied to one
        // image on page one and one on page two.
        val alphaOut = AlphaAnimation(Page.allPages(), 1f, 0f)

        SparkleMotion.with(viewPager)
                .animate(alphaOut)
                .on(R.id.onboarding_page_one_image_one)

        SparkleMotion.with(viewPager)
                .animate(alphaOut)
                .on(R.id.onboarding_page_two_image_one)

        val indicator = findViewById<View>(R.id.onboarding_pager_indicator) as CirclePageIndicator
        // The indicator follows the pager's position, showing one circle per page.
        indicator.setViewPager(viewPager)

        val buttonReg = findViewById<Button>(R.id.button_register)
        val buttonLog = findViewById<Button>(R.id.button_login)

        buttonReg?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                registerClicked()
            }
        })

        buttonLog?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                loginClicked()
            }
        })

        // Set on every onCreate, including recreation after a configuration change.
        UserConfigurationManager.setOnboardingStarted(this@OnboardingActivity, true)
    }

    private fun registerClicked() {
        val data = Bundle()
        // The returned name is used as a class name inside this app's package to build the
        // explicit intent below.
        val nextActivity = AppUtils.getNextActivity(OnboardingActivity::class.simpleName ?: "", this)
        data.putString("activity_status", "status_register")

        val intent = Intent()
        intent.component = ComponentName(packageName, nextActivity)
        intent.putExtras(data)
        startActivity(intent)
        // Finishing removes onboarding from the back stack, so Back does not return to it.
        finish()
    }

    private fun loginClicked() {
        val data = Bundle()
        val nextActivity = AppUtils.getNextActivity(OnboardingActivity::class.simpleName ?: "", this)
        // Same target as registerClicked; only this status value tells the next activity to show
        // login.
        data.putString("activity_status", "status_login")

        val intent = Intent()
        intent.component = ComponentName(packageName, nextActivity)
        intent.putExtras(data)
        startActivity(intent)
        finish()
    }

    /**
     * Only calls the superclass; the activity keeps no state of its own to save.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }
}

/*
 * Shows a full-screen prompt asking the user to accept or deny push notifications, filled from one
 * push-screen record in the local database. onCreate picks a logo, fills the headline, button
 * labels and HTML body text, then wires the two buttons. Both buttons first record in shared
 * preferences that the prompt was shown. Deny moves straight on to the next activity, while accept
 * opens the topics screen for a result. When that screen returns, onActivityResult posts a delayed
 * message to FinishHandler, which calls startContentActiviy to open the next screen and close this
 * one.
 */
package elnevo.interred.de.apppublishing

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.method.ScrollingMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.ImageLoader
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager

import pridano.interred.de.datalibrary.database.standard.DatabaseStandard
import pridano.interred.de.datalibrary.database.standard.entity.EntityPushScreen

import java.lang.ref.WeakReference

class PushScreenActivity : BaseActivity() {

    // Opens the next activity once the delay has passed, unless the activity is already gone
    class FinishHandler(parent: PushScreenActivity) : Handler() {

        /**
         * The weak reference lets a pending delayed message outlive the activity without holding
         * it in memory; once the activity is collected, get() returns null and nothing is started.
         */
        private val parentReference = WeakReference<PushScreenActivity>(parent)

        override fun handleMessage(msg: Message?) {
            val parent = parentReference.get()
            parent?.startContentActiviy()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push_screen)

        // Phones are locked to portrait, while tablets keep the orientation the system gives them.
        if (!AppUtils.isTablet(applicationContext)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        val decorView = window.decorView
        val uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
        decorView.systemUiVisibility = uiOptions

        var logoBitmap: Bitmap? = null
        // The alternate logo is used only when the target-chooser flag resource is true and the
        // stored target equals "AN". In every other case, and also when loading the alternate logo
        // returns null, the default logo is loaded.
        if (resources.getBoolean(R.bool.target_chooser)) {
            val target = UserConfigurationManager.getTarget(this@PushScreenActivity)
            if (target == "AN") {
                logoBitmap = ImageLoader.loadImageResource(resources, R.drawable.logo_alt)
            }
        }
        if (logoBitmap == null) {
            logoBitmap = ImageLoader.loadImageResource(resources, R.drawable.logo)
        }

        val pushScreenLogoView: ImageView? = findViewById(R.id.push_screen_logo_view)
        pushScreenLogoView?.setImageBitmap(logoBitmap)

        val database = DatabaseStandard.getInstance(applicationContext)
        // A null anywhere in this chain (no database, no DAO, no row) leaves mPushScreen null. The
        // texts then keep their layout defaults, but the buttons below are still wired.
        val mPushScreen: EntityPushScreen? = database?.daDaoPushScreenTable()?.getOneEntityPushScreen()

        if (mPushScreen != null) {
            val headline: TextView? = findViewById(R.id.push_screen_headline)
            if (headline != null) {
                headline.text = mPushScreen.headline
            }
            val acceptButtonText: TextView? = findViewById(R.id.push_screen_accept_button_text_view)
            if (acceptButtonText != null) {
                acceptButtonText.text = mPushScreen.buttonAcceptText
            }
            val denyButtonText: TextView? = findViewById(R.id.push_screen_deny_button_text_view)
            if (denyButtonText != null) {
                denyButtonText.text = mPushScreen.buttonDenyText
            }

            val textView: TextView? = findViewById(R.id.push_screen_text)
            if (textView != null) {
                // Long body text can then scroll inside the TextView.
                textView.movementMethod = ScrollingMovementMethod()
            }

            // Blank body text skips HTML parsing and leaves the layout's text in place.
            if (!mPushScreen.maintext.isBlank()) {
                // Both branches parse the HTML and cover the whole result, from 0 to its length,
                // with one colour span. Only the fromHtml overload differs, since the flag form
                // needs API 24 (N).
                val descriptionSpanned =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val fromHtml =
                            Html.fromHtml(mPushScreen.maintext, Html.FROM_HTML_MODE_LEGACY)
                        val nObj = SpannableString(fromHtml)
                        nObj.setSpan(
                            ForegroundColorSpan(
                                ResourcesCompat.getColor(
                                    resources,
                                    R.color.gdpr_text_color,
                                    theme
                                )
                            ), 0, nObj.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        nObj
                    } else {
                        @Suppress("DEPRECATION") val fromHtml = Html.fromHtml(mPushScreen.maintext)
                        val nObj = SpannableString(fromHtml)
                        nObj.setSpan(
                            ForegroundColorSpan(
                                ResourcesCompat.getColor(
                                    resources,
                                    R.color.gdpr_text_color,
                                    theme
                                )
                            ), 0, nObj.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        nObj
                    }

                textView?.text = descriptionSpanned
            }
        }

        val acceptButtonTextView: TextView? = findViewById(R.id.push_screen_accept_button_text_view)
        acceptButtonTextView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Removing the listener on the first tap stops a double tap from saving the flag
                // twice or launching the topics screen twice.
                view?.setOnClickListener(null)
                this@PushScreenActivity.setPushScreenShown()
                val intent = Intent(applicationContext, TopicsActivity::class.java)
                // Request code 55 is not checked in onActivityResult, so any returning result
                // leads on to the next screen.
                startActivityForResult(intent, 55)
                overridePendingTransition(
                    R.anim.slide_in_from_right,
                    R.anim.slide_out_to_left
                )
            }
        })

        val denyButtonTextView: TextView? = findViewById(R.id.push_screen_deny_button_text_view)
        denyButtonTextView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Same single-tap guard as the accept button.
                view?.setOnClickListener(null)
                this@PushScreenActivity.setPushScreenShown()
                this@PushScreenActivity.startContentActiviy()
            }

        })

    }

    private fun setPushScreenShown() {
        // Mode 0 is Context.MODE_PRIVATE. apply() writes the flag asynchronously.
        val preferences =
            this@PushScreenActivity.getSharedPreferences("miscellaneous_preferences", 0)
        preferences.edit().putBoolean("preference_push_screen_shown", true).apply()
    }

    private fun startContentActiviy() {
        val intent = Intent()
        val packageName = this@PushScreenActivity.packageName
        // The next activity's class name is resolved from this class's simple name by
        // AppUtils.getNextActivity. It is then combined with the app's package name into an
        // explicit component.
        val nextActivity = AppUtils.getNextActivity(PushScreenActivity::class.java.simpleName, this@PushScreenActivity)
        intent.component = ComponentName(packageName, nextActivity)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
        // Finishing removes this screen from the back stack, so Back does not return to the
        // prompt.
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        val startAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_in_from_right)
        // The delay is the slide-in animation's duration in milliseconds, or 300 if loadAnimation
        // returns null. Each returning result posts one message, which then leads to
        // startContentActiviy.
        FinishHandler(this).sendEmptyMessageDelayed(0, startAnimation?.duration ?: 300)
        super.onActivityResult(requestCode, resultCode, data)
    }
}

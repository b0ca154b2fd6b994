/*
 * An open base activity that gives subclasses toolbar helpers, network-state handling, a review
 * prompt, an interstitial ad trigger and JSON loading. In onCreate it gets BaseActivityViewModel
 * and observes its network LiveData, opens any external URL passed in the launch extras, and fills
 * the NetworkUtils credentials when the token is empty. It also registers a local receiver for
 * config-download broadcasts, which onResume and onPause re-register and unregister. Config errors
 * reach showErrorAlert through BaseBroadcastReceiver, and image-download messages reach
 * loadBitmapFromLruCache through MyCallbackHandler; both hold the activity only through a weak
 * reference. JSON results from ViewModelLoadJson come back through handleFetchedJson, which
 * subclasses override.
 */
package elnevo.interred.de.apppublishing

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.util.SparseArray
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import elnevo.interred.de.apppublishing.fragments.ListContentFragment
import elnevo.interred.de.apppublishing.fragments.SimpleCustomDialogFragment
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.FontManager
import elnevo.interred.de.apppublishing.utils.ImageLoader
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import elnevo.interred.de.apppublishing.utils.contracts.ImageContract
import elnevo.interred.de.apppublishing.utils.viewModel.ViewModelLoadJson
import elnevo.interred.de.apppublishing.utils.viewModel.activityViewModel.BaseActivityViewModel

import pridano.interred.de.datalibrary.data.AdObject
import pridano.interred.de.datalibrary.data.DataObjectContentRefactored
import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.data.old.DataObject
import pridano.interred.de.datalibrary.data.old.DataObjectContent

import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd

import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.plus

/**
 * The activity is its own CoroutineScope on the main dispatcher. Adding Job() replaces the
 * SupervisorJob of MainScope in the context, so a failing child cancels the whole scope; cancel()
 * in onDestroy stops everything launched on it.
 */
open class BaseActivity : AppCompatActivity(),
    CoroutineScope by MainScope() + Job() {

    /**
     * Assigned first thing in onCreate, because observeNetwork reads it; any access before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: BaseActivityViewModel
    /**
     * Starts true when onCreate finds no network, and is flipped by onNetworkChanged. It lets the
     * offline dialog and the fragment refresh happen once per change of state, not once per
     * repeated LiveData value.
     */
    private var wasOffline = false

    /**
     * Keeps showOfflineDialog from stacking dialogs; only the OK button of that dialog clears it
     * again.
     */
    private var showOffline = false

    /**
     * Looked up by view id in getImageViewById; SparseArray.get returns null for an id with no
     * entry, and loadBitmapFromLruCache then does nothing.
     */
    private val imageViews = SparseArray<ImageView>()
    /**
     * Right padding of the logo container, read the first time onCreateOptionsMenu finds it. 0
     * means "not read yet", so a container whose real padding is 0 is simply re-read as 0.
     */
    private var originalPaddingRight: Int = 0

    /**
     * Last dialog built by showErrorAlert, kept so that a new error alert is not opened while this
     * one is still showing.
     */
    private var noDataDialog: AlertDialog? = null

    private var mBroadcastManager: LocalBroadcastManager? = null
    private var mBroadcastReceiver: BaseBroadcastReceiver? = null
    /**
     * True while the receiver is registered, so onResume does not register it a second time right
     * after onCreate already did.
     */
    private var isRegistered = false

    /**
     * Ad configuration cached on the first touch where the stored "config_ad" value is an
     * AdObject; until then it is re-read on every touch event.
     */
    private var mAdObject: AdObject? = null

    // visibilities of the toolbar views before the search was enabled
    private var preVisibilityLogo = View.GONE
    /**
     * The GONE defaults are what disableSearch restores if it runs before enableSearch has stored
     * anything.
     */
    private var preVisibilityHeadline = View.GONE
    private var preVisibilityDate = View.GONE


    /**
     * Shared by every BaseActivity instance, so the touch count and the time of the last ad carry
     * across screens. A value of -1 means not started yet: the first ACTION_DOWN brings counter to
     * 0, and the first touch event sets lastShown to the current time.
     */
    companion object {
        internal var counter: Int = -1
        internal var lastShown: Long = -1
    }

    /**
     * Re-evaluated through AppUtils on every read.
     */
    protected val isTablet: Boolean
        get() = AppUtils.isTablet(this)

    /**
     * Builds an uppercase German date line. Calendar.MONTH is 0-based, so it indexes months
     * directly; DAY_OF_WEEK is 1 for Sunday, hence the -1. For example, DAY_OF_WEEK 3,
     * DAY_OF_MONTH 3 and MONTH 2 give "DIENSTAG, 03. MÄRZ " followed by the year.
     */
    protected val date: String
        get() {
            // Uses the device's default time zone and locale, so the shown day follows the device
            // clock.
            val calendar = GregorianCalendar.getInstance()
            val year = "" + calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = "" + calendar.get(Calendar.DAY_OF_MONTH)
            val weekday = calendar.get(Calendar.DAY_OF_WEEK)

            var k = day
            // Pads single-digit days to two digits, so day 3 is shown as "03".
            if (k.length == 1) k = "0$k"

            val months = arrayOf(
                "Januar",
                "Februar",
                "März",
                "April",
                "Mai",
                "Juni",
                "Juli",
                "August",
                "September",
                "Oktober",
                "November",
                "Dezember"
            )

            val weekdays = arrayOf(
                "SONNTAG",
                "MONTAG",
                "DIENSTAG",
                "MITTWOCH",
                "DONNERSTAG",
                "FREITAG",
                "SAMSTAG"
            )

            // Only the month needs uppercasing, because the weekday names are already uppercase;
            // Locale.GERMAN keeps the umlaut, so "März" becomes "MÄRZ".
            return weekdays[weekday - 1] + ", " + k + ". " + months[month].toUpperCase(Locale.GERMAN) + " " + year
        }

    /**
     * Runs the same credential fill as onCreate whenever the activity returns to the foreground,
     * so a token left null or empty in NetworkUtils is built again from the string resources. It
     * also re-registers the receiver that onPause removed.
     */
    override fun onResume() {
        // check token again onResume!!
        if (NetworkUtils.theToken == null || NetworkUtils.theToken == "") {
            NetworkUtils.htAccessUsername =
                this@BaseActivity.getString(R.string.htaccess_username)
            NetworkUtils.htAccessPassword =
                this@BaseActivity.getString(R.string.htaccess_password)
            NetworkUtils.theToken =
                this@BaseActivity.getString(R.string.error_message_string) + this@BaseActivity.getString(
                    R.string.error_message_string_the_second
                )
        }

        // register for Broadcasts
        if (mBroadcastReceiver != null && mBroadcastManager != null && !isRegistered) {
            // Config download broadcasts are received from onCreate until onPause, then again from each onResume.
            mBroadcastManager!!.registerReceiver(
                mBroadcastReceiver!!, IntentFilter(
                    "CONFIG_DOWNLOAD_INTENT"
                )
            )
            isRegistered = true
        }

        // Called after the registration, so the receiver is in place before the resumed lifecycle
        // state is dispatched.
        super.onResume()
    }

    /**
     * Unregisters whenever both objects exist; clearing isRegistered lets the next onResume
     * register again.
     */
    override fun onPause() {
        // unregister for Broadcasts
        if (mBroadcastReceiver != null && mBroadcastManager != null) {
            mBroadcastManager!!.unregisterReceiver(mBroadcastReceiver!!)
            isRegistered = false
        }

        super.onPause()
    }

    /**
     * Shows the search field and hides the logo, headline and date, after first storing their
     * visibilities for disableSearch. All four views must exist in the layout, because a missing
     * one fails the non-null assignment. Calls should alternate with disableSearch: a second call
     * would record the already-hidden GONE states.
     */
    protected fun enableSearch() {
        val editText: EditText = findViewById(R.id.edit_text_search)
        editText.setVisibility(View.VISIBLE)
        val toolbarImageView: ImageView = findViewById(R.id.logo)
        val toolbarTextView: TextView = findViewById(R.id.toolbar_headline)
        val toolbarDateTextView: TextView = findViewById(R.id.time_schedule_textview)
        preVisibilityLogo = toolbarImageView.getVisibility()
        preVisibilityHeadline = toolbarTextView.getVisibility()
        preVisibilityDate = toolbarDateTextView.getVisibility()
        toolbarImageView.setVisibility(View.GONE)
        toolbarTextView.setVisibility(View.GONE)
        toolbarDateTextView.setVisibility(View.GONE)
    }

    /**
     * Hides the search field and puts the three toolbar views back to the visibilities stored by
     * the last enableSearch.
     */
    protected fun disableSearch() {
        val editText: EditText = findViewById(R.id.edit_text_search)
        editText.setVisibility(View.GONE)
        val toolbarImageView: ImageView = findViewById(R.id.logo)
        val toolbarTextView: TextView = findViewById(R.id.toolbar_headline)
        val toolbarDateTextView: TextView = findViewById(R.id.time_schedule_textview)
        toolbarImageView.setVisibility(preVisibilityLogo)
        toolbarTextView.setVisibility(preVisibilityHeadline)
        toolbarDateTextView.setVisibility(preVisibilityDate)
    }

    /**
     * LocalBroadcastManager ignores unregistering a receiver that onPause has already removed.
     */
    override fun onDestroy() {
        // unregister for Broadcasts (if still active)
        if (mBroadcastReceiver != null && mBroadcastManager != null)
            mBroadcastManager!!.unregisterReceiver(mBroadcastReceiver!!)

        try {
            // cancel() stops every coroutine started on this activity's scope; the
            // IllegalStateException that CoroutineScope.cancel raises for a scope without a Job is
            // caught and ignored.
            cancel()
        } catch (e: IllegalStateException) {
        }

        super.onDestroy()
    }

    /**
     * Receives each value from the network LiveData and acts only on a change of state. Offline
     * then online: the ListContentFragment in fragment_placeholder, if there is one, reloads with
     * updateData(false). Online then offline: a dialog appears once. If the activity started
     * offline, wasOffline is already true, so a first offline value shows no dialog and a first
     * online value triggers the refresh. Subclasses may override it.
     */
    open fun onNetworkChanged(networkOnline: Boolean) {
        // if we have a network connection again, check if we can get the ContentList
        if (networkOnline) {
            if (wasOffline) {
                wasOffline = false

                val fragmentToUpdate = supportFragmentManager
                    .findFragmentById(R.id.fragment_placeholder)

                if (fragmentToUpdate is ListContentFragment) {
                    // always update the data
                    fragmentToUpdate.updateData(false)
                }

                // Makes the framework rebuild the options menu, so onCreateOptionsMenu runs again
                // for the new network state.
                invalidateOptionsMenu()
            }
        } else {
            // show an alert if there is no connection
            if (!wasOffline) {
                wasOffline = true
                // show the dialog about a missing internet connection
                val builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.dialog_offline_while_using_title)
                    .setMessage(R.string.dialog_offline_while_using_message)
                    .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                    .show()

                invalidateOptionsMenu()
            }
        }
    }

    /**
     * The view model has to exist before observeNetwork. The observer uses this activity as
     * LifecycleOwner, so network values reach onNetworkChanged only while it is at least started.
     * Everything here runs before super.onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        viewModel = ViewModelProviders.of(this).get(BaseActivityViewModel::class.java)

        // set up livedata
        observeNetwork()

        // Check for intent-informations to open a browser
        checkForBrowserToOpen()

        // Records a start without network so that the first online value counts as a reconnection.
        if (!AppUtils.isNetworkOnline(applicationContext)) {
            wasOffline = true
        }

        // check if the token is filled. Else: build it from the string resources
        if (NetworkUtils.theToken == null || NetworkUtils.theToken == "") {
            NetworkUtils.htAccessUsername =
                this@BaseActivity.getString(R.string.htaccess_username)
            NetworkUtils.htAccessPassword =
                this@BaseActivity.getString(R.string.htaccess_password)
            NetworkUtils.theToken =
                this@BaseActivity.getString(R.string.error_message_string) + this@BaseActivity.getString(
                    R.string.error_message_string_the_second
                )
        }

        // Set up BroadCastReceiver
        mBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        // The receiver holds this activity weakly, so a broadcast that arrives after destruction
        // finds no activity and does nothing.
        mBroadcastReceiver = BaseBroadcastReceiver(this)

        if (mBroadcastReceiver != null && mBroadcastManager != null) {
            mBroadcastManager!!.registerReceiver(
                mBroadcastReceiver!!, IntentFilter(
                    "CONFIG_DOWNLOAD_INTENT"
                )
            )
            isRegistered = true
        }

        super.onCreate(savedInstanceState)
    }

    /**
     * Shows a rating dialog when the launch intent has "show_review_alert" and the app has not
     * been rated yet. getPreferences uses a private file named after the activity class, so each
     * subclass keeps its own flags and timestamps. With R.array.days_to_show_review_alert = {3,
     * 10}: on day 4 the stored value 0 is below 3 and 4 ≥ 3, so the dialog shows and 4 is stored.
     * On day 7, 4 < 10 holds but 7 < 10, so nothing shows. On day 12 it shows again and 12 is
     * stored.
     */
    private fun checkForReviewAlertToShow() {
        val sharedPref = getPreferences(Context.MODE_PRIVATE)
        val isAlreadyRated = sharedPref.getBoolean("app_already_rated", false)

        if (isAlreadyRated)
            return

        val intent = intent
        if (intent != null) {
            val extras = intent.extras
            if (extras != null && extras.getBoolean("show_review_alert", false)) {

                val daysToShowFromResources =  resources.getIntArray(R.array.days_to_show_review_alert)
                // With an empty day array the prompt never shows, and the first-start time is not
                // recorded either.
                if (daysToShowFromResources.count() == 0)
                    return

                val longFirstApp = sharedPref.getLong("long_of_first_app_start", 0)
                val today = Date()
                val longCurrentTime = today.time
                // The first qualifying launch only records the start time, even when the intent
                // asks for the alert.
                if (longFirstApp == 0L) {
                    sharedPref.edit().putLong("long_of_first_app_start", longCurrentTime).apply()
                    return
                }

                var showAlert = false
                var dayOfLastShownAlert = sharedPref.getLong("day_of_last_shown_alert", 0)
                // abs keeps the span positive even if the clock was set back after the first
                // start.
                val diff = Math.abs(longCurrentTime - longFirstApp)
                // Conversion truncates, so 47 hours count as 1 day.
                val diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS )

                for (i in daysToShowFromResources.indices) {
                    val daysToShow = daysToShowFromResources[i].toLong()
                    // The first threshold that is above the last shown day and already reached
                    // wins. Storing the current day count skips any thresholds passed in the
                    // meantime, so at most one dialog shows per launch.
                    if (dayOfLastShownAlert < daysToShow && diffDays >= daysToShow) {
                        showAlert = true
                        dayOfLastShownAlert = diffDays
                        sharedPref.edit().putLong("day_of_last_shown_alert", dayOfLastShownAlert).apply()
                        break
                    }
                }

                if (showAlert) {
                    // Link to Playstore / App-Store
                    val dialogTitleFromResources = resources.getString(R.string.new_feedback_title)
                    val dialogMessageFromResources = resources.getString(R.string.new_feedback_message)
                    val dialogPositiveFromResources = resources.getString(R.string.new_feedback_rate)
                    val dialogNegativeFromResources = resources.getString(R.string.new_feedback_cancel)

                    val simpleCustomDialogFragment = SimpleCustomDialogFragment.newInstance(dialogTitleFromResources,
                        dialogMessageFromResources, 0, dialogPositiveFromResources, 1,
                        dialogNegativeFromResources, -1,"", 0, null)

                    simpleCustomDialogFragment.show(supportFragmentManager, "open_play_store")
                }
            }
        }
    }

    /**
     * Runs after onCreate has finished, so supportFragmentManager is ready to show the review
     * dialog fragment.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        checkForReviewAlertToShow()
        super.onPostCreate(savedInstanceState)
    }

    /**
     * Only id 0 acts. It stores the rated flag before starting the store intent, so the prompt
     * stays off even if the launch fails. It tries the market: scheme first and falls back to the
     * web page when no app handles it; if the fallback also has no handler, its
     * ActivityNotFoundException is not caught here.
     */
    fun openAppStore(id: Int) {
        if (id == 0) {
            val sharedPref = getPreferences(Context.MODE_PRIVATE)
            sharedPref.edit().putBoolean("app_already_rated", true).apply()

            val appPackageName = packageName

            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName"))
                startActivity(intent)
            } catch (error: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
            }

            getPreferences(Context.MODE_PRIVATE).edit().putBoolean("app_already_rated", true).apply()
        }
    }

    /**
     * Opens a URL from the launch extras with ACTION_VIEW, but only when "boolean" is true, "type"
     * equals "external" and "URL" is present. If no app can handle the URL, the error is only
     * logged.
     */
    private fun checkForBrowserToOpen() {
        val intent = intent

        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                if (extras.getBoolean("boolean", false)) {
                    val type = extras.getString("type", null)
                    val url = extras.getString("URL", null)

                    if (type != null && type == "external") {
                        if (url != null) {
                            val intentToOpen = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            try {
                                startActivity(intentToOpen)
                            } catch (e: ActivityNotFoundException) {
                                Log.e("IntentError", e.message)
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Hook that fetchJson's observer calls with the URL, id, load type and result taken from the
     * view model's bundle; missing ids and load types arrive as -1. The default does nothing.
     */
    protected open fun handleFetchedJson(url: String?, id:Int, loadType: Int, result: Any?) : Unit {

    }

    /**
     * Every touch event passes through here. ACTION_DOWN is counted, but the ad check runs on
     * every event type, including moves. With touches "10" and time "120", an interstitial is
     * requested once 10 presses have been counted and more than 120 000 ms have passed since
     * lastShown. A value that is not a number stays -1: touches of -1 make the press count always
     * sufficient, and time of -1 makes the time check pass on the next event.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            counter++
        }

        if (lastShown == (-1).toLong()) {
            lastShown = System.currentTimeMillis()
        }

        if (null == mAdObject) {
            val adObject: Serializable? =
                UserConfigurationManager.getPropertySerializable(this, "config_ad")
            if (adObject is AdObject) {
                mAdObject = adObject
            }
        }

        // Only a dfp interstitial configuration triggers anything; other ad layouts or types are
        // ignored here.
        if (null != mAdObject && mAdObject!!.layout == "interstitial" && mAdObject!!.type == "dfp") {
            var numberOfTouches = -1
            try {
                numberOfTouches = Integer.parseInt(mAdObject!!.touches)
            } catch (e: NumberFormatException) {
            }

            var timeBetweenDfpAd: Long = -1
            try {
                timeBetweenDfpAd = java.lang.Long.parseLong(mAdObject!!.time)
            } catch (e: NumberFormatException) {
            }

            // The time value is multiplied by 1000, so it is read as seconds against millisecond
            // clock values.
            if (counter >= numberOfTouches && System.currentTimeMillis() > lastShown + 1000 * timeBetweenDfpAd) {
                // Both counters are reset before the asynchronous load starts, so the events that
                // follow cannot request a second ad while this one is loading.
                counter = 0
                lastShown = System.currentTimeMillis()

                val adUnit = mAdObject!!.unitId
                if (adUnit != "") {
                    // A new interstitial is built for each trigger and shown as soon as it loads.
                    // If the load fails, no ad appears, and the reset counters still apply.
                    val mPublisherInterstitialAd = PublisherInterstitialAd(this)
                    mPublisherInterstitialAd.adUnitId = adUnit
                    mPublisherInterstitialAd.adListener = object : AdListener() {
                        override fun onAdLoaded() {
                            mPublisherInterstitialAd.show()
                        }
                    }
                    val adRequest = PublisherAdRequest.Builder().build()
                    mPublisherInterstitialAd.loadAd(adRequest)
                }
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return super.onTouchEvent(event)
    }

    /**
     * The dialog is not cancelable, so its OK button is the only way to close it and clear
     * showOffline for the next call.
     */
    fun showOfflineDialog() {
        if (!showOffline) {
            val builder = AlertDialog.Builder(this)
            builder.setPositiveButton("OK", object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                    if (dialogInterface != null) {
                        dialogInterface.dismiss()

                        showOffline = false
                    }
                }
            }).setTitle(R.string.error_message_title)
                .setMessage(R.string.error_message_offline)

            builder.setCancelable(false)

            builder.show()
            showOffline = true
        }

    }

    /**
     * Restores the logo container to zero left, top and bottom padding and its first-seen right
     * padding each time the menu is built. Layouts without logo_container are skipped.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // move the logo to a new place to adapt to possible button-adding
        val logoLinearLayout = findViewById(R.id.logo_container) as LinearLayout?
        if (logoLinearLayout != null) {

            if (originalPaddingRight == 0) {
                originalPaddingRight = logoLinearLayout.paddingRight
            }

            logoLinearLayout.setPadding(0, 0, originalPaddingRight, 0)
        }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Fills the toolbar date view with date and the toolbar date font; does nothing if the layout
     * has no such view.
     */
    protected fun setDateToToolbar() {
        val toolbarDateTextView = findViewById(R.id.time_schedule_textview) as TextView?
        if (toolbarDateTextView != null) {
            toolbarDateTextView.text = date
            val fontManager = FontManager.getInstance(this)
            toolbarDateTextView.setTypeface(fontManager.toolbarDateFont)
        }
    }

    /**
     * Makes the logo and date visible, then shows either the headline in the headline font or, for
     * a null or empty string, the logo alone. When the target_chooser resource is true and the
     * stored target is "AN", the logo image is logo_alt; in every other case it is logo. Glide
     * loads the image even when the headline hides the logo.
     */
    protected fun setToolbarTitle(toolbarString: String?) {
        val toolbarLogoImageView: View = findViewById(R.id.logo)
        toolbarLogoImageView.visibility = View.VISIBLE
        val toolbarDateTextView: View = findViewById(R.id.time_schedule_textview)
        toolbarDateTextView.visibility = View.VISIBLE
        val toolbarImageView: ImageView = findViewById(R.id.logo)
        val toolbarTextView: TextView = findViewById(R.id.toolbar_headline)

        // Edit the toolbar. If it has a string, show it without the logo, else show the logo
        if (toolbarString == null || toolbarString == "") {
            toolbarImageView.visibility = View.VISIBLE
            toolbarTextView.text = ""
            toolbarTextView.visibility = View.GONE
        } else {
            toolbarImageView.visibility = View.GONE
            toolbarTextView.text = toolbarString
            toolbarTextView.visibility = View.VISIBLE

            val fontManager = FontManager.getInstance(applicationContext)
            toolbarTextView.setTypeface(fontManager.toolbarHeadlineFont, Typeface.NORMAL)
        }

        if (resources.getBoolean(R.bool.target_chooser)) {
            val target = UserConfigurationManager.getTarget(this@BaseActivity)
            if (target == "AN") {
                val res = R.drawable.logo_alt
                Glide.with(this)
                    .load(res)
                    .into(toolbarImageView)
            } else {
                val res = R.drawable.logo
                Glide.with(this)
                    .load(res)
                    .into(toolbarImageView)
            }
        } else {
            val res = R.drawable.logo
            Glide.with(this)
                .load(res)
                .into(toolbarImageView)
        }
    }

    /**
     * "#00FFFFFF" has alpha 0, so the toolbar background becomes fully transparent. INVISIBLE
     * keeps the logo and date in the layout, unlike GONE.
     */
    protected fun setToolbarLogoInvisible() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.setBackgroundColor(Color.parseColor("#00FFFFFF"))
        val toolbarLogoImageView = toolbar.findViewById(R.id.logo) as View
        toolbarLogoImageView.visibility = View.INVISIBLE
        val toolbarDateTextView = toolbar.findViewById(R.id.time_schedule_textview) as View
        toolbarDateTextView.visibility = View.INVISIBLE
    }

    /**
     * Returns the list it is given as is, the same instance, null included.
     */
    protected fun sortChildren(dataToSort: ArrayList<DataObjectRefactored>?): ArrayList<DataObjectRefactored>? {
        return dataToSort
    }

    /**
     * Passes the object's children list on unchanged.
     */
    protected fun sortChildren(dataObject: DataObjectRefactored): ArrayList<DataObjectRefactored>? {
        return sortChildren(dataObject.children)
    }

    /**
     * Depth-first, preorder search for the first object whose key matches
     * Constants.listTypes[type]. The key is meta.layout, followed by "_" and meta.type when
     * meta.type is non-empty; layout "list" with type "grid" gives "list_grid". A null layout with
     * a type gives "null_grid", because Kotlin string concatenation writes null as "null". The
     * size check runs on every recursive call, and a negative type fails at the listTypes lookup.
     * Returns null when nothing matches or the root is null.
     */
    protected fun getDataObjectByType(dataObject: DataObjectRefactored?, type: Int): DataObjectRefactored? {
        if (type >= Constants.listTypes.size) {
            throw IllegalArgumentException("type >= listTypes.size, use findDataObjectByType(DataObject, type) instead?!")
        }

        var returnObject: DataObjectRefactored? = null
        if (dataObject != null) {
            // 1. check current object
            if (dataObject.meta != null) {
                var listType: String? = dataObject.meta!!.layout
                if (dataObject.meta!!.type != null && dataObject.meta!!.type != "") {
                    listType = listType + "_" + dataObject.meta!!.type
                }

                if (listType != null && listType == Constants.listTypes[type]) {
                    returnObject = dataObject
                }
            }

            // 2. loop through children
            if (returnObject == null) {
                if (dataObject.children != null) {
                    for (grandChild in dataObject.children!!) {
                        val grandReturnObject = getDataObjectByType(grandChild, type)
                        if (grandReturnObject != null) {
                            returnObject = grandReturnObject
                            break
                        }
                    }
                }
            }
        }

        return returnObject
    }

    /**
     * Same search as the DataObjectRefactored version, for the old DataObject tree; results and
     * edge cases are the same.
     */
    protected fun getDataObjectByType(dataObject: DataObject?, type: Int): DataObject? {
        if (type >= Constants.listTypes.size) {
            throw IllegalArgumentException("type >= listTypes.size, use findDataObjectByType(DataObject, type) instead?!")
        }

        var returnObject: DataObject? = null
        if (dataObject != null) {
            // 1. check current object
            if (dataObject.meta != null) {
                var listType: String? = dataObject.meta!!.layout
                if (dataObject.meta!!.type != null && dataObject.meta!!.type != "") {
                    listType = listType + "_" + dataObject.meta!!.type
                }

                if (listType != null && listType == Constants.listTypes[type]) {
                    returnObject = dataObject
                }
            }

            // 2. loop through children
            if (returnObject == null) {
                // A non-matching object with null children is treated as having none.
                for (grandChild in dataObject.children.orEmpty()) {
                    val grandReturnObject = getDataObjectByType(grandChild, type)
                    if (grandReturnObject != null) {
                        returnObject = grandReturnObject
                        break
                    }
                }
            }
        }

        return returnObject
    }


    /**
     * Looks only at direct children and returns the content of the first one whose type equals
     * type. That content may itself be null; the result is also null when no child matches or
     * there are no children.
     */
    protected fun findContentObjectInDataObject(dataObject: DataObjectRefactored?, type: Int): DataObjectContentRefactored? {
        var returnObject: DataObjectContentRefactored? = null
        if (dataObject != null && dataObject.children != null && dataObject.children!!.size > 0) {
            for (child in dataObject.children!!) {
                if (child.type == type) {
                    returnObject = child.content
                    break
                }
            }
        }

        return returnObject
    }



    /**
     * Same single-level lookup for the old DataObject model.
     */
    protected fun findContentObjectInDataObject(dataObject: DataObject?, type: Int): DataObjectContent? {
        var returnObject: DataObjectContent? = null
        if (dataObject != null && dataObject.children != null && dataObject.children!!.size > 0) {
            for (child in dataObject.children!!) {
                if (child.type == type) {
                    returnObject = child.content
                    break
                }
            }
        }

        return returnObject
    }


    /**
     * AppUtils builds the final image URL from the resolution and scaling choice. Glide.with(this)
     * ties the request to this activity's lifecycle, so it is cleared when the activity is
     * destroyed.
     */
    protected fun loadBitmap(url: String, mImageView: ImageView, requestedResolution: String, onlyScale: Boolean) {
        val fileUrlToLoad = AppUtils.buildUrlForImage(this, url, requestedResolution, onlyScale)

        Glide.with(this)
            .load(fileUrlToLoad)
            .into(mImageView)
    }

    protected fun getImageViewById(viewId: Int): ImageView? {
        return imageViews.get(viewId)
    }

    /**
     * Called from MyCallbackHandler once a download finishes. The cached bitmap, possibly null, is
     * set only if a view is registered under viewId.
     */
    private fun loadBitmapFromLruCache(url: String?, viewId: Int) {
        // load from Cache
        val bitmap = ImageLoader.getCachedBitmap(url)
        val imageView = getImageViewById(viewId)

        if (imageView != null) {
            imageView.setImageBitmap(bitmap)
        }
    }

    /**
     * ViewModelLoadJson is scoped to this activity, so every call shares one instance and one
     * LiveData. The observer is attached only once, so repeated calls do not deliver duplicate
     * results. Inside the observer, url, id and loadType come from the result bundle, not from
     * this call's arguments, which lets handleFetchedJson tell concurrent loads apart. After a
     * configuration change the retained LiveData hands its latest bundle to the new observer, so a
     * result may arrive again. An unknown loadType starts no load.
     */
    protected fun fetchJson(url: String, id: Int, loadType: Int, returnType: Int, doChecksumCheckIfRemoteFetch: Boolean) {
        // viewModel
        val thisViewModel = ViewModelProviders.of(this).get(ViewModelLoadJson::class.java)

        if (!thisViewModel.data.hasObservers()) {
            thisViewModel.data.observe(this, Observer {

                val result = it.get("json")
                val url : String? = it.getString("URL", null)
                val loadType : Int = it.getInt("download_type", -1)
                val id: Int = it.getInt("load_id", -1)

                handleFetchedJson(url, id, loadType, result)
            })
        }

        when(loadType) {
            ViewModelLoadJson.LOAD_TYPE_LOCAL -> {
                thisViewModel.loadJsonLocally(url, returnType, id)
            }
            ViewModelLoadJson.LOAD_TYPE_REMOTE -> {
                thisViewModel.loadJsonFromRemote(url, returnType, doChecksumCheckIfRemoteFetch, id)
            }
             ViewModelLoadJson.LOAD_TYPE_REMOTE_AND_LOCAL -> {
                 thisViewModel.loadJsonFromRemoteAndLocally(url, returnType, doChecksumCheckIfRemoteFetch, id)
             }
        }
    }

    /**
     * Ties the view model's network LiveData to onNetworkChanged for this activity's lifecycle.
     */
    private fun observeNetwork() {
        viewModel.networkOnlineLiveData.observe(this, Observer<Boolean> { isOnline ->
            onNetworkChanged(
                isOnline
            )
        })
    }

    /**
     * Builds one alert per HTTP-style code: 403, 404, 500 and 417 have their own messages, and any
     * other code gets the server-error text. Only 417 uses the offline title and finishes the
     * activity on OK. A new error is dropped while the previous dialog is still showing.
     */
    private fun showErrorAlert(errorCode: Int) {
        if (noDataDialog == null || noDataDialog != null && !noDataDialog!!.isShowing) {
            val builder = AlertDialog.Builder(this)

            when (errorCode) {
                403 -> {
                    // Show Alert that the access was denied
                    builder.setMessage(getString(R.string.dialog_invalid_access))
                        .setTitle(getString(R.string.error_default_title)).setCancelable(true)
                        .setPositiveButton(getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
                }

                404 -> {
                    // Show Alert that the resource couldn't be found
                    builder.setMessage(getString(R.string.dialog_invalid_resource))
                        .setTitle(getString(R.string.error_default_title)).setCancelable(true)
                        .setPositiveButton(getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
                }

                500 -> {
                    // Show Alert that the server had an error
                    builder.setMessage(getString(R.string.dialog_invalid_server_response))
                        .setTitle(getString(R.string.error_default_title)).setCancelable(true)
                        .setPositiveButton(getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
                }

                417 -> {
                    // Show Alert that the Certificate is invalid
                    builder.setMessage(getString(R.string.dialog_invalid_certificate))
                        .setTitle(getString(R.string.dialog_offline_title)).setCancelable(true)
                        .setPositiveButton(getString(R.string.ok), object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                dialog.dismiss()
                                this@BaseActivity.finish()
                            }
                        })
                }

                else -> {
                    // Show Alert that the server had an error
                    builder.setMessage(getString(R.string.dialog_invalid_server_response))
                        .setTitle(getString(R.string.error_default_title)).setCancelable(true)
                        .setPositiveButton(getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
                }
            }

            noDataDialog = builder.create()
            noDataDialog?.show()
        }
    }

    /**
     * Handler() binds to the looper of the thread that creates it. The weak reference means a
     * message that is still pending does not keep a destroyed activity alive; in that case the
     * message is ignored. what 200 stores the URL and local path through the image content
     * provider and then shows the cached bitmap; what 400 only shows the cached bitmap.
     */
    class MyCallbackHandler(parent: BaseActivity) : Handler() {
        private val parent: WeakReference<BaseActivity> = WeakReference(parent)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            val parentActivity = parent.get()

            if (parentActivity != null) {

                if (msg.what == 200) {
                    val answerBundle = msg.data
                    if (answerBundle != null) {
                        val contentResolver = parentActivity.contentResolver

                        val url = answerBundle.getString("URL")
                        val localPath = answerBundle.getString("localpath")
                        // Bundle.getInt returns 0 when "view_id" is missing, and getImageViewById
                        // then looks up id 0.
                        val viewId = answerBundle.getInt("view_id")

                        // insert into database
                        val values = ContentValues()
                        values.put(ImageContract.ImageEntry.IMAGE_URL, url)
                        values.put(ImageContract.ImageEntry.IMAGE_LOCAL_PATH, localPath)

                        contentResolver.insert(ImageContract.ImageEntry.CONTENT_URI, values)

                        parentActivity.loadBitmapFromLruCache(url, viewId)
                    }
                } else if (msg.what == 400) {
                    val answerBundle = msg.data
                    if (answerBundle != null) {
                        parentActivity.loadBitmapFromLruCache(
                            answerBundle.getString("URL"),
                            answerBundle.getInt("view_id")
                        )
                    }
                }
            }
        }
    }

    /**
     * Handles only CONFIG_DOWNLOAD_INTENT broadcasts whose CONFIG_DOWNLOAD_STATUS is
     * "CONFIG_ERROR"; every other status is ignored. It holds the activity weakly, so nothing
     * happens once the activity has been collected.
     */
    class BaseBroadcastReceiver(parent: BaseActivity) : BroadcastReceiver() {

        private val parent: WeakReference<BaseActivity> = WeakReference(parent)

        override fun onReceive(context: Context, intent: Intent) {

            Log.d("TOMABE", "BaseActivity Broadcast received for " + intent.extras?.toString())

            if (intent.action != null && intent.action == "CONFIG_DOWNLOAD_INTENT") {
                val extras = intent.extras
                if (extras != null) {
                    val status = extras.getString("CONFIG_DOWNLOAD_STATUS")

                    if (status != null) {
                        val activity = parent.get()

                        when (status) {
                            "CONFIG_ERROR" -> {
                                // check the extra for the type of error
                                val typeOfError =
                                    extras.getInt("CONFIG_ERROR", -1)
                                // A missing CONFIG_ERROR extra defaults to -1 and is skipped; any
                                // code of 0 or above is passed to showErrorAlert.
                                if (typeOfError > -1 && activity != null) {
                                    // show an alert based on the typeOfError
                                    activity.showErrorAlert(typeOfError)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}

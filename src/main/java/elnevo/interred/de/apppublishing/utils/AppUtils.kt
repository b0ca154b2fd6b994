/*
 * Gathers app-wide helpers in one singleton. They pick the next start-up screen from kill-screen,
 * privacy, onboarding and push settings, and turn relative or absolute image addresses into server
 * addresses that carry a size, a focus point and an MD5 token built from a per-server salt. They
 * also run a once-a-day download of today's issue with notifications and a provider row, plus tree
 * searches, hashing, file naming, PDF thumbnails and toolbar tinting. Settings come from content
 * providers, DatabaseStandard, shared preferences and resource arrays. The image URL helpers come
 * in Context-based and database-based pairs that share the naming and hashing steps but find base
 * hosts and salts differently.
 */
package elnevo.interred.de.apppublishing.utils

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationCompat
import elnevo.interred.de.apppublishing.BaseActivity
import elnevo.interred.de.apppublishing.Constants
import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.exceptions.ServerErrorException
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract
import elnevo.interred.de.apppublishing.utils.contracts.ContentContract
import elnevo.interred.de.apppublishing.utils.contracts.ImageContract
import elnevo.interred.de.apppublishing.utils.contracts.PdfContract
import pridano.interred.de.datalibrary.data.DataObjectContentRefactored
import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.data.RegionData
import pridano.interred.de.datalibrary.data.old.UserLoginRefactored
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard
import pridano.interred.de.datalibrary.database.standard.entity.EntityUrl
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.shockwave.pdfium.PdfiumCore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.HashMap
import java.util.Random
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Kotlin object, so every member is reached as AppUtils.x and the fields below exist once per
 * process and are shared by all callers.
 */
object AppUtils {

    /**
     * Tag for the warnings logged when a downloaded or local file cannot be deleted.
     */
    private val TAG = AppUtils::class.java.simpleName
    /**
     * Channel id shared by the progress, success and error notifications of initAutoDownload; on
     * API 26 and above the channel is registered under this id before the first notify.
     */
    private var CHANNEL_ID = "AUTOMATIC DOWNLOAD CHANNEL"
    /**
     * One id for all auto-download notifications, so each later notify replaces the previous one
     * instead of adding a second entry.
     */
    private var NOTIFICATION_ID = 342

    // single thread on which the pdf thumbnails are created
    private val singleThreadContext: ExecutorCoroutineDispatcher by lazy { Executors.newSingleThreadExecutor().asCoroutineDispatcher() }

    /**
     * Returns true only when a context is given, a ConnectivityManager is available, there is an
     * active network and its type is Wi-Fi, mobile or Ethernet; a null context, no active network
     * or any other network type gives false.
     */
    fun isNetworkOnline(applicationContext: Context?): Boolean {
        var isNetworkOnline = false
        applicationContext?.let {
            val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // activeNetworkInfo is null when no network is active, in which case the flag stays
            // false.
            connectivityManager?.activeNetworkInfo?.let { activeNetworkInfo ->
                if (activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI || activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE || activeNetworkInfo.type == ConnectivityManager.TYPE_ETHERNET)
                    isNetworkOnline = true
            }
        }
        return isNetworkOnline
    }

    /**
     * A new Random is made per call, so there is no shared generator state between callers.
     */
    fun getRandom(lowerBoundary: Int, upperBoundary: Int): Int {
        val random = Random()
        val randomInt = random.nextInt(upperBoundary)
        // nextInt(upperBoundary) yields 0 to upper-1, which is folded into the range size and
        // shifted; with lower 5 and upper 10 the raw value 0..9 becomes 0..5 after % 6 and 5..10
        // after adding 5. upperBoundary must be positive or nextInt throws
        // IllegalArgumentException.
        return randomInt % (upperBoundary - lowerBoundary + 1) + lowerBoundary
    }

    /**
     * Reads the texture size stored as a string under texture_max_size in the given preferences; a
     * missing, empty or non-numeric value yields 0. Only the database-based URL builder uses this
     * variant.
     */
    private fun getMaxTextureSize(textureValuePreferences: SharedPreferences): Int {
        val maxTextureSizeStringFromPreferences = textureValuePreferences.getString("texture_max_size", "") ?: ""
        var maxTextureSizeFromPreferences = 0
        try {
            maxTextureSizeFromPreferences = maxTextureSizeStringFromPreferences.toInt()
        } catch (e: NumberFormatException) {
            // ignore and continue
        }

        return maxTextureSizeFromPreferences
    }


    /**
     * Returns the fully qualified class name of the screen that should follow currentActivity. It
     * first gathers flags (kill screen needed, privacy screen needed with its acceptance key,
     * product chooser, onboarding, push screen shown or enabled, installed feature modules) from
     * the database, the config provider, preferences, resources and the split-install manager,
     * then chooses by the name of the current screen. Unknown names, and the fallback, lead to the
     * phone or tablet main content screen as decided by isTablet.
     */
    fun getNextActivity(currentActivity: String, context: Context): String {
        var nextActivity = "elnevo.interred.de.apppublishing.MainContentActivity"
        val killVersions = ArrayList<String>()
        var killScreenNeeded = false
        var showGDPR = true
        var gdprDate: String? = null
        var showProductSelector = false
        var lastGdprVersion = 0
        val columns = arrayOf("version")
        // Kill-screen versions from the config provider; the cursor is read further down, after
        // the database check.
        val c = context.contentResolver.query(ConfigContract.KillScreenEntry.CONTENT_URI, columns, null, null, null)
        // A null database or a missing push_screen feature leaves showInitialPushScreen false,
        // which only matters when leaving the privacy screen.
        val databaseStandard = DatabaseStandard.getInstance(context)
        val daoFeatureWithConfig = databaseStandard?.daoFeatureConfigTable()
        val pushScreenConfig = daoFeatureWithConfig?.getFeatureWithConfigWithLabel("push_screen")
        val showInitialPushScreen = pushScreenConfig?.entityFeature?.enabled ?: false
        // The installed version code; kill-screen entries store versions as strings, so it is
        // compared via toString, e.g. version code 42 matches a row whose version is "42".
        val curVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionCode

        val daoKillScreen = databaseStandard?.daoKillScreen()
        val killScreens = daoKillScreen?.killScreenEntity
        var killScreenActive = false
        // Any database kill-screen row for the running version activates the kill screen; several
        // matching rows have the same effect as one.
        killScreens?.forEach {
            if (it.version == curVersion.toString()) {
                killScreenActive = true
            }
        }
        // The database result seeds the flag; the provider check below can only switch it on,
        // never back off.
        killScreenNeeded = killScreenActive

        // The push-screen flag defaults to false, so on a fresh install the push screen is still
        // pending.
        val prefs = context.getSharedPreferences("miscellaneous_preferences", Context.MODE_PRIVATE)
        val pushScreenShown = prefs.getBoolean("preference_push_screen_shown", false)
        // Onboarding counts as needed while the username_set property is empty or absent, since
        // the default passed in is "".
        val showOnboarding = UserConfigurationManager.getProperty(context, "username_set", "") == ""

        // The product chooser needs the target_chooser resource flag and is skipped once the push
        // screen has been shown.
        showProductSelector = context.resources.getBoolean(R.bool.target_chooser) && !pushScreenShown

        // Names of installed dynamic feature modules; only the presence of "UserManagement" is
        // checked, and it gates every route to the login screens.
        val splitInstallManager = SplitInstallManagerFactory.create(context)
        val installedFeatures = splitInstallManager.installedModules

        // A null cursor skips the provider check, leaving the database result in place; each row's
        // version is collected, then the cursor is closed.
        if (c != null) {
            if (c.count > 0) {
                c.moveToFirst()
                do {
                    killVersions.add(c.getString(c.getColumnIndex("version")))
                } while (c.moveToNext())
            }
            c.close()
            // Compare current app version and kill-versions
            val pInfo: PackageInfo? = try {
                context.packageManager.getPackageInfo(context.packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
            if (pInfo != null) {
                val version = pInfo.versionCode
                // String comparison against the collected versions, so the row text must be the
                // bare version code.
                if (killVersions.contains("" + version))
                    killScreenNeeded = true
            }
        }

        // Datenschutz
        val d = context.contentResolver.query(ConfigContract.DataProtectionEntry.CONTENT_URI, null, null, null, null)
        // Privacy entries: with rows, the smallest date string is kept; with no rows or a null
        // cursor the privacy screen is not shown at all.
        if (d != null) {
            if (d.count > 0) {
                d.moveToFirst()
                do {
                    val gdprId = d.getString(d.getColumnIndex("date"))
                    // compareTo() > 0 means the stored value sorts after the new one, so the
                    // earlier string wins; between two fixed-width dates like "YYYY-MM-DD", the
                    // older date is kept.
                    if (gdprDate == null || gdprDate.compareTo(gdprId) > 0) {
                        gdprDate = gdprId
                    }
                } while (d.moveToNext())
            } else {
                showGDPR = false
            }
            d.close()
            // The acceptance key combines the kept date with this version code, e.g. date part "D"
            // and version 42 give "gpdr_D42". A new version code therefore produces a new key to
            // check against.
            try {
                lastGdprVersion =
                    context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

        } else {
            showGDPR = false
        }

        // From the splash screen the checks go in this order: kill screen, product chooser,
        // privacy screen if the current key is not accepted, login if onboarding is needed and the
        // module is installed, main screen if the push screen was already shown, otherwise the
        // push screen.
        if (currentActivity == "SplashActivity") {
            if (killScreenNeeded) {
                nextActivity = "elnevo.interred.de.apppublishing.KillScreenActivity"
            } else if (showProductSelector) {
                nextActivity = "elnevo.interred.de.apppublishing.ChooseAppActivity"
            } else if (showGDPR && !UserConfigurationManager.hasGdprAccepted(context, "gpdr_$gdprDate$lastGdprVersion")) {
                nextActivity = "elnevo.interred.de.apppublishing.GDPRActivity"
            } else if (showOnboarding && installedFeatures.contains("UserManagement")) {
                nextActivity = if (isTablet(context)) "elnevo.interred.de.apppublishing.usermanagement.RegisterLoginActivityTablet" else "elnevo.interred.de.apppublishing.usermanagement.RegisterLoginActivity"
            } else if (pushScreenShown) {
                nextActivity = if (isTablet(context)) "elnevo.interred.de.apppublishing.MainContentActivityTablet" else "elnevo.interred.de.apppublishing.MainContentActivity"
            } else {
                nextActivity = "elnevo.interred.de.apppublishing.PushScreenActivity"
            }
        } else if (currentActivity == "OnboardingActivity") {
            if (installedFeatures.contains("UserManagement"))
                nextActivity = if (isTablet(context)) "elnevo.interred.de.apppublishing.usermanagement.RegisterLoginActivityTablet" else "elnevo.interred.de.apppublishing.usermanagement.RegisterLoginActivity"
            else
                nextActivity = if (isTablet(context)) "elnevo.interred.de.apppublishing.MainContentActivityTablet" else "elnevo.interred.de.apppublishing.MainContentActivity"
        } else if (currentActivity == "WelcomeScreenActivity") {
            nextActivity = "elnevo.interred.de.apppublishing.OnboardingActivity"
        } else if (currentActivity == "GDPRActivity") {
            // After the privacy screen the push screen appears only if it was never shown and the
            // push_screen feature is enabled; otherwise login if the module is installed, else the
            // main screen. The onboarding flag is not consulted on this path.
            nextActivity = if (!pushScreenShown && showInitialPushScreen) {
                "elnevo.interred.de.apppublishing.PushScreenActivity"
            } else if (installedFeatures.contains("UserManagement")) {
                if (isTablet(context)) "elnevo.interred.de.apppublishing.usermanagement.RegisterLoginActivityTablet" else "elnevo.interred.de.apppublishing.usermanagement.RegisterLoginActivity"
            } else {
                if (isTablet(context)) "elnevo.interred.de.apppublishing.MainContentActivityTablet" else "elnevo.interred.de.apppublishing.MainContentActivity"
            }
        } else if (currentActivity == "PushScreenActivity") {
            nextActivity = if (isTablet(context)) "elnevo.interred.de.apppublishing.MainContentActivityTablet" else "elnevo.interred.de.apppublishing.MainContentActivity"
        } else if (currentActivity == "ChooseAppActivity") {
            if (showGDPR && !UserConfigurationManager.hasGdprAccepted(context, "gpdr_$gdprDate$lastGdprVersion")) {
                nextActivity = "elnevo.interred.de.apppublishing.GDPRActivity"
            } else if (showOnboarding && installedFeatures.contains("UserManagement")) {
                nextActivity = if (isTablet(context)) "elnevo.interred.de.apppublishing.usermanagement.RegisterLoginActivityTablet" else "elnevo.interred.de.apppublishing.usermanagement.RegisterLoginActivity"
            } else if (pushScreenShown) {
                nextActivity = if (isTablet(context)) "elnevo.interred.de.apppublishing.MainContentActivityTablet" else "elnevo.interred.de.apppublishing.MainContentActivity"
            } else {
                nextActivity = "elnevo.interred.de.apppublishing.PushScreenActivity"
            }
        } else {
            // Any other screen name leads to the main content screen.
            nextActivity = if (isTablet(context)) "elnevo.interred.de.apppublishing.MainContentActivityTablet" else "elnevo.interred.de.apppublishing.MainContentActivity"
        }

        return nextActivity
    }

    /**
     * Context-based twin of the preferences variant above: reads texture_max_size from the
     * preferences file named "texture"; a null context, missing value or non-numeric value yields
     * 0.
     */
    private fun getMaxTextureSize(context: Context?): Int {
        if (context == null)
            return 0

        val preferences = context.getSharedPreferences("texture", Context.MODE_PRIVATE)
        val maxTextureSizeStringFromPreferences = preferences.getString("texture_max_size", "") ?: ""
        var maxTextureSizeFromPreferences = 0
        try {
            maxTextureSizeFromPreferences = maxTextureSizeStringFromPreferences.toInt()
        } catch (e: NumberFormatException) {
            // ignore and continue
        }

        return maxTextureSizeFromPreferences
    }

    /**
     * Scales a "WxH" resolution so that neither side exceeds the stored maximum, keeping the
     * aspect ratio and truncating to whole pixels. A null context, a string without exactly two
     * parts, or non-numeric parts return the input unchanged.
     */
    private fun correctResolutionIfBiggerThanMaxTextureSize(context: Context?, resolutionToBeChecked: String): String {

        if (context == null)
            return resolutionToBeChecked

        // dropLastWhile removes a trailing empty part, so "200x" becomes one part and is returned
        // as given.
        val resolutionParts = resolutionToBeChecked.split("x".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val correctedResolution: String
        if (resolutionParts.size == 2) {
            val maxTextureSize = getMaxTextureSize(context)
            val width = resolutionParts[0].toIntOrNull()
            val height = resolutionParts[1].toIntOrNull()
            if (width != null && height != null) {
                // The wider side is clamped when the width is over the limit and larger than the
                // height: max 2048 and "4000x3000" give "2048x1536", since 3000 × 2048 / 4000 =
                // 1536.
                if (width > maxTextureSize && width > height) {
                    correctedResolution = maxTextureSize.toString() + "x" + (height.toDouble() * (maxTextureSize.toDouble() / width.toDouble())).toInt()
                } else if (height > maxTextureSize) {
                    correctedResolution = (width.toDouble() * (maxTextureSize.toDouble() / height.toDouble())).toInt().toString() + "x" + maxTextureSize
                } else {
                    correctedResolution = resolutionToBeChecked
                }
            } else {
                return resolutionToBeChecked
            }
        } else {
            return resolutionToBeChecked
        }

        return correctedResolution
    }

    /**
     * Same clamping rules as the Context variant, but with the maximum passed in, so the
     * database-based builder needs no Context.
     */
    private fun correctResolutionIfBiggerThanMaxTextureSize(maxTextureSize: Int, resolutionToBeChecked: String): String {
        val resolutionParts = resolutionToBeChecked.split("x".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val correctedResolution: String
        if (resolutionParts.size == 2) {
            val width = resolutionParts[0].toIntOrNull()
            val height = resolutionParts[1].toIntOrNull()
            if (width != null && height != null) {
                if (width > maxTextureSize && width > height) {
                    correctedResolution = maxTextureSize.toString() + "x" + (height.toDouble() * (maxTextureSize.toDouble() / width.toDouble())).toInt()
                } else if (height > maxTextureSize) {
                    correctedResolution = (width.toDouble() * (maxTextureSize.toDouble() / height.toDouble())).toInt().toString() + "x" + maxTextureSize
                } else {
                    correctedResolution = resolutionToBeChecked
                }
            } else {
                return resolutionToBeChecked
            }
        } else {
            return resolutionToBeChecked
        }

        return correctedResolution
    }

    // $c is used in $getMaxTextureSize
    // onlyScale disables cropping according to params in original image
    fun buildUrlForImageWithMaxTextureSize(c: Context, url: String, onlyScale: Boolean): String {
        // Requests a square of the maximum texture size, e.g. 2048 gives "2048x2048"; the later
        // clamping leaves it unchanged because neither side is larger than the maximum.
        val maxTextureSize = getMaxTextureSize(c)
        val dimensions = "" + maxTextureSize + "x" + maxTextureSize

        return buildUrlForImage(c, url, dimensions, onlyScale)
    }

    // requestResolution e.g. "200x100"
    fun buildUrlForImageWithBaseUrl(c: Context, url: String, baseUrl: String, requestResolution: String, onlyScale: Boolean): String {
        // The relative path is resolved against the given base by NetworkUtils before the signed
        // image name is built.
        val absoluteUrl = NetworkUtils.buildNetworkUri(baseUrl, url).toString()

        return buildUrlForImage(c, absoluteUrl, requestResolution, onlyScale)
    }

    /**
     * Context-based signer: clamps the requested resolution, finds the scheme and host of the
     * image address, looks up that host's salt first in the supported-servers provider and then in
     * the server and salts resource arrays, and, only if the host is known, rewrites the last path
     * segment into a size- and focus-coded name with an MD5 token folder. Unknown hosts return the
     * address unchanged, apart from a relative one being made absolute.
     */
    fun buildUrlForImage(c: Context?, url: String, requestResolution: String, onlyScale: Boolean): String {
        var url = url
        var requestResolution = requestResolution

        if (c == null)
            return url

        // The clamped resolution supplies the w and h values written into the image name.
        requestResolution = correctResolutionIfBiggerThanMaxTextureSize(c, requestResolution)

        // Servers and salts are collected into two parallel lists, one entry each per row, so the
        // same index links an address to its salt; a null salt is stored as "".
        val projection = arrayOf("server_adress", "salt")
        var currSchemeAndHost = ""
        var pdfCursor = c.contentResolver.query(ConfigContract.SupportedServersEntry.CONTENT_URI, projection, null, null, null)
        var saltForAdress = ""
        var hasLoadedUrl = false
        val existingServerAdresses = ArrayList<String>()
        val existingServerSalts = ArrayList<String>()
        if (pdfCursor != null) {
            if (pdfCursor.count > 0) {
                pdfCursor.moveToFirst()
                do {
                    val curServerAdress = pdfCursor.getString(pdfCursor.getColumnIndex("server_adress"))
                    val curSaltForAdress = pdfCursor.getString(pdfCursor.getColumnIndex("salt")) ?: ""
                    existingServerSalts.add(curSaltForAdress)
                    existingServerAdresses.add(curServerAdress)
                } while (pdfCursor.moveToNext())
            }
            pdfCursor.close()
        }

        // For a full address the host part is protocol plus "://" plus host only, so any port or
        // path is not part of the comparison below; a malformed address leaves an empty host that
        // matches no server.
        if (url.startsWith("http")) { // Check if the url we got is a full URL (starting with http) -> just needs to be downloaded
            try {
                val curURL = URL(url)
                currSchemeAndHost = curURL.protocol + "://" + curURL.host
            } catch (e: MalformedURLException) {
                Log.e("URLError", e.message)
                currSchemeAndHost = ""
            } catch (e: RuntimeException) {
                Log.e("URLError", e.message)
                currSchemeAndHost = ""
            }

        } else {
            // For a relative address the base comes from the url provider rows keyed base or
            // currSchemeAndHost; the last row read wins, and the joined address replaces url.
            pdfCursor = c.contentResolver.query(ConfigContract.UrlEntry.CONTENT_URI, arrayOf("KEY", "VALUE"), "KEY = ? OR KEY = ?", arrayOf("base", "currSchemeAndHost"), null)
            if (pdfCursor != null) {
                if (pdfCursor.count > 0) {
                    pdfCursor.moveToFirst()
                    do {
                        // every row overrides the previous one, so the last entry is used
                        currSchemeAndHost = pdfCursor.getString(pdfCursor.getColumnIndex("VALUE"))
                    } while (pdfCursor.moveToNext())
                }
                pdfCursor.close()
            }

            url = NetworkUtils.buildNetworkUri(currSchemeAndHost, url).toString()

        }

        if (currSchemeAndHost.endsWith("/")) {
            currSchemeAndHost = currSchemeAndHost.substring(0, currSchemeAndHost.length - 1)
        }

        for (serverAddress in existingServerAdresses) {

            val adress = if (serverAddress.endsWith("/")) serverAddress.substring(0, serverAddress.length - 1) else serverAddress

            // Provider servers are matched by exact equality after trimming, not by prefix, so a
            // server entry with a path never matches.
            if (currSchemeAndHost == adress) {

                // indexOf returns the first equal entry, so with duplicate addresses the salt of
                // the first one is used; the bounds check relies on both lists having grown
                // together.
                val index = existingServerAdresses.indexOf(serverAddress)
                if (index > -1 && index < existingServerSalts.size) {

                    saltForAdress = existingServerSalts[index]
                    hasLoadedUrl = true
                    break
                }
            }
        }

        // The resource arrays are searched only when no non-empty salt was found. A provider match
        // whose salt is empty therefore still falls through to them, and an index beyond the salts
        // array is skipped.
        if (saltForAdress == "") {
            val pdfServers = c.resources.getStringArray(R.array.server)
            val salts = c.resources.getStringArray(R.array.salts)

            for (i in pdfServers.indices) {

                val adress = if (pdfServers[i].endsWith("/")) pdfServers[i].substring(0, pdfServers[i].length - 1) else pdfServers[i]

                if (currSchemeAndHost == adress) {
                    if (i < salts.size) {
                        saltForAdress = salts[i]
                        hasLoadedUrl = true
                        break
                    }
                }
            }
        }

        // Only addresses of a known server are rewritten; everything else keeps its current form.
        if (hasLoadedUrl) {
            val imageSizeParts = requestResolution.split("x".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // The last path segment, including any query, is the image name. A name already shaped
            // like m_w…_h…_ or mb_w…_h…_ is left as it is, so passing an already built address
            // through again does not change it.
            var nameToUse = url.substring(url.lastIndexOf('/') + 1, url.length)

            // against hashing hashes
            if (!Regex("(m|mb)+_w[0-9]+_h[0-9]+_(.)*").matches(nameToUse)) {
                // find out height/width
                val width: String?
                val height: String?

                if (imageSizeParts[0].contains(".")) {
                    // The size parts are expected as "WxH"; a fractional part is cut at the dot,
                    // so "200.5" becomes "200".
                    width = imageSizeParts[0].substring(0, imageSizeParts[0].indexOf('.'))
                } else {
                    width = imageSizeParts[0]
                }

                if (imageSizeParts[1].contains(".")) {
                    height = imageSizeParts[1].substring(0, imageSizeParts[1].indexOf('.'))
                } else {
                    height = imageSizeParts[1]
                }

                // E.g. width "200" and height "100" give "w200_h100".
                val originalSizePart = "w"+width+"_"+"h"+height

                val imageName: String
                // If the name does not already start with x<digits>_y<digits>, focus values are
                // taken from its query parameters emphasis_x and emphasis_y, each defaulting to 0.
                if (!Regex("x[0-9]*_y[0-9]*(.)*").matches(nameToUse)) {
                    // get x, y

                    val imageSizeParams = arrayOf("emphasis_x", "emphasis_y")
                    val imageSizeParamsValues = intArrayOf(0, 0)

                    for (i in imageSizeParams.indices) {
                        if (nameToUse.contains(imageSizeParams[i])) {
                            // A value runs from the parameter name to the next '&' or the end of
                            // the name, and everything after '=' is parsed. For
                            // "pic.jpg?emphasis_x=30&emphasis_y=70" this gives x 30 and y 70; a
                            // missing or non-numeric value stays 0.
                            val endOfCurParamIndex = if (nameToUse.indexOf('&', nameToUse.indexOf(imageSizeParams[i])) > 0) nameToUse.indexOf('&', nameToUse.indexOf(imageSizeParams[i])) else nameToUse.length
                            val startOfCurParamIndex = nameToUse.indexOf(imageSizeParams[i])
                            val curParam = nameToUse.substring(startOfCurParamIndex, endOfCurParamIndex)
                            val curParamValue = curParam.substring(curParam.indexOf('=') + 1, curParam.length)
                            try {
                                imageSizeParamsValues[i] = Integer.parseInt(curParamValue)
                            } catch (e: NumberFormatException) {
                                // Fall back to default value
                                imageSizeParamsValues[i] = 0
                            }

                        }
                    }

                    // don't contain x & y params
                    if (nameToUse.contains("?")) {
                        // The query is dropped so only the file name goes into the new name, e.g.
                        // "pic.jpg".
                        nameToUse = nameToUse.substring(0, nameToUse.indexOf('?'))
                    }

                    // E.g. "w200_h100_x30_y70_pic.jpg"; a name without focus parameters becomes
                    // "w200_h100_x0_y0_pic.jpg".
                    imageName = originalSizePart+ "_x" + imageSizeParamsValues[0] + "_y" + imageSizeParamsValues[1] + "_" + nameToUse
                } else {
                    // already contain x & y params
                    imageName = originalSizePart+ "_" + nameToUse
                }

                // The prefix "mb_" marks a scale-only request and "m_" a cropped one; both are
                // part of the hashed text, so the two variants get different tokens.
                val stringToAddToHashTemp: String
                if (onlyScale)
                    stringToAddToHashTemp = "mb_" + imageName
                else
                    stringToAddToHashTemp = "m_" + imageName

                // New token: the folder "tok_" plus the lowercase MD5 hex of "<prefixed
                // name>_<salt>" is put in front of the name, giving ".../tok_<32
                // hex>/m_w200_h100_x30_y70_pic.jpg".
                if (!url.contains("tok_")) { // do not recalculated hash if it is already inside the path!

                    val stringToHash = stringToAddToHashTemp + "_" + saltForAdress
                    val stringToHashWithPrecalculatedHashPrefix = "tok_" + md5(stringToHash) + "/"
                    url = url.substring(0, url.lastIndexOf('/') + 1) + stringToHashWithPrecalculatedHashPrefix + stringToAddToHashTemp

                } else {
                    // avoid hashing the hash! Because it is already inside the image url
                    val stringToHashWithPrecalculatedHashPrefix = stringToAddToHashTemp
                    // When "tok_" appears anywhere in the address, only the last segment is
                    // replaced by the prefixed name and the existing token folder is kept.
                    url = url.substring(0, url.lastIndexOf('/') + 1) + stringToHashWithPrecalculatedHashPrefix
                }
            }
        }

        return url
    }

    // onlyScale disables cropping according to params in original image
    fun buildUrlForImageWithMaxTextureSize(database: DatabaseStandard, resources: Resources, textureValuePreferences: SharedPreferences, url: String, onlyScale: Boolean): String {
        // Database-based entry point: the maximum comes from the given preferences, and a square
        // of that size is requested, just as in the Context variant.
        val maxTextureSize = getMaxTextureSize(textureValuePreferences)
        val dimensions = "" + maxTextureSize + "x" + maxTextureSize

        return buildUrlForImage(database, resources, maxTextureSize, url, dimensions, onlyScale)
    }

    /**
     * Database-based signer: the base host comes from the url table, else from R.string.base_url.
     * Known servers and salts come from the supported-servers table, each list falling back to its
     * resource array when empty. A server counts as found when its address is contained anywhere
     * in the image address. Naming and hashing then follow the Context variant, except for how the
     * salt is picked.
     */
    private fun buildUrlForImage(database: DatabaseStandard, resources: Resources, maxTextureSize: Int, url: String, requestResolution: String, onlyScale: Boolean): String {
        var url = url

        val correctedRequestResolution = correctResolutionIfBiggerThanMaxTextureSize(maxTextureSize, requestResolution)

        var currSchemeAndHost: String? = null

        if (!url.startsWith("http")) { // Check if the url we got is a full URL (starting with http) -> just needs to be downloaded or if it is a partial url
            // The rows are requested only for relative addresses; for full addresses
            // currSchemeAndHost stays null and the resource base is used further down only as an
            // extra known server.
            val mixedEntityUrls = database.daoUrlTable().getMultipleEntityUrlWithKeys(arrayOf("base", "currSchemeAndHost"))
            for (entityUrl in mixedEntityUrls) {
                // A currSchemeAndHost row always overwrites, while a base row is taken only if
                // nothing was set yet. So rows [base A, currSchemeAndHost B] and
                // [currSchemeAndHost B, base A] both give B.
                if ("base" == entityUrl.key && currSchemeAndHost == null || "currSchemeAndHost" == entityUrl.key) {
                    currSchemeAndHost = entityUrl.value
                }
            }
        }

        // The resource base is used when no table row was found or the address was already
        // absolute.
        if (currSchemeAndHost == null) {
            currSchemeAndHost = resources.getString(R.string.base_url)
            if (currSchemeAndHost == null) {
                return url
            }
        }
        if (!url.startsWith("http")) {
            if (url.startsWith("/")) {
                url = url.substring(1, url.length)
            }
            // A leading slash is removed first, then the path is appended as already-encoded text,
            // so "/img/a.jpg" on base S becomes S + "/img/a.jpg" without re-escaping.
            url = Uri.parse(currSchemeAndHost).buildUpon().appendEncodedPath(url).build().toString()
        }

        // Addresses and salts are parallel lists filled from the same rows; a salt may be null
        // here.
        val knownServerAdresses = mutableListOf<String>()
        val salts = mutableListOf<String?>()
        database.daoSupportedServersTable().allSupportedServers.forEach {
            salts.add(it.salt)
            knownServerAdresses.add(it.serveradress)
        }
        val serverArray = resources.getStringArray(R.array.server)
        val saltArray = resources.getStringArray(R.array.salts)
        // The two fallbacks are independent: an empty table fills both lists from the resource
        // arrays, which are themselves paired by index.
        if (salts.isEmpty()) {
            val defaultSalts = resources.getStringArray(R.array.salts)
            salts.addAll(defaultSalts)
        }
        if (knownServerAdresses.isEmpty()) {
            val defaultAdresses = resources.getStringArray(R.array.server)
            knownServerAdresses.addAll(defaultAdresses)
        }
        // The current base host is appended when missing. As it usually has no salt at its index,
        // an address on that host is treated as found but with an empty salt.
        if (!knownServerAdresses.contains(currSchemeAndHost)) {
            knownServerAdresses.add(currSchemeAndHost!!)
        }

        var saltForAdress = ""
        var serverAdressHasBeenFound = false

        // The first known address contained in the image address wins; the list order (table or
        // resource order, then the appended base) decides between overlapping entries.
        for (knownServerAdress in knownServerAdresses) {

            // The salt is taken only when its index exists and the entry is non-null; otherwise
            // the else-branch still marks the server as found, and the salt stays "".
            if (url.contains(knownServerAdress) && salts.size > knownServerAdresses.indexOf(knownServerAdress) && salts.getOrNull(knownServerAdresses.indexOf(knownServerAdress)) != null) {
                saltForAdress = salts[knownServerAdresses.indexOf(knownServerAdress)] ?: ""
                serverAdressHasBeenFound = true
                break
            } else if (url.contains(knownServerAdress)) {

                serverAdressHasBeenFound = true
                break
            }
        } // END salts foreach

        // With no contained server address, the address is returned after only the base-joining
        // step.
        if (serverAdressHasBeenFound) {
            val imageSizeParts = correctedRequestResolution.split("x".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Same name handling as the Context variant: the last segment including the query,
            // left unchanged when it already has the m_/mb_ size form.
            var nameToUse = url.substring(url.lastIndexOf('/') + 1, url.length)
            // against hashing hashes
            if (!Regex("(m|mb)+_w[0-9]+_h[0-9]+_(.)*").matches(nameToUse)) {
                // find out height/width
                val width: String?
                val height: String?

                if (imageSizeParts[0].contains(".")) {
                    width = imageSizeParts[0].substring(0, imageSizeParts[0].indexOf('.'))
                } else {
                    width = imageSizeParts[0]
                }

                if (imageSizeParts[1].contains(".")) {
                    height = imageSizeParts[1].substring(0, imageSizeParts[1].indexOf('.'))
                } else {
                    height = imageSizeParts[1]
                }

                // E.g. "w2048_h2048" when the request was the square texture maximum.
                val originalSizeParameters = "w"+width+"_"+"h"+height

                val imageName: String
                if (!Regex("x[0-9]*_y[0-9]*(.)*").matches(nameToUse)) {
                    // get x, y

                    val imageSizeParams = arrayOf("emphasis_x", "emphasis_y")
                    val imageSizeParamsValues = intArrayOf(0, 0)

                    for (i in imageSizeParams.indices) {
                        if (nameToUse.contains(imageSizeParams[i])) {
                            // Focus values are read exactly as in the Context variant: up to the
                            // next '&', after the '=', 0 on parse failure.
                            val endOfCurParamIndex = if (nameToUse.indexOf('&', nameToUse.indexOf(imageSizeParams[i])) > 0) nameToUse.indexOf('&', nameToUse.indexOf(imageSizeParams[i])) else nameToUse.length
                            val startOfCurParamIndex = nameToUse.indexOf(imageSizeParams[i])
                            val curParam = nameToUse.substring(startOfCurParamIndex, endOfCurParamIndex)
                            val curParamValue = curParam.substring(curParam.indexOf('=') + 1, curParam.length)
                            try {
                                imageSizeParamsValues[i] = Integer.parseInt(curParamValue)
                            } catch (e: NumberFormatException) {
                                // Fall back to default value
                                imageSizeParamsValues[i] = 0
                            }

                        }
                    }

                    // don't contain x & y params
                    if (nameToUse.contains("?")) {
                        nameToUse = nameToUse.substring(0, nameToUse.indexOf('?'))
                    }

                    // E.g. "w2048_h2048_x0_y0_pic.jpg" for a name without focus parameters.
                    imageName = originalSizeParameters + "_x" + imageSizeParamsValues[0] + "_y" + imageSizeParamsValues[1] + "_" + nameToUse
                } else {
                    // already contain x & y params
                    imageName = originalSizeParameters + "_" + nameToUse
                }

                // "mb_" for scale-only, "m_" otherwise; this prefixed name is both the hashed text
                // and the new last segment.
                val stringToAddToHashTemp: String
                if (onlyScale)
                    stringToAddToHashTemp = "mb_" + imageName
                else
                    stringToAddToHashTemp = "m_" + imageName

                // a found salt is replaced by the configured salt of the server contained in the url
                val stringToAddToHash = if (saltForAdress != "") {
                    // The resource arrays are searched for the first server contained in the
                    // address, and its salt at the same index is used; if none is contained, the
                    // salt is "".
                    var salt = ""

                    for (i in serverArray.indices) {
                        if (url.contains(serverArray[i])) {
                            salt = saltArray[i]
                            break
                        }
                    }
                    salt

                } else {
                    // With no table salt found, the empty string is used, so the hash input ends
                    // in "_" with nothing after it.
                    saltForAdress
                }

                // New token from MD5 of "<prefixed name>_<salt>", placed as a "tok_<hex>/" folder
                // in front of the prefixed name.
                if (!url.contains("tok_")) { // do not recalculated hash if it is already inside the path!

                    val stringToHash = stringToAddToHashTemp + "_" + stringToAddToHash
                    val stringToHashWithPrecalculatedHashPrefix = "tok_" + md5(stringToHash) + "/"
                    url = url.substring(0, url.lastIndexOf('/') + 1) + stringToHashWithPrecalculatedHashPrefix + stringToAddToHashTemp

                } else {
                    // avoid hashing the hash! Because it is already inside the image url
                    val stringToHashWithPrecalculatedHashPrefix = stringToAddToHashTemp
                    // An address that already carries a token folder only gets its last segment
                    // replaced.
                    url = url.substring(0, url.lastIndexOf('/') + 1) + stringToHashWithPrecalculatedHashPrefix
                }
            }
        }

        return url
    }

    /**
     * Full addresses are returned untouched; relative ones are resolved against baseUrl and then
     * passed on, so a result that is still relative is completed from the stored base.
     */
    fun buildUrlForImageWithBaseUrlInOriginalSize(c: Context, url: String, baseUrl: String): String {

        if (!url.startsWith("http")) { // Check if the url we got is a full URL (starting with http) -> just needs to be downloaded or if it is a partial url

            val absolutedBaseUrl = NetworkUtils.buildNetworkUri(baseUrl, url).toString()

            return buildUrlForImageInOriginalSize(c, absolutedBaseUrl)

        } else {
            return url
        }

    }

    /**
     * Makes a relative address absolute without any size, focus or token part. The base is the
     * last url provider row keyed base or currSchemeAndHost; with no rows or a null cursor the
     * address is returned as given.
     */
    fun buildUrlForImageInOriginalSize(c: Context, url: String): String {
        var url = url

        if (!url.startsWith("http")) { // Check if the url we got is a full URL (starting with http) -> just needs to be downloaded or if it is a partial url
            val projection = arrayOf("VALUE", "KEY")
            val selectionArgs = arrayOf("base", "currSchemeAndHost")
            // The cursor is named c and hides the Context parameter inside this block.
            val c = c.contentResolver.query(ConfigContract.UrlEntry.CONTENT_URI, projection, "KEY = ? OR KEY = ?", selectionArgs, null)
            if (c != null) {
                if (c.count > 0) {
                    c.moveToFirst()
                    var baseUrl: String?
                    do {
                        // every row overrides the previous one, so the last entry is used
                        baseUrl = c.getString(c.getColumnIndex("VALUE"))
                        // The loop advances before checking isAfterLast, so every row is read once
                        // and the last row's value stays in baseUrl.
                        c.moveToNext()
                    } while (!c.isAfterLast)

                    if (!url.startsWith("http")) {
                        if (url.startsWith("/")) {
                            url = url.substring(1, url.length)
                        }
                        // The leading slash is stripped, then the path is appended as encoded
                        // text, as in the database signer.
                        url = Uri.parse(baseUrl).buildUpon().appendEncodedPath(url).build().toString()
                    }
                }
                c.close()
            }
        }

        return url
    }

    /**
     * Database twin of the Context variant: full addresses return unchanged, relative ones are
     * resolved against baseUrl and then passed on to be completed from the url table.
     */
    fun buildUrlForImageWithBaseUrlInOriginalSize(database: DatabaseStandard, url: String, baseUrl: String): String {

        if (!url.startsWith("http")) { // Check if the url we got is a full URL (starting with http) -> just needs to be downloaded or if it is a partial url

            val absolutedBaseUrl = NetworkUtils.buildNetworkUri(baseUrl, url).toString()

            return buildUrlForImageInOriginalSize(database, absolutedBaseUrl)

        } else {
            return url
        }

    }

    /**
     * Makes a relative address absolute from the url table, without size or token parts; with no
     * usable row the address is returned as given.
     */
    private fun buildUrlForImageInOriginalSize(database: DatabaseStandard, url: String): String {
        var url = url

        if (!url.startsWith("http")) { // Check if the url we got is a full URL (starting with http) -> just needs to be downloaded or if it is a partial url

            var baseUrl: String? = null
            val selectionArgs = arrayOf("currSchemeAndHost", "base")
            val allUrls = database.daoUrlTable().getMultipleEntityUrlWithKeys(selectionArgs)

            // a first base entry is replaced by the entry following it
            for (entityUrl in allUrls) {
                // The first row is taken if it is a base row and the loop goes on; any other row,
                // or a later row after the first, is taken and ends the loop. So [base A,
                // currSchemeAndHost B] gives B, [currSchemeAndHost B, base A] gives B, and a
                // single base row gives A.
                if ("base" == entityUrl.key && baseUrl == null) {
                    baseUrl = entityUrl.value
                } else {
                    baseUrl = entityUrl.value
                    break
                }
            }

            // A null base, when the table has no matching rows, leaves the address unchanged.
            baseUrl?.let { baseHost ->
                if (!url.startsWith("http")) {
                    if (url.startsWith("/")) {
                        url = url.substring(1, url.length)
                    }
                    url = Uri.parse(baseHost).buildUpon().appendEncodedPath(url).build().toString()
                }
            }

        }

        return url
    }


    /**
     * Collects every descendant of data whose type equals the given value, in depth-first
     * pre-order (a node before its own descendants); data itself is not tested.
     */
    fun deepScanForType(data: DataObjectRefactored, type: Int): ArrayList<DataObjectRefactored> {
        val found = ArrayList<DataObjectRefactored>()
        data.children?.forEach {
            if (it.type == type) {
                found.add(it)
            }
            // The size test reads data's list, which is non-empty whenever the loop runs, so
            // recursion happens exactly when the child has a non-null children list.
            if (it.children != null && data.children!!.size > 0) {
                found.addAll(deepScanForType(it, type))
            }
        }
        return found
    }

    /**
     * Converts dp to px by the screen density and truncates, e.g. 16 dp at density 2.0 gives 32 px
     * and 15 dp at 1.5 gives 22 px (22.5 truncated).
     */
    fun dp2px(resource: Resources, dp: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resource.displayMetrics).toInt()
    }

    fun px2dp(resource: Resources, px: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, px, resource.displayMetrics)
    }

    /**
     * Builds the login payload: a JSON object with quoted username and password plus a "hash"
     * field holding the SHA-512 hex of checksum + username + password. The JSON is Base64-encoded
     * without line breaks, and one random letter from the eight-letter list is inserted at
     * position 5.
     */
    @Throws(UnsupportedEncodingException::class, NoSuchAlgorithmException::class)
    fun createLoginHash(username: String, password: String, checksum: String): String {

        // JSONObject.quote escapes quotes and backslashes in the credentials, so their content
        // cannot end the JSON strings early; the hash input has no separators, so order matters.
        val jsonString = "{ \"username\":${JSONObject.quote(username)}, \"password\":${JSONObject.quote(password)}, \"hash\":\"${sha512(checksum+username+password)}\"}"

        val charset: Charset = Charset.forName("UTF-8")
        val byteArray = jsonString.toByteArray(charset)
        // NO_WRAP keeps the result on one line, so the fixed insert position always falls inside
        // the first line of the encoded text.
        val hashedBytesArray = Base64.encode(byteArray, Base64.NO_WRAP)

        val hashedJsonHash = String(hashedBytesArray, Charsets.UTF_8)

        val aS = arrayOf("a", "b", "c", "d", "e", "x", "y", "z")

        val resultStringBuilder = StringBuilder()

        // Characters 0–4 are copied, then the random letter, then the rest from index 5. A reader
        // must drop the sixth character before decoding, and the encoded JSON is always much
        // longer than five characters.
        resultStringBuilder.append(hashedJsonHash.substring(0, 5))
                .append(aS[(Math.random() * aS.size).toInt()])
                .append(hashedJsonHash.substring(5, hashedJsonHash.length))

        return resultStringBuilder.toString()
    }

    /**
     * Repeatedly divides by 1024 with rounding until the value is 1024 or less, and names the unit
     * by the number of divisions.
     */
    fun formatByteToHumanReadable(input: Long): String {
        var value = input
        val units = arrayOf("byte", "kB", "MB", "GB")

        var k = 0
        while (value > 1024) {
            // Each step rounds to the nearest whole number (ties to even), e.g. 1536 → 1.5 → 2
            // "kB"; 5 000 000 → 4882.8 → 4883 → 4.77 → 5 "MB". Exactly 1024 is not divided and
            // prints "1024 byte".
            value = Math.rint((value * 1f / 1024).toDouble()).toFloat().toLong()
            k++
        }

        // k is the number of divisions and indexes the units array: 0 byte, 1 kB, 2 MB, 3 GB.
        return "$value ${units[k]}"
    }

    /**
     * A BitmapDrawable hands back its own bitmap; any other drawable is drawn once into a new
     * ARGB_8888 bitmap of its intrinsic size.
     */
    fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        }

        // Drawables without an intrinsic size report -1, for which createBitmap throws
        // IllegalArgumentException, so only sized drawables are supported.
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        return bitmap
    }

    /**
     * Deletes the file "sd" in the cache directory; the separator is added only when the path does
     * not already end with "/", and a missing file is ignored.
     */
    fun clearOldUserLogin(cacheDir: File) {
        val path = cacheDir.absolutePath
        val f: File
        if (path.endsWith("/")) {
            f = File(cacheDir.toString() + "sd")
        } else {
            f = File(cacheDir.toString() + "/sd")
        }
        if (f.exists()) {
            f.delete()
        }
    }

    /**
     * Reads one serialized object from the cache file "sd" through CustomObjectInputStream. It
     * returns it only if it is a UserLoginRefactored; a missing file, an I/O error, an unknown
     * class or another object type all yield null.
     */
    fun getOldUserLogin(cacheDir: File): UserLoginRefactored? {
        var o: Any? = null
        var userLogin: UserLoginRefactored? = null

        val path = cacheDir.absolutePath
        val f: File
        f = if (path.endsWith("/")) {
            File(cacheDir.toString() + "sd")
        } else {
            File(cacheDir.toString() + "/sd")
        }

        if (f.exists()) {
            var ois: ObjectInputStream? = null
            var fis: FileInputStream? = null
            try {
                fis = FileInputStream(f)
                // If opening fails, the file stream is closed here and ois stays null, so the
                // reading block below is skipped.
                ois = CustomObjectInputStream(fis)
            } catch (e: IOException) {
                try {
                    fis?.close()
                } catch (closeException: IOException) {
                    closeException.printStackTrace()
                }
                e.printStackTrace()
            }

            if (ois != null) {
                try {
                    o = ois.readObject()
                } catch (e: ClassNotFoundException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                // A successfully read object of another type is dropped without any message.
                if (o is UserLoginRefactored)
                    userLogin = o

                try {
                    ois.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }

        return userLogin
    }


    /**
     * Checks whether the auto download already ran today.
     */
    fun autoDownloadDidAlreadyRun(context: Context): Boolean {
        // Today's key joins the year, the zero-based month index and the day of month without
        // padding, e.g. month index 2 and day 5 append "25". It must match the format written by
        // initAutoDownload.
        val cal = GregorianCalendar()
        val today = "" + cal.get(Calendar.YEAR) + cal.get(Calendar.MONTH) + cal.get(Calendar.DAY_OF_MONTH)
        UserConfigurationManager.readPreferredEdition(context)
        return UserConfigurationManager.autoDownloadLastRun(context) == today
    }


    /**
     * Once per day when auto-download is on: loads the kiosk JSON, takes the first issue published
     * today and its detail JSON, then picks the content for the preferred edition. If the user has
     * a matching access group and no row for that PDF exists yet, it downloads the PDF to app
     * storage, shows progress and result notifications, and inserts a PdfContract row. All network
     * and file work runs on the calling thread.
     */
    fun initAutoDownload(context: Context, uri: Uri) {
        // When auto-download is switched off, nothing happens, not even the analytics event.
        if (UserConfigurationManager.getAutoDownloadActive(context)) {
            // The event is logged on every call while the feature is on, including calls on a day
            // it already ran.
            Answers.getInstance().logCustom(CustomEvent("Autodownload Start"))
            val cal = GregorianCalendar.getInstance()
            val today = "" + cal.get(Calendar.YEAR) + cal.get(Calendar.MONTH) + cal.get(Calendar.DAY_OF_MONTH)
            val prefDefaultEdition = UserConfigurationManager.readPreferredEdition(context)
            if (UserConfigurationManager.autoDownloadLastRun(context) != today) {
                // The run date is saved before the network checks, so a day skipped for lack of
                // Wi-Fi or a failed download still counts as done and is not retried that day.
                UserConfigurationManager.setAutodownloadLastRun(context, today)
                val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                if (connManager is ConnectivityManager) {
                    val networkInfo = connManager.activeNetworkInfo
                    if (UserConfigurationManager.getAutoDownloadWifiOnly(context)) {
                        // In Wi-Fi-only mode a missing network or any type other than Wi-Fi and
                        // Ethernet ends the run; mobile data is accepted only when that setting is
                        // off.
                        if (networkInfo == null || networkInfo.type != ConnectivityManager.TYPE_WIFI && networkInfo.type != ConnectivityManager.TYPE_ETHERNET) {
                            return
                        }
                    }
                    // A copy of the user's permissions, compared later against the content's
                    // access groups.
                    val curUserPermissions = ArrayList(UserConfigurationManager.getUserPermissions(context))

                    val database = DatabaseStandard.getInstance(context)
                    val htAccess = database?.daoHtAccessTable()?.getHtAccessByBaseUrl("${uri.scheme}://${uri.authority}")
                    val htAccessData = HashMap<String, String>()
                    if (htAccess != null) {
                        htAccessData["HT_ACCESS_USERNAME"] = htAccess.username
                        htAccessData["HT_ACCESS_PASSWORD"] = htAccess.password
                    }


                    var kioskResult: String? = null
                    try {
                        // A network or server error leaves kioskResult null, which ends the run
                        // without a notification.
                        kioskResult = NetworkUtils.loadJsonFromRemote(uri.toString(), context.getString(R.string.server_preferred_request_method), false, htAccessData)
                    } catch (e: IOException) {
                        // nothing is downloaded without kiosk data
                    } catch (e: ServerErrorException) {
                        // nothing is downloaded without kiosk data
                    }

                    val issue: DataObjectRefactored?
                    issue = run take@{
                        if (kioskResult != null) {
                            JSONParser.transformJsonToDataObject(kioskResult)?.dataObject?.let { dataObject ->
                                dataObject.children?.let { childs ->
                                    if (childs.size > 0) {
                                        childs[0]?.children?.forEach { innerChild ->
                                            innerChild?.meta?.publication_timestamp?.let { pubDate ->
                                                if (isDateStringEqualsToToday(pubDate)) {
                                                    return@take innerChild
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        null
                    }

                    var curContentDataObject: DataObjectRefactored? = null
                    // The issue's meta url points to the detail JSON, which lists the content
                    // variants per region.
                    if (issue != null) {
                        val curMainUrl = issue.meta?.url
                        if (curMainUrl != null) {
                            val curPdfUri = Uri.parse(curMainUrl)
                            var detailResult: String? = null
                            try {
                                detailResult = NetworkUtils.loadJsonFromRemote(curPdfUri.toString(), context.getString(R.string.server_preferred_request_method), true, htAccessData)
                            } catch (e: IOException) {
                                // nothing is downloaded without issue data
                            } catch (e: ServerErrorException) {
                                // nothing is downloaded without issue data
                            }

                            if (detailResult != null) {
                                val detailDataObject = JSONParser.transformJsonToDataObject(detailResult)?.dataObject
                                val children = detailDataObject?.children
                                if (children != null && children.size > 0) {
                                    for (innerChild in children) {
                                        // With no preferred edition, every child is assigned and
                                        // the loop does not stop, so the last child wins; with
                                        // one, the first child whose region_ids contain it is
                                        // taken, and none matching leaves the content null.
                                        if (prefDefaultEdition == null || prefDefaultEdition == "") {
                                            curContentDataObject = innerChild
                                        } else {
                                            // select specific region
                                            val regionIds = innerChild?.meta?.region_ids
                                            if (regionIds != null && regionIds.size > 0 && regionIds.contains(prefDefaultEdition)) {
                                                curContentDataObject = innerChild
                                                break
                                            }
                                        }
                                    }
                                }
                            }

                            val contentDataObject = curContentDataObject
                            val permissions = contentDataObject?.meta?.access_Groups
                            // Content with no or empty access groups is open; otherwise access
                            // needs at least one user permission equal to one of its groups.
                            // Missing content never has permission.
                            var hasPermission = contentDataObject != null && (permissions == null || permissions.isEmpty())
                            if (!hasPermission) {
                                // The return@forEach labels only skip to the next element of their
                                // own loop, so the loops keep running, but hasPermission cannot go
                                // back to false once set.
                                curUserPermissions.forEach { perm ->
                                    permissions?.forEach { contains ->
                                        if (contains == perm) {
                                            hasPermission = true
                                            return@forEach
                                        }
                                    }
                                    if (hasPermission) return@forEach
                                }
                            }

                            val contentUrl = contentDataObject?.meta?.url
                            if (hasPermission && contentDataObject != null && contentUrl != null) {
                                val curUrl = Uri.parse(contentUrl)
                                var hasPDF = false
                                // An existing PdfContract row with the same pdf_url means the
                                // issue is already stored, so nothing is downloaded or shown.
                                val pdfCursor = context.contentResolver.query(PdfContract.PdfEntry.CONTENT_URI, arrayOf("_id"), "pdf_url = ?", arrayOf(curUrl.toString()), null)
                                if (pdfCursor != null) {
                                    hasPDF = pdfCursor.count > 0
                                    pdfCursor.close()
                                }
                                // if issue already downloaded, skip it
                                if (!hasPDF) {
                                    curUrl.lastPathSegment?.let { lastPathSegment ->

                                        var filename: String? = null
                                        try {
                                            // The target path is the app files directory plus the
                                            // SHA-1 hex of the last path segment;
                                            // getRandomTempFile also creates the empty file there.
                                            // If SHA-1 is unavailable, filename stays null and the
                                            // run ends silently.
                                            filename = getRandomTempFile(lastPathSegment, context.filesDir.absolutePath)
                                        } catch (e: NoSuchAlgorithmException) {
                                        }

                                        filename?.also { path ->
                                            val file = File(path)
                                            // varuables used in notification
                                            val mNotifyManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                                            // One builder for the progress notification, built
                                            // with the shared channel id.
                                            val mBuilder = NotificationCompat.Builder(context, CHANNEL_ID)

                                            // Notification channels exist from API 26 on;
                                            // registering the same id again only updates its name
                                            // and description.
                                            if (Build.VERSION.SDK_INT >= 26) {
                                                val channel = NotificationChannel(CHANNEL_ID, context.getString(R.string.pdf_autodownload_notification_channel_title), NotificationManager.IMPORTANCE_HIGH)
                                                channel.setDescription(context.getString(R.string.pdf_autodownload_notification_channel_description))
                                                mNotifyManager?.createNotificationChannel(channel)
                                            }

                                            mBuilder.setSmallIcon(R.drawable.stat_download_arrow_active)
                                            mBuilder.setPriority(NotificationManager.IMPORTANCE_HIGH)
                                            mBuilder.setContentTitle(context.getString(R.string.pdf_autodownload_notification_title))
                                            mBuilder.setTicker(context.getString(R.string.pdf_autodownload_notification_ticker_text))
                                            // set initial notification
                                            val notification = mBuilder.build()
                                            // The progress notification is shown before the
                                            // blocking download starts.
                                            mNotifyManager?.notify(NOTIFICATION_ID, notification)

                                            var downloadFailed = false
                                            try {
                                                // Any I/O or server error marks the download as
                                                // failed and removes the partly written file,
                                                // logging a warning if it cannot be deleted.
                                                NetworkUtils.writeFromRemoteToFile(curUrl.toString(), file, null)
                                            } catch (e: IOException) {
                                                downloadFailed = true
                                                // clean up failed file download attempt
                                                if (file.exists() && !file.delete()) {
                                                    Log.w(TAG, "Could not delete file: ${file.absolutePath}")
                                                }
                                            } catch (e: ServerErrorException) {
                                                downloadFailed = true
                                                if (file.exists() && !file.delete()) {
                                                    Log.w(TAG, "Could not delete file: ${file.absolutePath}")
                                                }
                                            }

                                            val mainMeta = contentDataObject.meta
                                            // Only a finished download of content with meta is
                                            // stored and reported as success; a failure, or a
                                            // missing meta, shows the error notification and
                                            // inserts no row.
                                            if (!downloadFailed && mainMeta != null) {
                                                val resultBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
                                                resultBuilder.setSmallIcon(R.drawable.stat_sys_download_done_static)

                                                resultBuilder.setPriority(NotificationManager.IMPORTANCE_HIGH)
                                                resultBuilder.setContentTitle(context.getString(R.string.pdf_autodownload_notification_success))
                                                // Issues the notification
                                                if (mNotifyManager != null) {
                                                    // Cancelling first and then notifying with the same
                                                    // id replaces the progress entry with the result.
                                                    mNotifyManager.cancel(NOTIFICATION_ID)
                                                    mNotifyManager.notify(NOTIFICATION_ID, resultBuilder.build())
                                                }

                                                // The row stores the preferred edition (possibly
                                                // null), the local path, the source address and the
                                                // content's publication timestamp.
                                                val values = ContentValues()
                                                values.put("pdf_region", prefDefaultEdition)
                                                values.put("file_path", file.absolutePath)
                                                values.put("pdf_url", curUrl.toString())
                                                values.put("pdf_date", mainMeta.publication_timestamp)
                                                // The objects for types 5, 6 and 11 are found by
                                                // depth-first search and supply the overline,
                                                // headline and thumbnail values.
                                                val innerOverline = findContentObjectByType(contentDataObject, 5)
                                                val innerHeadline = findContentObjectByType(contentDataObject, 6)
                                                val previewImage = findContentObjectByType(contentDataObject, 11)
                                                if (innerOverline != null) {
                                                    // Plain text is preferred and html is used only when
                                                    // text is null; the overline and thumbnail are
                                                    // written only when found.
                                                    values.put("pdf_overline", innerOverline.text ?: innerOverline.html)
                                                }
                                                if (innerHeadline != null) {
                                                    values.put("pdf_headline", innerHeadline.text ?: innerHeadline.html)
                                                } else {
                                                    // The headline column is always set, to an empty
                                                    // string when no object was found.
                                                    values.put("pdf_headline", "")
                                                }
                                                if (previewImage != null) {
                                                    values.put("pdf_thumbnail", previewImage.url)
                                                }
                                                context.contentResolver.insert(PdfContract.PdfEntry.CONTENT_URI, values)
                                            } else {
                                                val resultBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
                                                resultBuilder.setSmallIcon(R.drawable.stat_sys_download_done_static)

                                                resultBuilder.setPriority(NotificationManager.IMPORTANCE_HIGH)
                                                resultBuilder.setContentTitle(context.getString(R.string.pdf_autodownload_notification_error))
                                                // Issues the notification
                                                if (mNotifyManager != null) {
                                                    mNotifyManager.cancel(NOTIFICATION_ID)
                                                    mNotifyManager.notify(NOTIFICATION_ID, resultBuilder.build())
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Depth-first pre-order search starting with data itself: the first node of the given type
     * returns its content. A matching node whose content is null gives null from that branch, so
     * the search then moves on to later siblings.
     */
    fun findContentObjectByType(data: DataObjectRefactored, type: Int): DataObjectContentRefactored? {
        var found: DataObjectContentRefactored? = null
        // A matching root returns its content at once, even when that content is null.
        if (data.type == type) {
            return data.content
        } else {
            val kids = data.children

            if (kids != null) {
                for (curKid in kids) {
                    // Children are searched in list order, and the first non-null result stops the
                    // loop.
                    found = findContentObjectByType(curKid, type)

                    if (found != null)
                        break
                }
            }
        }
        return found
    }

    /**
     * Searches only the direct children, not deeper levels, and returns the first one of the given
     * type; a null object, null children or an empty list give null.
     */
    fun findDataObjectInDataObject(dataObject: DataObjectRefactored?, type: Int): DataObjectRefactored? {
        if (dataObject != null && dataObject.children != null && dataObject.children!!.size > 0)
            for (curKid in dataObject.children) {
                if (curKid.type == type) {
                    return curKid
                }
            }
        return null
    }

    /**
     * Compares each direct child's meta.layout with the entry at index type of
     * DataObjectRefactored.types and returns the first equal child, or null.
     */
    fun findDataObjectInDataObjectByLayout(dataObject: DataObjectRefactored?, type: Int): DataObjectRefactored? {
        if (dataObject != null && dataObject.children != null && dataObject.children!!.size > 0)
            for (curKid in dataObject.children) {
                if (curKid.meta?.layout == DataObjectRefactored.types[type]) {
                    return curKid
                }
            }
        return null
    }

    /**
     * Depth-first pre-order search comparing each node's composed layout key with
     * Constants.listTypes[type]; data is tested before its children, and the first match is
     * returned.
     */
    fun getDataObjectByType(data: DataObjectRefactored?, type: Int): DataObjectRefactored? {
        // type must be a valid index into Constants.listTypes; larger values are rejected before
        // any searching.
        if (type >= Constants.listTypes.size) throw IllegalArgumentException("type >= listTypes.size, use findDataObjectByType(DataObject, type) instead?!")
        var found: DataObjectRefactored? = null
        if (data != null) {
            data.meta?.let {
                // The key is the layout alone, or layout + "_" + meta.type when meta.type is
                // non-empty, e.g. layout "list" and type "small" give "list_small".
                var typeValue = it.layout
                if (it.type != null && it.type != "") {
                    typeValue += "_" + it.type
                }
                if (typeValue != null && typeValue == Constants.listTypes[type]) {
                    return data
                }
            }
            val children = data.children
            if (children != null) {
                for (curKid in children) {
                    val curResult = getDataObjectByType(curKid, type)
                    if (curResult != null) {
                        found = curResult
                        break
                    }
                }
            }
        }
        return found
    }

    /**
     * True only when the string has exactly one "T" with text on both sides and the part before it
     * equals today's local date as zero-padded "YYYY-MM-DD"; any time or zone suffix is ignored.
     */
    fun isDateStringEqualsToToday(dateString: String): Boolean {
        val cal = GregorianCalendar.getInstance()
        //strip timestamp
        if (dateString.contains("T")) {
            // The split pattern matches the literal letter T; a trailing T leaves one part after
            // empty parts are dropped, and more than one T gives three parts, both of which return
            // false.
            val datePat = Regex("T")
            val parts = dateString.split(datePat, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (parts.size == 2) {
                // YYYY-MM-DD
                var month = "" + (cal.get(Calendar.MONTH) + 1)
                if (month.length == 1) month = "0$month"
                val year = "" + cal.get(Calendar.YEAR)
                var day = "" + cal.get(Calendar.DAY_OF_MONTH)
                if (day.length == 1) day = "0$day"
                // The month is shifted from zero-based and both month and day are padded to two
                // digits, so the third day of month index 0 becomes "-01-03".
                val compareString = "$year-$month-$day"
                // dates are compared as strings
                if (parts[0] == compareString) return true
            }
        }
        return false
    }

    /**
     * Returns the SHA-512 digest of the UTF-8 bytes (Kotlin's default charset) as 128 lowercase
     * hex characters.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun sha512(data: String): String {
        val md = MessageDigest.getInstance("SHA-512")
        // Kotlin's toByteArray() encodes as UTF-8, so the result does not depend on the device's
        // default charset.
        val digest = md.digest(data.toByteArray())
        return convertToHex(digest)
    }

    /**
     * Turns each byte into exactly two lowercase hex digits.
     */
    private fun convertToHex(raw: ByteArray): String {
        val sb = StringBuilder()
        for (b in raw) {
            // Adding 256 forces three hex digits, and the leading "1" is then dropped: byte 0x0A
            // gives 266 → "10a" → "0a", and byte -1 gives 255 + 256 = 511 → "1ff" → "ff".
            val twoHalfBytes = (b.toInt() and 0xff) + 256
            sb.append(Integer.toString(twoHalfBytes, 16).substring(1))
        }
        return sb.toString()
    }


    /**
     * Measures the physical screen diagonal in inches and treats 6.5 inches or more as a tablet; a
     * null context or no WindowManager counts as a handset.
     */
    fun isTablet(context: Context?): Boolean {
        if (context != null) {
            // Compute screen size
            val dm = DisplayMetrics()
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            if (windowManager != null) {
                windowManager.defaultDisplay.getMetrics(dm)

                // Pixels divided by dots per inch give inches per side: 1080 × 1920 px at about
                // 400 dpi is 2.7 × 4.8 in, a diagonal of 5.5, so a handset; 1600 × 2560 at 320 dpi
                // is 5 × 8 in, a diagonal of 9.4, so a tablet.
                val screenHeight = dm.heightPixels / dm.ydpi
                val screenWidth = dm.widthPixels / dm.xdpi
                // Pythagoras on the two side lengths in inches gives the diagonal.
                val diagonalInches = Math.sqrt((screenWidth * screenWidth + screenHeight * screenHeight).toDouble())

                // Tablet devices have a screen size of at least 6.5 inches
                if (diagonalInches >= 6.5) {
                    // Device layout is tablet
                    return true
                }
            }
        }
        // Device layout is handset
        return false
    }

    /**
     * Returns the MD5 digest of the UTF-8 bytes as 32 lowercase hex characters; it is used for the
     * tok_ folder of signed image addresses.
     */
    private fun md5(stringToHash: String): String {
        try {
            //Create MessageDigest object for MD5
            val digest = MessageDigest.getInstance("MD5")
            //Update input string in message digest
            digest.update(stringToHash.toByteArray())
            //Converts message digest value in base 16 (hex)
            val messageDigest = digest.digest()
            val hexString = StringBuilder()

            for (i in messageDigest) {
                // Single-digit hex values are left-padded, e.g. byte 0x05 gives "5" and then "05",
                // so every byte takes two characters.
                val h = StringBuilder(Integer.toHexString(0xFF and i.toInt()))
                while (h.length < 2)
                    h.insert(0, "0")
                hexString.append(h)
            }
            return hexString.toString()

        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            return ""
        }

    }

    /**
     * Reformats an ISO-style timestamp "YYYY-MM-DDThh…" into "DD.MM.YYYY" by splitting at T and
     * then at dashes. A date part with fewer than three dash-separated parts throws
     * ArrayIndexOutOfBoundsException.
     */
    fun formatTimestampToHumanReadable(input: String): String {
        val parts = input.split("T".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val dateParts = parts[0].split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        // The three date parts are written in reverse order with dots, so "2000-01-02T…" gives
        // "02.01.2000".
        return "" + dateParts[2] + "." + dateParts[1] + "." + dateParts[0]
    }

    /**
     * A missing file counts as deleted and returns true; false comes only from a delete that
     * fails, which is also logged.
     */
    fun deleteFile(localFilePath: String): Boolean {
        val file = File(localFilePath)
        var deleted = true
        if (file.exists()) {
            deleted = file.delete()
            if (!deleted) {
                Log.w(TAG, "Could not delete: ${file.absolutePath}")
            }
        }
        return deleted
    }

    /***
     * Creates a file inside the cache dir whose name is the SHA-1 hex of the passed filename
     *
     * @param filename The name the file name is computed from
     * @param cacheDir Directory in which the file will be created
     * @return The absolute path of the created temp file.
     *
     * @throws java.security.NoSuchAlgorithmException
     */
    @Throws(NoSuchAlgorithmException::class)
    fun getRandomTempFile(filename: String, cacheDir: String): String {
        // Names the file with the SHA-1 of the given name written as 40 uppercase hex characters,
        // creating the directory (one level only) if needed. The same name always maps to the same
        // path, and an existing file at that path is kept.
        val md = MessageDigest.getInstance("SHA-1")
        var filenameTemp: String? = null
        filenameTemp = ""

        val cacheDirFile = File(cacheDir)
        if (!cacheDirFile.exists()) {
            if (!cacheDirFile.mkdir()) {
                throw IllegalArgumentException("Could not create Cache dir!")
            }
        }

        var created = false
        var randomFileName: File? = null

        // createNewFile returns true after making the file, which then exists, or false when it
        // already existed; either way the loop condition is false after the first pass.
        do {

            if (filenameTemp != null && filenameTemp.length > 0) {

                var stringToHash: String? = null

                stringToHash = filename
                stringToHash += filenameTemp

                md.update(stringToHash.toByteArray())
            } else
                md.update(filename.toByteArray())

            // On the first pass filenameTemp is still "", so only the plain name was hashed; the
            // digest also resets md for any later pass.
            filenameTemp = convertToReadableString(md.digest())

            if (filenameTemp == null || filenameTemp == "") {
                Log.e("getRandomTempFile", "FileStringEmpty")
            }

            try {
                randomFileName = File(cacheDir + "/" + filenameTemp)
                // An I/O error here leaves created false, so the path is still returned even
                // though no file was made.
                created = randomFileName.createNewFile()
            } catch (e: IOException) {
            }

        } while (!randomFileName!!.exists() && created)

        // The absolute path of cacheDir/<SHA-1 hex>, e.g. the same last path segment of a PDF
        // always yields the same file.
        return randomFileName.absolutePath
    }

    /** Deletes the issue content db entry and all connected downloaded image files.
     *
     * @param context
     * @param contentResolver
     * @param sourceUrl
     * @param imageBaseUrl
     */
    fun deleteIssueContentAndImages(context: Context?, contentResolver: ContentResolver?, sourceUrl: String?, imageBaseUrl: String?) {
        // Nothing is deleted unless all four arguments are non-null.
        if (context != null && contentResolver != null && sourceUrl != null && imageBaseUrl != null) {
            context.let {
                // Takes the first non-null stored JSON for the source address; the cursor is
                // closed before parsing.
                contentResolver.query(ContentContract.ContentData.CONTENT_URI, arrayOf(ContentContract.ContentData.JSON_CONTENT), ContentContract.ContentData.REQUEST_URL + " = ?", arrayOf(sourceUrl), null)?.let {
                    var content: String? = null
                    if (it.moveToFirst()) {
                        do {
                            content = it.getString(it.getColumnIndex(ContentContract.ContentData.JSON_CONTENT))
                            if (content != null) {
                                break
                            }
                        } while (it.moveToNext())
                    }

                    it.close()

                    content?.let { json ->
                        // iterate over all images and delete in DB, delete file as well
                        // create DataObject to iterate easier
                        val loadedResult = JSONParser.transformJsonToDataObject(json)
                        // The parsed tree is scanned for all type-11 nodes at any depth; their
                        // addresses decide which image rows and cached files are removed.
                        loadedResult?.dataObject?.let { parentObj: DataObjectRefactored ->
                            val images = AppUtils.deepScanForType(parentObj, 11)
                            if (!images.isEmpty()) {

                                var currentBaseHostToUse = ""

                                // The base host of the selected region is used for the
                                // original-size addresses; with no stored region it stays "".
                                UserConfigurationManager.getPropertySerializable(context, "user_selected_region")?.let {
                                    if (it is RegionData) {
                                        currentBaseHostToUse = it.currSchemeAndHost
                                    }
                                }

                                var deletedFiles = 0

                                for (curImage in images) {
                                    curImage.content?.let { image ->
                                        image.url?.let { url ->

                                            var urlToUse = url
                                            // The return@let leaves only this image's let block,
                                            // so an empty address just skips to the next image.
                                            if (urlToUse == "")
                                                return@let

                                            // Relative image addresses are resolved against
                                            // imageBaseUrl so they match the forms used when the
                                            // rows were stored.
                                            if (!urlToUse.startsWith("http")) {
                                                urlToUse = NetworkUtils.buildNetworkUri(imageBaseUrl, urlToUse).toString()
                                            }

                                            // PDF entries remove the preview row and the cached
                                            // PDF file, while other images remove their image
                                            // rows.
                                            if (urlToUse.endsWith(".pdf")) {
                                                var filePath = ""
                                                try {
                                                    // The cache path is derived with the same SHA-1
                                                    // naming as getRandomTempFile, without creating a
                                                    // file, so it points at a file cached under that
                                                    // naming for the same address.
                                                    filePath = getRandomTempFileWithoutCreating(urlToUse, context.cacheDir.absolutePath)
                                                } catch (e: NoSuchAlgorithmException) {
                                                }

                                                // Preview rows are keyed by the PDF address with
                                                // "_preview" appended.
                                                contentResolver.delete(ImageContract.ImageEntry.CONTENT_URI, ImageContract.ImageEntry.IMAGE_URL + " = ?", arrayOf(urlToUse + "_preview"))
                                                if ("" != filePath) {

                                                    val imageFile = File(filePath)

                                                    if (imageFile.exists()) {
                                                        if (!imageFile.delete()) {
                                                            Log.d("JOJO", "COULD NOT DELETE FILE!!")
                                                        }
                                                        // The counter goes up for every file that existed,
                                                        // even when its delete failed.
                                                        deletedFiles++
                                                    }
                                                }
                                                // image files
                                            } else {
                                                // Two forms of the image address are rebuilt: the
                                                // unsized original and the scale-only texture-size
                                                // version, and rows under either one are deleted
                                                // together.
                                                val originalSizeUrl = AppUtils.buildUrlForImageWithBaseUrlInOriginalSize(context, urlToUse, currentBaseHostToUse)
                                                // onlyScale true produces the "mb_" name, so only
                                                // the scale-only variant's row is matched among the
                                                // sized ones.
                                                val maxTextureSizeUrl = AppUtils.buildUrlForImageWithMaxTextureSize(context, urlToUse, true)

                                                contentResolver.delete(
                                                        ImageContract.ImageEntry.CONTENT_URI,
                                                        ImageContract.ImageEntry.IMAGE_URL + " IN (?, ?)",
                                                        arrayOf(originalSizeUrl, maxTextureSizeUrl)
                                                )
                                            }
                                        }
                                    } // END image and image.content != null
                                }

                                Log.d("JOJO", "DELTETED $deletedFiles FILES!")
                            }
                        }
                    }
                }

                // pdf file
                contentResolver.delete(ContentContract.ContentData.CONTENT_URI, ContentContract.ContentData.REQUEST_URL + " = ?", arrayOf(sourceUrl))
                // The content row and the offline cache row for the source address are removed
                // even when no JSON or images were found.
                contentResolver.delete(
                        ConfigContract.OfflineDocumentCache.CONTENT_URI,
                        ConfigContract.OfflineDocumentCache.OFFLINE_URL + " = ?",
                        arrayOf(sourceUrl)
                )
            }
        }
    }

    /**
     * Writes the selected region's addresses into the url table under fixed keys, skipping empty
     * values; the currSchemeAndHost key written here is the one the image URL builders read back.
     */
    fun addOrReplaceRegionUrls(database: DatabaseStandard?, regionDataOfSelectedView: RegionData?) {
        if (database != null && regionDataOfSelectedView != null) {
            val entityUrls = ArrayList<EntityUrl>()

            val currSchemeAndHost = regionDataOfSelectedView.currSchemeAndHost
            if ("" != currSchemeAndHost) {
                // A null id is passed, so the DAO's insert decides how rows with the same key are
                // stored.
                val url = EntityUrl(null, "currSchemeAndHost", currSchemeAndHost)
                entityUrls.add(url)
            }

            val baseUrl = regionDataOfSelectedView.baseUrl
            if ("" != baseUrl) {
                val url = EntityUrl(null, "regionBaseUrl", baseUrl)
                entityUrls.add(url)
            }

            // "live" joins host and base path directly, so it is skipped only when both are empty.
            val liveUrl = regionDataOfSelectedView.currSchemeAndHost + regionDataOfSelectedView.baseUrl
            if ("" != liveUrl) {
                val url = EntityUrl(null, "live", liveUrl)
                entityUrls.add(url)
            }

            val kioskUrl = regionDataOfSelectedView.url
            if ("" != kioskUrl) {
                val url = EntityUrl(null, "kiosk", kioskUrl)
                entityUrls.add(url)
            }

            val searchUrl = regionDataOfSelectedView.searchUrl
            if ("" != searchUrl) {
                val url = EntityUrl(null, "searchUrl", searchUrl)
                entityUrls.add(url)
            }

            val authProductBuyUrl = regionDataOfSelectedView.authProductBuyUrl
            if ("" != authProductBuyUrl) {
                val url = EntityUrl(null, "authProductBuyUrl", authProductBuyUrl)
                entityUrls.add(url)
            }


            // All collected entries are handed over in one call, and none when every field is
            // empty.
            database.daoUrlTable().insertEntityUrl(entityUrls)
        }
    }

    /**
     * Computes and saves the first page of the PDF as thumbnail.
     *
     * @param localFilePath PDF saved locally
     */
    fun createPdfThumbnail(localFilePath: String, url: String, context: Context) {
        // Starts thumbnail creation and returns immediately. Rendering runs on the shared
        // single-thread dispatcher, so thumbnails are made one at a time in submission order, and
        // the PDF's row is then updated with the thumbnail path.
        val pdfiumCore = PdfiumCore(context)
        val database = DatabaseStandard.getInstance(context)

        // GlobalScope ties the job to no caller lifecycle; any exception inside is caught and
        // printed, not passed back.
        GlobalScope.launch(singleThreadContext) {
            val contentResolver = context.contentResolver
            try {
                val where = "pdf_url = ?"
                val selectionArgs = arrayOf(url)

                // Get image of the first page of the pdf
                generateImageFromPdf(localFilePath, localFilePath + ".png", pdfiumCore)

                // The row is updated only when the rendered file exists, so a failed render leaves
                // the old thumbnail value.
                if (File(localFilePath + ".png").exists()) {
                    val values = ContentValues()
                    values.put("pdf_thumbnail", localFilePath + ".png")
                    contentResolver.update(PdfContract.PdfEntry.CONTENT_URI, values, where, selectionArgs)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


    }

    /**
     * Renders page 0 of the PDF into a bitmap and saves it at localPathBitmap; every failure is
     * printed and swallowed, so callers check the output file instead.
     */
    internal fun generateImageFromPdf(localPathPdfFile: String, localPathBitmap: String, pdfiumCore: PdfiumCore) {
        try {
            val newPdf = File(localPathPdfFile)
            // A read-only descriptor is enough, since the document is only rendered.
            val fileDescriptor = ParcelFileDescriptor.open(newPdf, ParcelFileDescriptor.MODE_READ_ONLY)
            try {
                val pdfDocument = pdfiumCore.newDocument(fileDescriptor)
                try {
                    pdfiumCore.openPage(pdfDocument, 0)
                    // Page size in points is used directly as pixels, so an A4 page of 595 × 842
                    // points becomes a 595 × 842 bitmap.
                    val width = pdfiumCore.getPageWidthPoint(pdfDocument, 0)
                    val height = pdfiumCore.getPageHeightPoint(pdfDocument, 0)

                    // RGB_565 has no alpha channel and uses two bytes per pixel.
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
                    pdfiumCore.renderPageBitmap(pdfDocument, bitmap, 0, 0, 0, width, height)
                    saveImage(bitmap, localPathBitmap)
                } finally {
                    // The document is closed before the descriptor it was opened from, in the
                    // reverse order of opening.
                    pdfiumCore.closeDocument(pdfDocument) // important!
                }
            } finally {
                fileDescriptor.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Saves a bitmap as JPEG to the local storage.
     *
     * @param bmp
     * @param localPath
     */
    private fun saveImage(bmp: Bitmap, localPath: String) {
        // Writes the bitmap as JPEG at quality 85; FileOutputStream truncates an existing file
        // first, and errors are only logged.
        var out: FileOutputStream? = null
        try {
            val f = File(localPath)
            if (!f.exists()) {
                // Creates a new empty file, if one does not already exist
                f.createNewFile()
            }
            // Opening the stream would create a missing file anyway; the explicit createNewFile
            // only runs when the file is absent.
            out = FileOutputStream(f)
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
        } catch (e: Exception) {
            Log.d("JOJO", "ERROR: " + e.message)
        } finally {
            try {
                out?.close()
            } catch (e: Exception) {
            }

        }
    }

    @Throws(NoSuchAlgorithmException::class)
    fun getRandomTempFileWithoutCreating(filename: String, cacheDir: String): String {
        val md = MessageDigest.getInstance("SHA-1")
        var filenameTemp: String? = null
        filenameTemp = ""

        val cacheDirFile = File(cacheDir)
        if (!cacheDirFile.exists()) {
            if (!cacheDirFile.mkdir()) {
                throw IllegalArgumentException("Could not create Cache dir!")
            }
        }

        val randomFileName: File

        // filenameTemp was just set to "", so only the else branch runs and the plain name is
        // hashed.
        if (filenameTemp != null && filenameTemp.length > 0) {

            var stringToHash: String? = null

            stringToHash = filename
            stringToHash += filenameTemp

            md.update(stringToHash.toByteArray())
        } else
            md.update(filename.toByteArray())

        // Uppercase hex of the 20-byte digest.
        filenameTemp = convertToReadableString(md.digest())

        randomFileName = File(cacheDir + "/" + filenameTemp)


        return randomFileName.absolutePath
    }

    /**
     * Encodes bytes as uppercase hex, two characters per byte; a null or empty array gives null.
     */
    private fun convertToReadableString(`in`: ByteArray?): String? {

        if (`in` == null)
            return null

        // Index i of this table is the hex digit for value i, so a nibble of 10 maps to "A".
        val hexDigits = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F")

        if (`in`.size == 0) return null

        val length = `in`.size

        val buf = StringBuffer(`in`.size * 2)
        var i = 0
        while (i < length) {
            // Masking after toInt removes the sign extension: byte 0xA5 (-91) gives (0xA0 ushr 4)
            // = 10 → "A" and 0x5 → "5", so "A5".
            buf.append(hexDigits[(0xf0 and `in`[i].toInt()) ushr 4])
            buf.append(hexDigits[0xf and `in`[i].toInt()])
            ++i
        }

        return buf.toString()
    }

    /**
     * Tints the toolbar: the navigation icon with SRC_ATOP, image buttons and action menu item
     * icons with a MULTIPLY filter, and the overflow button through a layout listener on the
     * window.
     */
    fun colorizeToolbar(toolbarView: Toolbar, toolbarIconsColor: Int, activity: BaseActivity, supportActionBar: ActionBar?) {
        val filter = PorterDuffColorFilter(toolbarIconsColor, PorterDuff.Mode.MULTIPLY)
        val navigationIcon = toolbarView.getNavigationIcon()
        if (navigationIcon != null) {
            // The icon is set back after the filter is applied so the toolbar uses the tinted
            // drawable.
            navigationIcon.setColorFilter(toolbarIconsColor, PorterDuff.Mode.SRC_ATOP)
            toolbarView.setNavigationIcon(navigationIcon)
        }
        // Iterate through all Toolbar's sub-Views
        for (k in 0 until toolbarView.getChildCount()) {
            // Direct children only; buttons and menu views nested deeper are not reached.
            val v = toolbarView.getChildAt(k)

            // We can now check if it belongs to any of these classes and
            // case it correctly.
            if (v is ImageButton) {
                // MULTIPLY keeps the icon's shading and scales its colours by the tint.
                v.getDrawable().setColorFilter(filter)
            }
            if (v is ActionMenuView) {
                for (j in 0 until v.getChildCount()) {
                    val innerView = v.getChildAt(j)

                    if (innerView is ActionMenuItemView) {
                        for (k2 in innerView.getCompoundDrawables().indices) {
                            if (innerView.getCompoundDrawables().get(k2) != null) {
                                // Posting defers the tint to a later run on the view's thread, and
                                // the drawable is read again at that time by index.
                                innerView.post { innerView.getCompoundDrawables().get(k2)?.setColorFilter(filter) }
                            }
                        }
                    }
                }
            }
            // This runs once per toolbar child and registers one layout listener each time; each
            // listener removes itself only after it has tinted the overflow button.
            setOverflowButtonColor(activity, filter)
        }
    }

    /**
     * Returns true when the selected region lists permissions and none of the user's stored
     * permissions matches one of them; a region without permissions gives false.
     */
    fun limitedUserSubscriptionExpired(activity: Activity): Boolean {

        val curUserPermissions = ArrayList<String>()
        // Only String entries are kept, and duplicates are skipped.
        UserConfigurationManager.getPropertySerializable(activity, "user_selected_permissions")?.let { obj ->
            if (obj is ArrayList<*>) {
                obj.forEach { innerObj ->
                    if (innerObj is String && !curUserPermissions.contains(innerObj)) {
                        (innerObj as? String)?.let {
                            curUserPermissions.add(it)
                        }
                    }
                }
            }
        }

        var currentSelectedRegion: RegionData? = null
        // A stored region of any other type counts as no selection.
        UserConfigurationManager.getPropertySerializable(activity, "user_selected_region")?.let { obj ->
            if (obj is RegionData) {
                currentSelectedRegion = obj
            }
        }

        // without a selected region the first of all regions is selected
        val loadAllRegions: Boolean = currentSelectedRegion == null
        // When no region is stored, the first entry of all_regions is used and also saved as the
        // user's selection, so this check has a lasting side effect.
        if (loadAllRegions) {
            val allRegionsData = UserConfigurationManager.getPropertySerializable(activity, "all_regions")
            if (allRegionsData is ArrayList<*>) {
                if (allRegionsData.size > 0) {
                    allRegionsData.get(0)?.let { region ->
                        (region as? RegionData)?.let {
                            currentSelectedRegion = it
                            UserConfigurationManager.setPropertySerializable(activity, "user_selected_region", it)
                        }

                    }
                }
            }
        }
        // A missing region or an empty permission list means the content is open.
        val permissionsSize = currentSelectedRegion?.permissions?.size ?: 0
        var limitedArticleItem = permissionsSize > 0
        if (limitedArticleItem) {

            for (newPermission in curUserPermissions) {
                if (newPermission.contains("remaining_subscription_days")) {
                    // the remaining days are parsed but do not change the result
                    val remainingSubDaysPerm = newPermission.split("=".toRegex()).toTypedArray()
                    remainingSubDaysPerm[1].toInt()
                } else if (currentSelectedRegion != null && currentSelectedRegion!!.permissions.contains(newPermission)) {
                    // One matching permission is enough, so the loop stops at the first match.
                    limitedArticleItem = false // we got a permission for this limited content region!
                    break
                }
            }
        }

        return limitedArticleItem
    }

    /**
     * Finds the overflow button by its content description and applies the filter, waiting for
     * layout passes until the button exists in the window.
     */
    private fun setOverflowButtonColor(activity: Activity, colorFilter: PorterDuffColorFilter) {
        // The description string comes from the appcompat library's resources, which the overflow
        // button uses as its content description.
        val overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description)
        val decorView = activity.window.decorView as ViewGroup
        val viewTreeObserver = decorView.viewTreeObserver
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // the overflow button is found by its content description
                val outViews = ArrayList<View>()
                // The search covers the whole decor view, so an overflow button of any toolbar in
                // the window can match; only the first view found is tinted.
                decorView.findViewsWithText(outViews, overflowDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
                if (outViews.isEmpty()) {
                    return
                }
                (outViews[0] as? ImageView)?.setColorFilter(colorFilter)
                // Removed only after a match, so until then the listener runs on every global
                // layout.
                removeOnGlobalLayoutListener(decorView, this)
            }
        })
    }

    /**
     * Asks the view for its current observer instead of using one obtained earlier, since a
     * ViewTreeObserver can stop being alive after the view is reattached.
     */
    internal fun removeOnGlobalLayoutListener(v: View, listener: ViewTreeObserver.OnGlobalLayoutListener) {
        val viewTreeObserver = v.viewTreeObserver
        viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }

    fun cancelAlarmIfExists(context: Context, requestCode: Int, intent: Intent) {
    }
}

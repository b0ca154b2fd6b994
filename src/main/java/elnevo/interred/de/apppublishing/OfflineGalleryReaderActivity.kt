/*
 * Shows the pages of an issue as a gallery in a ViewPager. onCreate takes the URL and region key
 * from saved state or intent extras, finds the matching region's scheme and host among the stored
 * regions, attaches the shared adapter and calls fetchJson when a URL exists. handleFetchedJson
 * hands a ResponseObject, with base URL and display metrics, to that adapter. At the same time the
 * pages icon is looked up through the content resolver and loaded from disk via a Handler, and it
 * reaches the menu item directly or waits in a field until onCreateOptionsMenu creates the item.
 */
package elnevo.interred.de.apppublishing

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.ViewPager

import elnevo.interred.de.apppublishing.adapter.OfflinePdfReaderAdapter
import elnevo.interred.de.apppublishing.utils.AppHelper
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.ImageLoader
import elnevo.interred.de.apppublishing.utils.TrackingManager
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract

import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.data.RegionData
import pridano.interred.de.datalibrary.data.ResponseObject

import com.crashlytics.android.Crashlytics

import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * Activity for reading issue content in an offline gallery as images
 */
class OfflineGalleryReaderActivity : BaseActivity() {
    private val TAG = OfflineGalleryReaderActivity::class.java.simpleName
    private var url: String? = null
    /**
     * Passed to startActivityForResult for the page chooser and matched in onActivityResult to
     * recognise its answer.
     */
    private val REQUEST_CODE_PAGE_CHOOSER = 1235
    private var region = ""
    private var regionBaseUrl: String? = null
    /**
     * One adapter for the whole activity lifetime; onCreate attaches it, handleFetchedJson fills
     * it, onBackPressed empties it and onActivityResult checks its count.
     */
    private val adapter = OfflinePdfReaderAdapter(supportFragmentManager)
    private val CONTENT_JSON_PARSER = 1237664
    private val MEDIA_GALLERY_JSON_PARSER = 840391
    /**
     * Filled by handleFetchedJson with the children of the type-44 object; each call appends, so
     * repeated results add entries again.
     */
    private val theData  = ArrayList<DataObjectRefactored>()
    /**
     * Loader id passed to fetchJson for the gallery content.
     */
    private val DATA_TO_SHOW_LOADER_ID = 124682
    /**
     * Null until onCreateOptionsMenu runs; addIconToTabbar checks it to decide whether the icon
     * can be applied now or must wait.
     */
    private var pagesMenuItem: MenuItem? = null

    /**
     * Holds an icon bitmap that arrived before the menu existed, so onCreateOptionsMenu can apply
     * it later.
     */
    private var pagesMenuItemIcon: Bitmap? = null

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
        super.onCreate(savedInstanceState)

        // Tablets get landscape, other devices portrait; the check further down may set portrait
        // again based on AppUtils.isTablet.
        requestedOrientation = if (isTablet) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Remove the status bar and title
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val w = window
        // Fullscreen flags are set before setContentView so the layout is inflated without the
        // status bar.
        w?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.offline_gallery_pdf_reader_activity)

        // Icon loading starts before the options menu exists, which is why the loaded bitmap may
        // have to be buffered in pagesMenuItemIcon.
        loadIconIntoTabbar("icon_pages")

        if(!AppUtils.isTablet(applicationContext)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Saved state is read first, but intent extras below overwrite url and region whenever
        // they are present.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("URL")
            region = savedInstanceState.getString("region_key", "")
        }

        // Runs before the extras are read, so the url passed here is the one restored from saved
        // state, or null on a first launch.
        TrackingManager.getInstance().trackScreen(this, "main_media_click_gallery", AppHelper.createAnalyticsMap("", "", url))

        val extras = if(intent != null)
            intent.extras
        else
            null

        if (extras != null) {
            url = extras.getString("URL")
            // region falls back to an empty string when the extra is missing.
            region = extras.getString("region_key", "")
        }

        val pdfToolbar = findViewById<Toolbar>(R.id.gallery_toolbar)
        setSupportActionBar(pdfToolbar)

        val ab = supportActionBar
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setDisplayShowTitleEnabled(false)
        }

        // Only an ArrayList is searched; entries that are not RegionData are skipped, the first
        // region whose key equals region wins, and with no match regionBaseUrl stays null.
        val regions = UserConfigurationManager.getPropertySerializable(this, "all_regions")

        if (regions is ArrayList<*>) {
            for (data in regions) {
                if (data is RegionData) {
                    if (data.regionKey == region) {
                        regionBaseUrl = data.currSchemeAndHost
                        break
                    }
                }
            }
        }

        val verticalViewPager = findViewById<ViewPager>(R.id.offline_pdf_reader_pager)
        verticalViewPager?.adapter = adapter

        // Keeps one page on each side of the current one alive.
        verticalViewPager?.offscreenPageLimit = 1
        // The pager does not save its own state, so after recreation it starts again from the
        // first page.
        verticalViewPager?.isSaveEnabled = false

        val backIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_back_button_material, theme)

        // Tints the back arrow with the toolbar icon colour before it becomes the up indicator.
        backIcon?.setColorFilter(ResourcesCompat.getColor(resources, R.color.toolbar_icons_color_filter, theme), PorterDuff.Mode.SRC_ATOP)
        ab?.setHomeAsUpIndicator(backIcon)

        // Without a URL nothing is fetched and the pager stays empty.
        if (url != null) {
            fetchJson(url!!, DATA_TO_SHOW_LOADER_ID, 0, 1, true)
        }
    }

    /**
     * Results that are not a ResponseObject are ignored; base URL and metrics are given to the
     * adapter before setData so the data is handled with both in place.
     */
    override fun handleFetchedJson(url: String?, id: Int, dataType: Int, result: Any?) {
        if(result is ResponseObject) {
            adapter.setBaseUrl(regionBaseUrl)

            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)

            adapter.setMetrics(metrics)
            adapter.setData(result)

            // When no object of type 44 exists or it has no children, theData is left unchanged.
            val typeContent = AppUtils.getDataObjectByType(result.dataObject, 44)
            val currContent: ArrayList<DataObjectRefactored>? = typeContent?.children

            if(currContent != null) {
                theData.addAll(currContent)
            }
        }
    }

    /**
     * load icon image into tabbar
     */
    private fun loadIconIntoTabbar(iconName: String) {
        // Queries the media table for rows whose name equals iconName, returning only their path
        // column.
        val selection = "name = ?"
        val projection = arrayOf("path")
        val selectionArgs = arrayOf(iconName)

        var cursor: Cursor? = null

        if(contentResolver != null) {
            cursor = contentResolver.query(ConfigContract.MediaEntry.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null)
        }

        // Only the first matching row is used; with no rows, or no resolver, nothing is loaded and
        // the menu item keeps its default icon.
        if(cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            val iconPath = cursor.getString(cursor.getColumnIndex("path"))

            // Null or empty paths are skipped, so no load is started.
            if(iconPath != null && iconPath != "") {
                // The handler holds only a weak reference, so a load that finishes after the
                // activity is gone does nothing.
                ImageLoader.loadBitmapFromLocalPath(iconPath, iconPath, 0, LocalLoadBitmapHandler(this))
            }
        }

        // The cursor is closed whether or not a row was found.
        cursor?.close()
    }

    /**
     * Add the icon to the tabbar
     */
    private fun addIconToTabbar(icon: Bitmap) {
        // If the menu item exists the icon is shown right away; otherwise it is stored for
        // onCreateOptionsMenu.
        if(pagesMenuItem != null) {
            pagesMenuItem?.setIcon(BitmapDrawable(resources, icon))
            pagesMenuItem?.isVisible = true
        } else {
            pagesMenuItemIcon = icon
        }
    }

    /**
     * Handler for loading the images for the menu items from Disk
     */
    private class LocalLoadBitmapHandler(activity: OfflineGalleryReaderActivity) : Handler() {
        /**
         * A weak reference keeps pending image loads from holding the activity in memory; once it
         * is collected, messages are dropped.
         */
        private val parent: WeakReference<OfflineGalleryReaderActivity> = WeakReference(activity)

        override fun handleMessage(msg: Message?) {
            val activity = parent.get()

            if(activity != null) {
                val status = msg?.what

                // Status 300 is ignored; for 400 or 200 the bitmap is read from the ImageLoader
                // cache using the "URL" in the message bundle and applied only if found; other
                // codes are ignored.
                if (status == 300) {
                    // still loading, nothing to do yet
                } else if (status == 400 || status == 200) {
                    val bundle = msg?.data
                    val url = bundle?.getString("URL")

                    val image = ImageLoader.getCachedBitmap(url)

                   if(image != null) {
                        activity.addIconToTabbar(image)
                    }
                }
            }
        }
    }

    /**
     * Stores the same two keys that onCreate reads back from savedInstanceState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("URL", url)
        outState.putString("region_key", region)

        super.onSaveInstanceState(outState)
    }

    override fun onBackPressed() {
        // Hands the adapter an empty ResponseObject to clear its content before the activity
        // finishes.
        adapter.setData(ResponseObject())
        finish()

        super.onBackPressed()
    }

    /**
     * Also applies an icon that loaded earlier, but only if the item has no icon yet, so an icon
     * set later by the handler is not overwritten.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.offline_gallery_reader_activity_menu, menu)

        val pages = menu.findItem(R.id.offline_gallery_reader_activity_pages_menu_item)

        if (pages != null) {
            pagesMenuItem = pages

            /*
             * The icon may be set by the ImageLoader later - so we should check for that
             */
            if (pagesMenuItemIcon != null && pagesMenuItem?.icon == null) {
                pagesMenuItem?.setIcon(BitmapDrawable(resources, pagesMenuItemIcon))
                pagesMenuItem?.isVisible = true
            }
        }

        return true
    }

    /**
     * Returns true only for the pages item and the home button; any other item yields false and is
     * not passed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        var cons = false

        if (id != null && id == R.id.offline_gallery_reader_activity_pages_menu_item) {
            cons = true
            // The chooser gets the region base URL and the same content URL so it can show the
            // same pages.
            val pageChooser = Intent(this, OfflineGalleryPageChooserActivity::class.java)
            val data = Bundle()
            data.putString("base_url", regionBaseUrl)
            data.putString("URL", url)
            pageChooser.putExtras(data)

            startActivityForResult(pageChooser, REQUEST_CODE_PAGE_CHOOSER)
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
        } else if (id != null && id == android.R.id.home) {
            cons = true
            TrackingManager.getInstance().trackEventNew(this, "navbar", "click_left_item", "navbar_back", 0)
            finish()
        }

        return cons
    }

    /**
     * Moves the pager only for the chooser's RESULT_OK with a "recycler_position" that is present,
     * not -1 and below the adapter count; e.g. position 3 with 10 pages shows page 3, position 10
     * with 10 pages is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_PAGE_CHOOSER) {
            if (resultCode == Activity.RESULT_OK) {
                val recyclerPosition = data?.getIntExtra("recycler_position", -1)
                if (recyclerPosition != null && recyclerPosition != -1) {
                    val verticalViewPager = findViewById<ViewPager>(R.id.offline_pdf_reader_pager)
                    if (verticalViewPager != null && adapter.count > recyclerPosition) {
                        verticalViewPager.currentItem = recyclerPosition
                    }
                }
            }
        }
    }
}

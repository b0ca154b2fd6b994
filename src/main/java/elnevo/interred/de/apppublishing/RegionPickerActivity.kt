/*
 * Lets the user pick a region from a scaled carousel and returns the choice as the activity
 * result. onCreate reads the base and region-list URLs from the config content provider and passes
 * the resulting address to fetchRegionData. The view model's first delivery is filtered against
 * the stored user permissions, then copied into both the adapter and dataToShow, which the confirm
 * button indexes by carousel position. On confirm, onComfirmButtonClicked saves the selection in
 * UserConfigurationManager and sets the result. It then either finishes, or starts a product
 * purchase whose LiveData states bind ContentService, fetch permissions and close the activity.
 */
package elnevo.interred.de.apppublishing

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import android.widget.Button

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import elnevo.interred.de.apppublishing.adapter.RegioPickerAdapter
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.TrackingManager
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract
import elnevo.interred.de.apppublishing.utils.liveData.AccessorLiveDataBuyProduct
import elnevo.interred.de.apppublishing.utils.liveData.LiveDataBuyProduct
import elnevo.interred.de.apppublishing.utils.viewModel.ViewModelRegionsLoad

import pridano.interred.de.datalibrary.data.RegionData
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard

import com.crashlytics.android.Crashlytics
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.transform.Pivot
import com.yarolegovich.discretescrollview.transform.ScaleTransformer

import java.io.Serializable

/**
 * Activity that lets the user select one of the regions loaded from the server.
 *
 * The selection is returned as the activity result.
 */
class RegionPickerActivity : BaseActivity() {

    /**
     * Tag for every Crashlytics log line written by this activity.
     */
    private val TAG = RegionPickerActivity::class.java.simpleName

    /**
     * Shown refreshing from onCreate until the first region list arrives, then disabled.
     */
    var swipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * Holds the connection bound in the PERMISSION_ADDED branch so onDestroy can unbind it if the
     * activity dies first; reset to null wherever it is unbound so it is not unbound twice.
     */
    private var boundConnection: ServiceConnection? = null

    override fun onStart() {
        // Logging is wrapped so a Crashlytics failure cannot interrupt the lifecycle call.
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
        // Only a connection still recorded here is unbound.
        boundConnection?.let { unbindService(it) }
        boundConnection = null
        super.onDestroy()
    }

    /**
     * The adapter and dataToShow always receive the same filtered list, so the carousel position
     * indexes dataToShow directly.
     */
    val adapter = RegioPickerAdapter()
    val dataToShow: ArrayList<RegionData> = ArrayList()

    var discreteScrollView: DiscreteScrollView? = null
    var selectButton: Button? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.region_picker_activity)
        // Phones are locked to portrait; when isTablet is true the orientation is left free.
        if (!isTablet) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        discreteScrollView = findViewById<DiscreteScrollView>(R.id.region_picker_cover_flow)

        discreteScrollView?.setAdapter(adapter)

        //scroll view configurations
        discreteScrollView?.setItemTransformer(ScaleTransformer.Builder()
            .setMaxScale(1f)
            .setMinScale(0.7f)
            .setPivotX(Pivot.X.CENTER)
            .setPivotY(Pivot.Y.BOTTOM)
            .build())
        // With the transformer above, the centred item is drawn at scale 1 and neighbours shrink
        // toward 0.7, pivoting at bottom centre; two items are kept off-screen, a fling slides,
        // and overscroll is off.
        discreteScrollView?.setOffscreenItems(2)
        discreteScrollView?.setSlideOnFling(true)
        discreteScrollView?.setOverScrollEnabled(false)
        discreteScrollView?.setClampTransformProgressAfter(2)


        swipeRefreshLayout = findViewById(R.id.region_picker_swipe_refresh_layout)
        swipeRefreshLayout?.setRefreshing(true)
        var baseUrl = ""
        var query = "KEY = ?"
      // get the base url from the database
        var cursor: Cursor? = contentResolver.query(ConfigContract.UrlEntry.CONTENT_URI,
            arrayOf("VALUE"),
            query, arrayOf("base"),
            null)

        // A "base" row in the config table wins; an empty or null cursor falls back to the
        // base_url string resource. The cursor is closed whenever it is non-null.
        if (cursor != null) {
            if (cursor!!.count > 0) {
                cursor!!.moveToFirst()
                baseUrl = cursor!!.getString(cursor!!.getColumnIndex("VALUE"))
            }else{
                baseUrl = getString(R.string.base_url)
            }
            cursor!!.close()
        } else{
            baseUrl = getString(R.string.base_url)
        }



        // url of the region list
        var urlToGetRegionPickerData = ""
        // The regions URL has no fallback: without a "regions" row it stays "" and no fetch
        // starts.
        query = "KEY = ?"
        // get the regions url from the database
        cursor = contentResolver.query(ConfigContract.UrlEntry.CONTENT_URI,
            arrayOf("VALUE"),
            query, arrayOf("regions"),
            null)



        if(cursor != null) {
            if(cursor.count > 0){
                cursor.moveToFirst()
                urlToGetRegionPickerData = cursor.getString(cursor.getColumnIndex("VALUE"))
            }
            cursor.close()
        }


        if(urlToGetRegionPickerData != "") {

            // Values not starting with "http" (so both http and https count as absolute) are
            // joined onto baseUrl; absolute values are parsed unchanged.
            var uriToLoad: Uri = if (!urlToGetRegionPickerData.startsWith("http")) {
                NetworkUtils.buildNetworkUri(baseUrl, urlToGetRegionPickerData)
            } else {
                Uri.parse(urlToGetRegionPickerData)
            }

            // The output parameter is appended only when absent, so a value already in the stored
            // URL is kept and not duplicated.
            if (uriToLoad.getQueryParameter(getString(R.string.server_app_output_param_key)) == null) {
                uriToLoad = uriToLoad.buildUpon()
                    .appendQueryParameter(getString(R.string.server_app_output_param_key),
                        getString(R.string.server_app_output_param_value))
                    .build()
            }

            fetchRegionData(uriToLoad.toString())

        }

        selectButton = findViewById<Button>(R.id.region_picker_confirm_selection_button)

        selectButton?.setOnClickListener {
            // currentItem falls back to 0 when the view is missing; the bounds check makes a tap
            // before data arrives (size 0) do nothing.
            val regio = discreteScrollView?.currentItem ?: 0
            if (regio < dataToShow.size && regio > (-1)) {
                onComfirmButtonClicked(dataToShow, dataToShow.get(regio))
            }
        }
    }



    /**
     * Leaving with back reports RESULT_CANCELED to the caller.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        finish()
        super.onBackPressed()
    }

    /**
     * Registers the observer before starting the load; the observer removes itself after the first
     * list, so only one delivery is ever filtered and shown.
     */
    fun fetchRegionData(url: String) {
        val viewModel = ViewModelProviders.of(this).get(ViewModelRegionsLoad::class.java)
        viewModel.observe(this, Observer<ArrayList<RegionData>>
         { data ->

             val showUserAllRegions = intent.getBooleanExtra("show_user_all_regions", false)
             val filteredList = ArrayList<RegionData>()
             // When the launching intent sets show_user_all_regions, every region is shown
             // unfiltered.
             if (showUserAllRegions) {
                 filteredList.addAll(data)
             } else {
                 val dataIterator = data.iterator()

                 //get all the permissions of the user if available
                 val userPermissionsObj = UserConfigurationManager.getPropertySerializable(this@RegionPickerActivity, "user_selected_permissions")
                 val userPermissions = ArrayList<String>()
                 // A stored value that is not a list, or list elements that are not Strings, are
                 // skipped, leaving an empty permission list.
                 if (userPermissionsObj is ArrayList<*>) {
                     for (value in userPermissionsObj) {
                         if (value is String) {
                             userPermissions.add(value)
                         }
                     }
                 }
                 // The user counts as logged in when username_set is stored and non-empty.
                 val userIsLoggedIn = UserConfigurationManager.getProperty(this@RegionPickerActivity,
                                                                           "username_set", "") != ""


                 // A region is kept if it shares any permission with the user, if the user is
                 // logged out, or if it has no permissions. Example: logged in with ["A"], region
                 // ["B"] is dropped, region [] is kept; logged out, all regions are kept.
                 while (dataIterator.hasNext()) {
                     val currentData = dataIterator.next()
                     var permissionMatch = false
                     val permissionsIt = userPermissions.iterator()

                     while (permissionsIt.hasNext()) {
                         val currentUserPermission = permissionsIt.next()

                         // permissionMatch is overwritten each pass; the break keeps it true once
                         // a shared permission is found.
                         permissionMatch = currentData.permissions.contains(currentUserPermission)
                         if (permissionMatch) {
                             break
                         }
                     }

                     if (permissionMatch || !userIsLoggedIn) {
                         filteredList.add(currentData)
                     }

                     // The contains check stops a permission-less region being added twice when
                     // the first rule already added it.
                     if (currentData.permissions.size == 0
                         && !filteredList.contains(currentData)) {
                         filteredList.add(currentData)
                     }
                 }


             }
             ViewModelProviders.of(this).get(ViewModelRegionsLoad::class.java).removeObservers(this)
             //clear datatoshow and set up the adapter
             dataToShow.clear()
             dataToShow.addAll(filteredList)
             adapter.setData(filteredList)
             swipeRefreshLayout?.setRefreshing(false)
             // The pull gesture is switched off once the list is shown.
             swipeRefreshLayout?.setEnabled(false)
         })

        // The request method comes from a string resource and is handed to loadRegions with the
        // URL.
        val sendingPreferredMethod = getString(R.string.server_preferred_request_method)
        viewModel.loadRegions(url, sendingPreferredMethod)

    }



    /**
     * Persists the choice, sets the result, tracks it, stores region URLs, then either finishes or
     * runs the purchase flow.
     */
    private fun onComfirmButtonClicked(regionsArrayList: ArrayList<RegionData>, selectedItem: RegionData?) {


        val resultIntent = Intent()
        // is_register from the launching intent is passed through into the result.
        resultIntent.putExtra("is_register", intent?.getBooleanExtra("is_register", false) as Serializable?)

        // The key, label and sub-label are stored separately, alongside the whole object and the
        // full filtered list below.
        UserConfigurationManager.setProperty(this,
            "regio_key",
            selectedItem?.regionKey)

        UserConfigurationManager.setProperty(this,
            "regio_object",
            selectedItem?.regionLabel)
        UserConfigurationManager.setProperty(this,
            "regio_plain",
            selectedItem?.regionSubLabel)
        UserConfigurationManager.setPropertySerializable(this,
            "user_selected_region", selectedItem)
        UserConfigurationManager.setPropertySerializable(this,
            "all_regions", regionsArrayList)


        resultIntent.putExtra("user_selected_region",
            selectedItem?.regionKey
        )
        // From the confirm button the item comes from dataToShow and is non-null, so this path
        // sets RESULT_OK.
        setResult(if (selectedItem != null) {
            Activity.RESULT_OK
        } else {
            Activity.RESULT_CANCELED
        },
            resultIntent
                  )

        // Example: regionLabel "North" and regionSubLabel "Coast" are tracked as "North Coast";
        // nothing is tracked for a null item.
        val label = selectedItem?.let { "${it.regionLabel} ${it.regionSubLabel}" }

        label?.let {
            TrackingManager.getInstance().trackEventNew(applicationContext,
                "region_picker",
                "region_picked",
                it,
                0)
        }
        val extras = Bundle()


        //store the urls of the selected region in the database
        AppUtils.addOrReplaceRegionUrls(DatabaseStandard.getInstance(applicationContext), selectedItem)

        // URL starts as currSchemeAndHost; a non-empty authProductBuyUrl is joined onto that host
        // (or onto "" if no host was set) and replaces it.
        selectedItem?.let { regionData ->
            if (regionData.currSchemeAndHost != "") {
                extras.putString("URL", regionData.currSchemeAndHost)
            }
            if (regionData.authProductBuyUrl != "") {

                val baseUrlFromExtras = extras.getString("URL", "")
                val replacementUri = NetworkUtils.buildNetworkUri(baseUrlFromExtras,
                    regionData.authProductBuyUrl)


                extras.putString("URL",
                    replacementUri.toString())
            }
        }


        //check if the selection must be parsed to the backend as well
        val isUserRegistered = intent.getBooleanExtra("show_user_all_regions", false)
        if (isUserRegistered) {


            val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.region_picker_swipe_refresh_layout)
            refreshLayout?.setRefreshing(true)
            var productString = ""
            // Permissions become a comma-joined list: ["A","B","C"] gives "A,B,C", and no
            // permissions give "".
            selectedItem?.permissions?.let {

                val userProductFromSelectedZone = it.iterator()
                while (userProductFromSelectedZone.hasNext()) {
                    val productSCcode = userProductFromSelectedZone.next()

                    productString += productSCcode + if (userProductFromSelectedZone.hasNext()) "," else ""

                }
            }

            extras.putString("productshortcut", productString)
            // plenigo_id is read with a null default and sent with the purchase extras.
            extras.putString("plenigo_id",
                UserConfigurationManager.getProperty(this@RegionPickerActivity,
                    "plenigo_id",
                    null))

            // mService is non-null only after onServiceConnected, so later branches use it to tell
            // whether the binding completed.
            var mService: ContentServiceInterface? = null
            val mServiceConnection = object : ServiceConnection {
                // The binder is cast to ContentServiceInterface, and permissions are fetched as
                // soon as the connection is made.
                override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
                    mService = iBinder as ContentServiceInterface
                    try {
                        mService?.fetchPermissions()
                    } catch (e: RemoteException) {
                    }
                }

                override fun onServiceDisconnected(componentName: ComponentName) {
                    mService = null
                }
            }

            // Sequence: buyProduct reports PERMISSION_ADDED, which binds the service.
            // onServiceConnected then calls fetchPermissions, and PERMISSIONS_FETCHED unbinds and
            // closes the activity. The purchase starts first, so the observer does not get the
            // outcome of an earlier one.
            AccessorLiveDataBuyProduct.buyProduct(extras)
            AccessorLiveDataBuyProduct.data.observe(this@RegionPickerActivity, Observer {
                when (it) {
                    LiveDataBuyProduct.PERMISSIONS_FETCHED -> {
                        // PERMISSIONS_FETCHED is acted on only after the service has connected.
                        // RESULT_FIRST_USER then replaces the result set earlier.
                        mService?.let {
                            unbindService(mServiceConnection)
                            boundConnection = null
                            AccessorLiveDataBuyProduct.data.removeObservers(this@RegionPickerActivity)
                            setResult(Activity.RESULT_FIRST_USER)
                            finish()
                        }


                    }
                    LiveDataBuyProduct.PERMISSION_ADDED -> {
                        //bind to the service
                        val bindingIntent = Intent(this@RegionPickerActivity, ContentService::class.java)
                        // BIND_AUTO_CREATE creates the service if needed; the connection is
                        // recorded so onDestroy can release it.
                        bindService(bindingIntent, mServiceConnection, Context.BIND_AUTO_CREATE)
                        boundConnection = mServiceConnection
                    }
                    // On a purchase error the activity closes with the result already set in this
                    // method.
                    LiveDataBuyProduct.PERMISSION_ADDED_ERROR -> {
                        AccessorLiveDataBuyProduct.data.removeObservers(this@RegionPickerActivity)
                        finish()
                    }
                    LiveDataBuyProduct.PERMISSIONS_FETCHED_ERROR -> {
                        AccessorLiveDataBuyProduct.data.removeObservers(this@RegionPickerActivity)
                        // Unbinds only if the connection had been established.
                        mService?.let { unbindService(mServiceConnection); boundConnection = null }
                        finish()
                    }
                }
            })
        } else {


            // Closes with the result and stored selection already in place.
            finish()
        }


    }

}

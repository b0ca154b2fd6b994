/*
 * Shows a gallery as a non-scrolling RecyclerView list whose content comes from a URL in the "URL"
 * extra or from saved state. updateData turns a relative URL into a full one, using a base URL
 * from the config content provider or a string resource. It appends the app-output query parameter
 * when the URL lacks it, and starts a fetch through fetchJson. handleFetchedJson then passes a
 * ResponseObject result to the ListContentAdapter. Back and the toolbar home button both finish
 * with a slide animation.
 */
package elnevo.interred.de.apppublishing;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.interred.de.apppublishing.adapter.ListContentAdapter;
import elnevo.interred.de.apppublishing.utils.AppHelper;
import elnevo.interred.de.apppublishing.utils.AppUtils;
import elnevo.interred.de.apppublishing.utils.CustomLayoutManager;
import elnevo.interred.de.apppublishing.utils.NetworkUtils;
import elnevo.interred.de.apppublishing.utils.TrackingManager;
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract;

import pridano.interred.de.datalibrary.data.ResponseObject;

import com.crashlytics.android.Crashlytics;

public class GalleryActivity extends BaseActivity {

    private static final String TAG = GalleryActivity.class.getSimpleName();

    /**
     * Request id that lets handleFetchedJson tell this fetch apart from any other.
     */
    private static final int CONTENT_JSON_LOADER = 22223;
    private String url;

    private ListContentAdapter adapter;

    @Override
    protected void onStart() {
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!AppUtils.INSTANCE.isTablet(this.getApplicationContext())){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Restores the URL saved in onSaveInstanceState. A "URL" intent extra read below overrides
        // it.
        if(savedInstanceState != null){
            url = savedInstanceState.getString("URL");
        }

        setContentView(R.layout.gallery_activity);
        TrackingManager.getInstance().trackScreen(this, "main_media_click_gallery", AppHelper.createAnalyticsMap("", "", url));

        Intent intent = getIntent();
        Bundle args = null;

        if (intent != null){
            args = intent.getExtras();
        }

        if (args != null) {
            this.url = args.getString("URL");
        }

        Toolbar toolbar = findViewById(R.id.gallery_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // The back arrow is tinted with toolbar_icons_color_filter before it becomes the up
        // indicator.
        Drawable myDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_back_button_material, this.getTheme());

        if(myDrawable != null) {
            myDrawable.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.toolbar_icons_color_filter, this.getTheme()), PorterDuff.Mode.SRC_ATOP);
        }

        getSupportActionBar().setHomeAsUpIndicator(myDrawable);

        RecyclerView recyclerView = findViewById(R.id.gallery_recycler);

        adapter = new ListContentAdapter(getSupportFragmentManager(), false);
        RecyclerView.LayoutManager mLayoutManager = new CustomLayoutManager(this);
        ((CustomLayoutManager)mLayoutManager).setScrollingEnabled(false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setActivated(false);

        updateData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {

            // Home is logged as a navbar back event, then the activity closes with a slide.
            case android.R.id.home:
                TrackingManager.getInstance().trackEventNew(this, "navbar", "click_left_item", "navbar_back", 0);
                finish();
                this.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                result = true;
                break;
            default:
                result = false;
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The URL stored here is already absolute after updateData. On restore the http check in
        // updateData skips rebuilding it.
        savedInstanceState.putString("URL", this.url);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Same exit as the home button, but without the tracking event.
     */
    @Override
    public void onBackPressed(){
        finish();
        this.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    private void updateData(){

        String[] proj = {"VALUE"};
        String [] args = {"base"};
        String baseUrl = null;

        // Looks up the config row whose KEY is "base" and reads VALUE from the first row. A null
        // or empty cursor falls back to R.string.base_url.
        Cursor cursor = getContentResolver().query(ConfigContract.UrlEntry.CONTENT_URI, proj, "KEY = ?", args, null);
        if(cursor != null){
            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex("VALUE");
                baseUrl = cursor.getString(columnIndex);
            }
            else{
                baseUrl = getString(R.string.base_url);
            }

            cursor.close();
        }
        else{
            baseUrl = getString(R.string.base_url);
        }

        // Any URL starting with "http", including "https", is used as given. Others, such as a
        // path, are joined to baseUrl by buildNetworkUri.
        if(!this.url.startsWith("http")){
            Uri u = NetworkUtils.INSTANCE.buildNetworkUri(baseUrl, this.url);
            // The key is searched for anywhere in the built string. If it is absent, key=value is
            // appended as a query parameter.
            if(!u.toString().contains(getString(R.string.server_app_output_param_key))){
                u = u.buildUpon()
                        .appendQueryParameter(getString(R.string.server_app_output_param_key), getString(R.string.server_app_output_param_value))
                        .build();
            }

            this.url = u.toString();
        }

        // The result comes back to handleFetchedJson with id CONTENT_JSON_LOADER.
        fetchJson(this.url, CONTENT_JSON_LOADER, 2, 1, true);
    }


    @Override
    protected void handleFetchedJson(String url, int id, int type, Object json) {
        // Results with other ids, and payloads that are not a ResponseObject, are ignored, so the
        // adapter keeps its previous data.
        if(id == CONTENT_JSON_LOADER){
            if(json instanceof ResponseObject){
                adapter.setData((ResponseObject)json);
            }
        }
    }
}

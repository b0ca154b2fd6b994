/*
 * Lists the issues of an e-paper kiosk fetched from a JSON endpoint, and shows a button with the
 * number of locally stored PDF issues. onCreate takes the endpoint URL and title from the intent
 * or from saved state, builds the toolbar and starts the first fetch. fetchData turns the URL into
 * a full request URI and hands it to fetchJson, whose result arrives in handleFetchedJson under
 * the KIOSK_JSON_LOADER id. updateData sorts the response, picks the issue container and installs
 * a new adapter. The download button is recounted after each load and whenever the downloads
 * screen returns, and the URL and title are saved in onSaveInstanceState so a recreated activity
 * fetches the same kiosk.
 */
package elnevo.interred.de.apppublishing;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import elnevo.interred.de.apppublishing.adapter.KioskIssueSmartphoneAdapter;
import elnevo.interred.de.apppublishing.utils.AppHelper;
import elnevo.interred.de.apppublishing.utils.AppUtils;
import elnevo.interred.de.apppublishing.utils.FontManager;
import elnevo.interred.de.apppublishing.utils.NetworkUtils;
import elnevo.interred.de.apppublishing.utils.TrackingManager;
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract;
import elnevo.interred.de.apppublishing.utils.contracts.PdfContract;
import elnevo.interred.de.apppublishing.viewholder.BaseViewHolder;
import elnevo.interred.de.apppublishing.viewholder.KioskIssueTabletAdapter;

import pridano.interred.de.datalibrary.data.DataObjectRefactored;
import pridano.interred.de.datalibrary.data.ResponseObject;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

public class KioskActivity extends BaseActivity {

    private static final String TAG = KioskActivity.class.getSimpleName();
    /**
     * Request id passed to fetchJson and matched in handleFetchedJson; results with other ids are
     * ignored.
     */
    private static final int KIOSK_JSON_LOADER = 600;
    private static final int KIOSK_CACHED_JSON_LOADER = 700;
    /**
     * Request code for the downloads screen; onActivityResult does not check it.
     */
    private static final int ACTIVITY_REQUEST_CODE = 234;
    private RecyclerView kioskIssueRecyclerView;
    /**
     * Either an absolute http(s) address or a path resolved against the configured base URL in
     * fetchData, which calls startsWith on it, so it must be set before the first fetch.
     */
    private String url;
    private SwipeRefreshLayout refreshLayout;
    private String title;
    /**
     * Replaced by a new adapter on every successful load rather than updated in place.
     */
    private RecyclerView.Adapter<BaseViewHolder> adapter;
    private TextView toolbarTitleTextView, timeScheduleTextView;
    private ImageView toolbarLogo;
    private Button downloadedIssuesButton;
    private RelativeLayout container;

    @Override
    protected void onStart() {
        try {
            // Exceptions from the logging call are swallowed so super.onStart always runs.
            Crashlytics.log(Log.DEBUG, TAG, "Activity Started");
        } catch (Exception ignore) {

        }
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        try {
            // Exceptions from the logging call are swallowed so super.onDestroy always runs.
            Crashlytics.log(Log.DEBUG, TAG, "Activity destroyed");
        } catch (Exception ignore) {

        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; tablets keep free rotation and get their own layout.
        if (!AppUtils.INSTANCE.isTablet(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(AppUtils.INSTANCE.isTablet(this) ? R.layout.kiosk_activity_tablet : R.layout.kiosk_activity);


        Intent intent = getIntent();

        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                url = extras.getString("URL");
                title = extras.getString("title");
            }
        }

        // Saved state wins over the intent extras, so after recreation the values written in
        // onSaveInstanceState are used.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("URL");
            title = savedInstanceState.getString("title");
        }

        // The screen view is tracked with the URL as it was passed in, before any base URL is
        // applied.
        TrackingManager.getInstance().trackScreen(this, "epaper_kiosk", AppHelper.createAnalyticsMap("", "", url));


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The standard back arrow is tinted with the toolbar icon color before being set as the up
        // indicator.
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(getResources().getColor(R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }
        AppUtils.INSTANCE.colorizeToolbar(toolbar, R.color.toolbar_icon_color, this, null);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The built-in title is hidden; the toolbar_headline text view or the logo shows the
            // title instead.
            actionBar.setDisplayShowTitleEnabled(false);
        }
        setToolbarTitle(title);

        refreshLayout = findViewById(R.id.kiosk_swipe_refresh_layout);
        downloadedIssuesButton = findViewById(R.id.button_kiosk_downloaded_issues);
        toolbarTitleTextView = findViewById(R.id.toolbar_headline);
        toolbarLogo = findViewById(R.id.logo);
        timeScheduleTextView = findViewById(R.id.time_schedule_textview);

        downloadedIssuesButton.setTypeface(FontManager.getInstance(getApplicationContext()).getKioskMyDownloadsFont());
        downloadedIssuesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(KioskActivity.this, DownloadedIssuesActivity.class);
                startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
            }
        });
        toolbarTitleTextView.setTypeface(FontManager.getInstance(getApplicationContext()).getToolbarHeadlineFont(), Typeface.NORMAL);

        // A non-empty title replaces the logo; INVISIBLE hides the logo but keeps its space in the
        // layout.
        if (title != null && !title.equals("")) {
            toolbarTitleTextView.setText(title);
            toolbarLogo.setVisibility(View.INVISIBLE);

        } else {
            toolbarLogo.setVisibility(View.VISIBLE);
        }

        toolbarTitleTextView.setLines(1);
        timeScheduleTextView.setTypeface(FontManager.getInstance(getApplicationContext()).getToolbarDateFont());
        // The date line shows the text returned by getDate in upper case.
        timeScheduleTextView.setText(getDate().toUpperCase());
        container = findViewById(R.id.container);

        kioskIssueRecyclerView = findViewById(R.id.kiosk_issues_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        kioskIssueRecyclerView.setLayoutManager(layoutManager);

        // Pull-to-refresh loads the list again. The spinner is cleared in handleFetchedJson once the
        // result arrives.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchData(true);
            }
        });


        // The first load runs at creation, and the button count is filled at once from local data
        // without waiting for the network.
        fetchData(false);
        updateMyDownloadButton();
    }

    /**
     * Builds the request URI from url and starts the fetch under KIOSK_JSON_LOADER.
     */
    private void fetchData(boolean invalidate) {
        Uri uri;

        // Any URL starting with http, including https, is used as is; anything else is treated as
        // a path on the configured base URL.
        if (!url.startsWith("http")) {

            String[] qp = {"VALUE"};
            String[] selectionArgs = {"base"};

            // Reads the VALUE column of the config row whose KEY is base.
            Cursor cursor = getContentResolver().query(
                    ConfigContract.UrlEntry.CONTENT_URI, qp,
                    "KEY = ?", selectionArgs, null);

            String baseUrl = getString(R.string.base_url);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    baseUrl = cursor.getString(cursor.getColumnIndex("VALUE"));
                }
                cursor.close();
            }

            // An empty stored value falls back to the bundled base URL, just like a missing row or
            // a null cursor.
            if (baseUrl.equals("")) {
                baseUrl = getString(R.string.base_url);
            }

            Uri baseUri = NetworkUtils.INSTANCE.buildNetworkUri(baseUrl, url);

            // Both branches append the same output query parameter, with key and value taken from
            // string resources.
            uri = baseUri.buildUpon()
                    .appendQueryParameter(getString(R.string.server_app_output_param_key), getString(R.string.server_app_output_param_value))
                    .build();
        } else {
            Uri baseUri = Uri.parse(url);
            uri = baseUri.buildUpon()
                    .appendQueryParameter(getString(R.string.server_app_output_param_key), getString(R.string.server_app_output_param_value))
                    .build();
        }

        // The response is delivered to handleFetchedJson with the id KIOSK_JSON_LOADER.
        fetchJson(uri.toString(), KIOSK_JSON_LOADER, 2, 1, true);
    }


    @Override
    protected void handleFetchedJson(String url, int id, int type, Object data) {
        switch (id) {
            case KIOSK_JSON_LOADER:
                // The spinner stops before the data check, so a failed or empty response still
                // ends a pull-to-refresh.
                refreshLayout.setRefreshing(false);
                if (data instanceof ResponseObject) {
                    ResponseObject responseObject = (ResponseObject) data;
                    // Only a response that has a data object reaches updateData, which relies on
                    // it being non-null.
                    if (responseObject.getDataObject() != null) {
                        updateData(responseObject);
                    }
                }
                break;
        }
    }

    /**
     * Counts every row in the PDF content provider and shows the count on the button; zero issues
     * gives the inactive background. A null cursor leaves the button as it was.
     */
    private void updateMyDownloadButton() {

        Cursor pdfResultCursor = getContentResolver().query(
                PdfContract.PdfEntry.CONTENT_URI, null, null, null, null);

        if (pdfResultCursor != null) {
            int numIssues = pdfResultCursor.getCount();

            if (numIssues == 0) {
                downloadedIssuesButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.kiosk_button_downloaded_issues_background_inactive, getTheme()));
            } else {
                downloadedIssuesButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.kiosk_button_downloaded_issues_background, getTheme()));
            }

            // The count fills the placeholder in the my_downloads string; for example, three
            // stored PDFs put 3 into that text.
            String buttonText = String.format(getResources().getString(R.string.my_downloads), numIssues);
            downloadedIssuesButton.setText(buttonText);


            pdfResultCursor.close();
        }

    }

    private void updateData(ResponseObject responseObject) {


        if (responseObject != null) {
            DataObjectRefactored dataObjectInContainer = responseObject.getDataObject();
            // The top-level children are sorted and written back before they are searched.
            ArrayList<DataObjectRefactored> cs = sortChildren(dataObjectInContainer);
            dataObjectInContainer.setChildren(cs);

            List<DataObjectRefactored> iss;

            if (dataObjectInContainer.getChildren().size() > 0) {

                // Looks up the child container of type 43; if there is none, the list keeps its
                // previous adapter.
                DataObjectRefactored Issues = getDataObjectByType(dataObjectInContainer, 43);

                if (Issues != null) {
                    // Its sorted children become the list items, copied into a new ArrayList for
                    // the adapter.
                    iss = sortChildren(Issues);

                    ArrayList<DataObjectRefactored> dataObjects = new ArrayList<>(iss);

                    // Tablet and phone use different item adapters over the same list.
                    if (AppUtils.INSTANCE.isTablet(this)) {
                        adapter = new KioskIssueTabletAdapter(dataObjects);
                    } else {
                        adapter = new KioskIssueSmartphoneAdapter(dataObjects);
                    }

                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }

                    kioskIssueRecyclerView.setAdapter(adapter);

                }
            }


        }
        // The button is recounted even when no issue container was found.
        updateMyDownloadButton();

    }


    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        // Every result code refreshes the count, so the button reflects whatever the downloads
        // screen left behind.
        switch (resultCode) {
           default:
                updateMyDownloadButton();
                break;
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns the screen size scaled for thumbnails as WIDTHxHEIGHT: the height is 40% of the
     * screen, and the width is the full screen width on phones and half of it on tablets. A 1080
     * by 1920 phone gives 1080x768; a 1600 by 2560 tablet gives 800x1024.
     */
    private String getThumbnailSize() {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float height = size.y;
        float width = size.x;

        height *= 0.4f;

        if (AppUtils.INSTANCE.isTablet(this)) {
            width *= 0.5f;
        }

        String thumbnailSize = "" + Math.round(width);
        thumbnailSize += "x" + Math.round(height);

        return thumbnailSize;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        // Only the up button is handled: it logs a navbar_back event and leaves with the slide
        // animation, while other items return false.
        switch (item.getItemId()) {
            case android.R.id.home:
                result = true;
                TrackingManager.getInstance().trackEvent(this, "navbar_back", AppHelper.createAnalyticsMap("", "", ""));

                finish();
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Back finishes with the same slide animation as the up button, but without the tracking
        // event.
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same keys onCreate reads, so a restored activity fetches the same kiosk
        // again.
        outState.putString("URL", url);
        outState.putString("title", title);
        // call superclass to save any view hierarchy

        super.onSaveInstanceState(outState);
    }
}

/*
 * Shows one issue and downloads or reads its PDF. onCreate resolves the "URL" extra to an absolute
 * URL and fetches it. handleFetchedJson keeps the first child as the issue, and showIssue fills
 * the views and labels the button from getLocalPath. A tap goes through readOrDownload, which
 * opens an existing file or asks the shared ViewModelPdfLoader to download it. The loader's
 * messages return through the observer to onDownloadMessage, which updates progress and opens the
 * file once getLocalPath finds it.
 */
package elnevo.interred.de.apppublishing;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import elnevo.interred.de.apppublishing.utils.AppUtils;
import elnevo.interred.de.apppublishing.utils.NetworkUtils;
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract;
import elnevo.interred.de.apppublishing.utils.contracts.PdfContract;
import elnevo.interred.de.apppublishing.utils.viewModel.ViewModelPdfLoader;

import pridano.interred.de.datalibrary.data.DataObjectContentRefactored;
import pridano.interred.de.datalibrary.data.DataObjectRefactored;
import pridano.interred.de.datalibrary.data.ResponseObject;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

/**
 * One e-paper issue of KioskActivity, loaded from the JSON at its "URL" extra: cover, overline and
 * headline, and one button that downloads the issue's PDF into the pdf table and opens it in
 * SimplePdfReader (or opens it at once when it is already on disk). A finished download is
 * reported to the kiosk as RESULT_OK, so that it recounts its downloads.
 */
public class EPaperDetailActivity extends BaseActivity {

    /**
     * Id passed to fetchJson and checked in handleFetchedJson to tell this fetch's result apart.
     */
    private static final int ISSUE_JSON_LOADER = 610;

    private String url;
    /**
     * Null until the issue JSON arrives; readOrDownload returns early while it is.
     */
    private DataObjectRefactored issue;
    private Button actionButton;
    private ProgressBar progressBar;
    private TextView progressTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.epaper_detail_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("URL");
        }

        actionButton = findViewById(R.id.epaper_detail_button);
        progressBar = findViewById(R.id.epaper_detail_progress);
        progressTextView = findViewById(R.id.epaper_detail_progress_text);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readOrDownload();
            }
        });

        // ViewModelProviders gives this activity the same ViewModel on each call, so the one
        // observed here is the one readOrDownload later asks to download, and it survives a
        // rotation. With this activity as owner, messages arrive only while it is started.
        ViewModelProviders.of(this).get(ViewModelPdfLoader.class).getData().observe(this, new Observer<Message>() {
            @Override
            public void onChanged(Message message) {
                onDownloadMessage(message);
            }
        });

        if (url != null) {
            // a relative URL (as the kiosk JSON gives it) is resolved against the base URL, as in KioskActivity
            if (!url.startsWith("http")) {
                String baseUrl = getString(R.string.base_url);
                Cursor cursor = getContentResolver().query(ConfigContract.UrlEntry.CONTENT_URI, new String[]{"VALUE"},
                        "KEY = ?", new String[]{"base"}, null);
                if (cursor != null) {
                    // A missing or empty "base" row keeps the base_url resource.
                    if (cursor.moveToFirst() && !"".equals(cursor.getString(cursor.getColumnIndex("VALUE")))) {
                        baseUrl = cursor.getString(cursor.getColumnIndex("VALUE"));
                    }
                    cursor.close();
                }
                url = NetworkUtils.INSTANCE.buildNetworkUri(baseUrl, url).toString();
            }
            // Without a URL nothing is fetched and the screen never gets an issue.
            fetchJson(url, ISSUE_JSON_LOADER, 2, 1, true);
        }
    }

    @Override
    protected void handleFetchedJson(String url, int id, int type, Object data) {
        if (id == ISSUE_JSON_LOADER && data instanceof ResponseObject) {
            DataObjectRefactored root = ((ResponseObject) data).getDataObject();
            ArrayList<DataObjectRefactored> children = root != null ? root.getChildren() : null;
            // Only the first child is used, and only when it has meta, because getLocalPath and
            // readOrDownload read its meta without a check.
            if (children != null && children.size() > 0 && children.get(0).getMeta() != null) {
                issue = children.get(0);
                showIssue();
            }
        }
    }

    private void showIssue() {
        DataObjectContentRefactored overline = AppUtils.INSTANCE.findContentObjectByType(issue, 5);
        DataObjectContentRefactored headline = AppUtils.INSTANCE.findContentObjectByType(issue, 6);
        DataObjectContentRefactored cover = AppUtils.INSTANCE.findContentObjectByType(issue, 11);

        // Missing texts show as empty strings.
        setToolbarTitle(headline != null ? headline.getText() : "");
        ((TextView) findViewById(R.id.epaper_detail_overline)).setText(overline != null ? overline.getText() : "");
        ((TextView) findViewById(R.id.epaper_detail_headline)).setText(headline != null ? headline.getText() : "");
        if (cover != null && cover.getUrl() != null) {
            Glide.with(this).load(AppUtils.INSTANCE.buildUrlForImageInOriginalSize(this, cover.getUrl()))
                    .into((ImageView) findViewById(R.id.epaper_detail_cover));
        }

        // Shows "read" when a non-empty local file exists, else "download"; the button is made
        // visible only once an issue is shown.
        actionButton.setText(getLocalPath() != null ? R.string.epaper_detail_read : R.string.epaper_detail_download);
        actionButton.setVisibility(View.VISIBLE);
    }

    /**
     * The path of the issue's PDF when the pdf table holds it and the file exists, else null.
     */
    private String getLocalPath() {
        String path = null;
        Cursor cursor = getContentResolver().query(PdfContract.PdfEntry.CONTENT_URI, new String[]{"file_path"},
                "pdf_url = ?", new String[]{issue.getMeta().getUrl()}, null);
        if (cursor != null) {
            // Stops at the first row whose file is longer than zero bytes. File.length() is 0 for
            // a missing file, so rows whose file is gone or empty are passed over.
            while (path == null && cursor.moveToNext()) {
                String candidate = cursor.getString(0);
                if (candidate != null && new File(candidate).length() > 0) {
                    path = candidate;
                }
            }
            cursor.close();
        }
        return path;
    }

    private void readOrDownload() {
        if (issue == null) {
            return;
        }
        String localPath = getLocalPath();
        // An existing file is opened without starting a new download.
        if (localPath != null) {
            openPdf(localPath);
            return;
        }

        DataObjectContentRefactored overline = AppUtils.INSTANCE.findContentObjectByType(issue, 5);
        DataObjectContentRefactored headline = AppUtils.INSTANCE.findContentObjectByType(issue, 6);
        DataObjectContentRefactored cover = AppUtils.INSTANCE.findContentObjectByType(issue, 11);
        ArrayList<String> regionIds = issue.getMeta().getRegion_ids();
        String pdfUrl = issue.getMeta().getUrl();

        File dir = new File(getFilesDir(), "pdf");
        dir.mkdirs();
        // Named by the URL's hash in hex: a hash of 255 gives "epaper_ff.pdf", and a negative hash
        // such as -1 gives "epaper_ffffffff.pdf".
        String fileName = "epaper_" + Integer.toHexString(pdfUrl.hashCode()) + ".pdf";

        // Disabled so a second tap cannot start a second download; messages 600 and 800 enable it
        // again.
        actionButton.setEnabled(false);
        // Only the first region id is passed, or "" when there are none.
        ViewModelProviders.of(this).get(ViewModelPdfLoader.class).downloadPdf(
                pdfUrl,
                new File(dir, fileName).getAbsolutePath(),
                overline != null ? overline.getText() : "",
                regionIds != null && regionIds.size() > 0 ? regionIds.get(0) : "",
                cover != null ? cover.getUrl() : "",
                headline != null ? headline.getText() : "",
                overline != null ? overline.getText() : "");
    }

    /**
     * 700 start, 501 progress, 600 error, 800 finished (AsyncPdfLoaderTask).
     */
    private void onDownloadMessage(Message message) {
        if (message == null) {
            return;
        }
        switch (message.what) {
            case 700:
                progressBar.setVisibility(View.VISIBLE);
                break;
            case 501:
                progressTextView.setText(message.getData().getString("progress", ""));
                break;
            case 600:
                progressBar.setVisibility(View.GONE);
                progressTextView.setText(message.getData().getString("PDF_DOWNLOAD_ERROR", ""));
                actionButton.setEnabled(true);
                break;
            // Queries the pdf table again. The button turns to "read", the result is set and the
            // reader opens only when a non-empty file is found.
            case 800:
                progressBar.setVisibility(View.GONE);
                progressTextView.setText("");
                actionButton.setEnabled(true);
                String localPath = getLocalPath();
                if (localPath != null) {
                    actionButton.setText(R.string.epaper_detail_read);
                    setResult(RESULT_OK);
                    openPdf(localPath);
                }
                break;
        }
    }

    private void openPdf(String localPath) {
        Intent readerIntent = new Intent(this, SimplePdfReader.class);
        readerIntent.putExtra("localpath", localPath);
        startActivity(readerIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes with the slide animation, and any RESULT_OK set earlier goes back to the
            // kiosk.
            finish();
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Plays a video by loading an HTML payload, passed under "HTML_PAYLOAD", into a WebView with
 * JavaScript and a wide viewport enabled. onCreate takes the payload from saved state, then from
 * the intent extras when present, wraps it in a minimal zero-margin page and loads it with no base
 * URL. The payload is saved again on rotation. onDestroy pauses the WebView through reflection,
 * and any failure of that call is ignored.
 */
package elnevo.interred.de.apppublishing;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;

import java.lang.reflect.InvocationTargetException;

public class VimeoVideoActivity extends AppCompatActivity {
    private static final String TAG = VimeoVideoActivity.class.getSimpleName ();
    private String htmlData;
    private WebView webView;

    @Override
    protected void onStart() {
        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity Started");
        } catch (Exception e) {
        }
        super.onStart();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved value is read first; intent extras, when present, replace it, so after
        // recreation the intent's payload wins.
        if (savedInstanceState != null) {
            htmlData = savedInstanceState.getString("HTML_PAYLOAD");
        }
        setContentView(R.layout.vimeo_activity);
        webView = findViewById(R.id.video_webview);
        Intent intent = getIntent();
        Bundle bundle;
        if (intent != null) {
            bundle = intent.getExtras();
            if (bundle != null) {
                htmlData = bundle.getString("HTML_PAYLOAD");
            }
        }
        // A WebChromeClient is set in addition to enabling JavaScript, for browser features that
        // embedded players use beyond plain rendering.
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        final String mimeType = "text/html";
        final String encoding = "utf-8";
        // The body's margin and padding are zeroed so the embedded player sits flush against the
        // view edges.
        String html = "<html><head></head><body style='margin:0;padding:0;'>" + htmlData + "</html>";
        webView.loadDataWithBaseURL(null, html, mimeType, encoding, null);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        savedState.putString("HTML_PAYLOAD", htmlData);
        super.onSaveInstanceState(savedState);
    }

    @Override
    public void onDestroy() {
        try {
            Crashlytics.log(Log.DEBUG, TAG, "Activity destroyed");
        } catch (Exception e) {
        }
        try {
            // WebView.onPause is looked up and invoked reflectively on the view; any of the four
            // reflection exceptions is swallowed so destruction continues.
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(webView, (Object[]) null);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException e) {
        }
        // Called after the pause attempt, so the WebView is paused before the activity tears down.
        super.onDestroy();
    }
}

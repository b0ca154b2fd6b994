/*
 * Routes one content URL to a screen. The extras give the URL and a type. A missing URL closes the
 * activity at once. Type "external" hands the URL to another app and closes. Any other type hosts
 * a fragment in the placeholder: a web view for "webview", a content list otherwise.
 */
package elnevo.interred.de.apppublishing;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import elnevo.interred.de.apppublishing.fragments.ListContentFragment;
import elnevo.interred.de.apppublishing.fragments.WebViewFragment;

/**
 * An article or content page: the content JSON at the "URL" extra, or the web page there when
 * the "type" (or "SOURCE_TYPE") extra names a web view. Type "external" opens the URL in another
 * app instead.
 */
public class ContentActivity extends BaseActivity {

    private String url;
    private String type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("URL");
            // The "type" extra wins; "SOURCE_TYPE" is read only when "type" is absent, so callers
            // may use either key.
            type = extras.getString("type", extras.getString("SOURCE_TYPE"));
        }
        if (url == null) {
            finish();
            return;
        }

        if ("external".equals(type)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException ignored) {
            }
            // Finishes whether or not an app took the URL, so no empty screen stays behind when
            // none can show it.
            finish();
            return;
        }

        setContentView(R.layout.content_activity);
        Toolbar toolbar = findViewById(R.id.content_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // After a recreate the fragment manager restores the fragment itself, and adding one again
        // would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment;
            // Index 0 is "webview"; every other type, including null, gets the content list.
            if (Constants.NAVIGATION_ITEM_TYPES[0].equals(type)) {
                fragment = WebViewFragment.newInstance(url);
            } else {
                fragment = ListContentFragment.newInstance("", url, false);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen instead of navigating to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

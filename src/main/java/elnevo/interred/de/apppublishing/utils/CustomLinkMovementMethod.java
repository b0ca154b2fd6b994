package elnevo.interred.de.apppublishing.utils;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Makes the links in a text tappable; a link that no app can open is only logged.
 */
public class CustomLinkMovementMethod extends LinkMovementMethod {

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (ActivityNotFoundException e) {
            Log.e("CustomLinkMovement", "No app to open the link", e);
            return true;
        }
    }
}

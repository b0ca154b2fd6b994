// Stand-in for the YouTube Android Player API's YouTubeThumbnailView (a jar download, never on a
// Maven repository): an ImageView whose initialize reports a thumbnail loader to the listener,
// after initialize has returned.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {

    public YouTubeThumbnailView(Context context) {
        super(context);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void initialize(String developerKey, final OnInitializedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubeThumbnailView.this, new YouTubeThumbnailLoader(YouTubeThumbnailView.this));
            }
        });
    }

    public interface OnInitializedListener {

        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result);
    }
}

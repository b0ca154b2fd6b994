// Stand-in for the YouTube Android Player API's YouTubeThumbnailLoader (a jar download, never on a
// Maven repository): setVideo fetches no art; after it returns, the listener hears that the
// thumbnail of a video id loaded, or of no video id an error.
package com.google.android.youtube.player;

import android.text.TextUtils;

public final class YouTubeThumbnailLoader {

    private final YouTubeThumbnailView view;
    private OnThumbnailLoadedListener onThumbnailLoadedListener;

    YouTubeThumbnailLoader(YouTubeThumbnailView view) {
        this.view = view;
    }

    public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
        this.onThumbnailLoadedListener = listener;
    }

    public void setVideo(final String videoId) {
        view.post(new Runnable() {
            @Override
            public void run() {
                if (onThumbnailLoadedListener == null) {
                    return;
                }
                if (TextUtils.isEmpty(videoId)) {
                    onThumbnailLoadedListener.onThumbnailError(view, ErrorReason.INVALID_VIDEO_ID);
                } else {
                    onThumbnailLoadedListener.onThumbnailLoaded(view, videoId);
                }
            }
        });
    }

    public enum ErrorReason {
        INVALID_VIDEO_ID
    }

    public interface OnThumbnailLoadedListener {

        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

        void onThumbnailError(YouTubeThumbnailView view, ErrorReason errorReason);
    }
}

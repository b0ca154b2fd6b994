/*
 * Shows a YouTube video entry: an underlined headline, a description, a thumbnail loaded through
 * the YouTube player API, and a play overlay; tapping the thumbnail launches the standalone
 * player. The thumbnail view is initialized once per holder. Its asynchronous success callback
 * stores the loader and loads whatever currentVideoUrl holds at that moment, and later binds reuse
 * the stored loader directly. A shared loaded-listener makes the thumbnail visible and records a
 * tracking event.
 */
package elnevo.interred.de.apppublishing.viewholder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import elnevo.interred.de.apppublishing.R;
import elnevo.interred.de.apppublishing.utils.AppHelper;
import elnevo.interred.de.apppublishing.utils.FontManager;
import elnevo.interred.de.apppublishing.utils.ImageLoader;
import elnevo.interred.de.apppublishing.utils.TrackingManager;
import elnevo.interred.de.apppublishing.utils.ViewIdGenerator;

import pridano.interred.de.datalibrary.data.DataObjectContentRefactored;
import pridano.interred.de.datalibrary.data.DataObjectRefactored;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.ArrayList;

/**
 * ViewHolder specifically for YoutubeVideo
 */
public class DetailYoutubeViewHolder extends BaseViewHolder {

    //View references
    private YouTubeThumbnailView thumbnailView;
    private TextView videoHeadlineTextView;
    private TextView videoDescriptionTextView;
    private ImageView playButton;

    //ThumbnailLoader for the thumbnail images, initialized only once
    private boolean isInitialized = false;
    /**
     * Null until the initialization callback succeeds; binds made before then only update
     * currentVideoUrl.
     */
    private YouTubeThumbnailLoader thumbnailLoader ;
    /**
     * Written on every bind and read by the init callback, so the callback loads the most recently
     * bound video rather than the one from the call that started initialization.
     */
    private String currentVideoUrl;
    /**
     * One listener built in the constructor and reattached to the loader after each setVideo.
     */
    private YouTubeThumbnailLoader.OnThumbnailLoadedListener onThumbnailLoadedListener;

    public DetailYoutubeViewHolder(View itemView) {

        super(itemView);

        thumbnailView = (YouTubeThumbnailView) itemView.findViewById(R.id.youtube_thumbnail);
        videoHeadlineTextView = (TextView) itemView.findViewById(R.id.youtube_video_headline);
        videoDescriptionTextView = (TextView) itemView.findViewById(R.id.youtube_video_description);
        videoDescriptionTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getMediaBuFont());
        videoHeadlineTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getMediaHeadlineFont());
        playButton = (ImageView) itemView.findViewById(R.id.btnYoutube_player);

        //Give play button a unique id
        playButton.setId(ViewIdGenerator.generateViewId());
        thumbnailView.setId(ViewIdGenerator.generateViewId());

        //Create listener for loaded thumbnails to unhide them
        onThumbnailLoadedListener = new YouTubeThumbnailLoader.OnThumbnailLoadedListener() {
            @Override
            public void onThumbnailLoaded(YouTubeThumbnailView youTubeThumbnailView, String s) {
                //Track the loaded thumbnail
                TrackingManager.getInstance().trackEvent(youTubeThumbnailView.getContext(), "media_item_video_thumb", AppHelper.createAnalyticsMap("", "", ""));
                // Both the reporting view and the field are made visible; the loader comes from
                // initializing thumbnailView, so normally they are the same view.
                youTubeThumbnailView.setVisibility(View.VISIBLE);
                thumbnailView.setVisibility(View.VISIBLE);
            }

            // On a thumbnail error the thumbnail view's visibility is left unchanged.
            @Override
            public void onThumbnailError(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader.ErrorReason errorReason) {
                //No error handling
            }
        };
    }

    @Override
    public void fillWithContent(ArrayList<DataObjectRefactored> content) {
        // Binds only the first element; a null or empty list changes nothing.
        if(content != null && content.size() > 0){
            fillWithContent(content.get(0));
        }
    }

    /**
     * Expects non-null content, because hashCode is called on it without a check; the bind
     * proceeds only when no hash is stored (-1) or the hash differs.
     */
    @Override
    public void fillWithContent(DataObjectRefactored content) {

        //Only update if the data was not set before or has changed
        if(getHashCodeOfData() == -1 || content.hashCode() != getHashCodeOfData()) {

            setHashCodeOfData(content.hashCode());

            //Extract relevant content elements from the object, search by content-type-id
            final DataObjectRefactored mediaItem = findDataObjectByType(content, 11);
            final DataObjectContentRefactored contentObject = findContentObjectInDataObject(content, 6);
            // A media object without content yields a null URL; the loader then gets no video, and
            // the click handler returns early.
            currentVideoUrl = (mediaItem != null && mediaItem.getContent() != null) ? mediaItem.getContent().getUrl() : null;

            //Setup thumbnail-view
            if(!isInitialized){
                //If the view is loaded for the first time the api is loaded
                thumbnailView.initialize(thumbnailView.getResources().getString(R.string.youtube_api_key) ,
                        new YouTubeThumbnailView.OnInitializedListener() {

                            // May run after further binds, which is why it reads the
                            // currentVideoUrl field instead of a value captured when initialize
                            // was called.
                            @Override
                            public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader youTubeThumbnailLoader) {


                                //Load the bitmap for the playbutton
                                Bitmap playButtonBmp = ImageLoader.loadImageResource(itemView.getResources(), R.drawable.play_button);

                                //Set play_button to it's image-view
                                playButton.setImageBitmap(playButtonBmp);

                                //Store the youtube-thumbnail loader
                                thumbnailLoader = youTubeThumbnailLoader;

                                //Load media item
                                if (currentVideoUrl != null) {
                                    youTubeThumbnailLoader.setVideo(currentVideoUrl);
                                }

                                //Set our custom listener to the loader
                                youTubeThumbnailLoader.setOnThumbnailLoadedListener(onThumbnailLoadedListener);
                            }

                            @Override
                            public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {
                                //No error handling
                            }
                        });

                //Set dirty flag to true here so it won't call the onInit again on further restores
                isInitialized = true;
            } else {
                // If initialization has not succeeded yet, the loader is null and this bind relies
                // on the pending callback reading currentVideoUrl. If initialization failed,
                // isInitialized is already true, so no later bind starts it again.
                if (thumbnailLoader != null && currentVideoUrl != null){
                    thumbnailLoader.setVideo(currentVideoUrl);

                    //Set listener on every restore to be sure it is there and can be executed
                    thumbnailLoader.setOnThumbnailLoadedListener(onThumbnailLoadedListener);
                }
            }

            //Set onClickListener for replay
            thumbnailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Checked when the tap happens, against the media object captured in this
                    // bind.
                    if (mediaItem == null || mediaItem.getContent() == null) {
                        return;
                    }
                    // The arguments are the item view's context cast to Activity, the API key, the
                    // content URL passed as the video id, a start time of 100 ms, autoplay on and
                    // lightbox mode on.
                    Intent videoIntent = YouTubeStandalonePlayer.createVideoIntent((Activity) itemView.getContext(),
                            itemView.getResources().getString(R.string.youtube_api_key),
                            mediaItem.getContent().getUrl(),
                            100,
                            true,
                            true);
                    // If no app can handle the player intent, the exception is swallowed and the
                    // tap does nothing.
                    try{
                        itemView.getContext().startActivity(videoIntent);
                    } catch (ActivityNotFoundException anfe) {
                    }
                }
            });

            //Set content
            if(contentObject != null){
                SpannableString spanString = new SpannableString(contentObject.getText());
                spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                videoHeadlineTextView.setText(spanString);
            }

            // Headline and description are each set only when present, so a missing part keeps the
            // text of the previously bound item.
            if(mediaItem != null && mediaItem.getContent() != null){
                videoDescriptionTextView.setText(mediaItem.getContent().getText());
            }
        }

    }
}

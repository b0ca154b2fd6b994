/*
 * Binds an article's detail image block: an underlined headline, a caption made from a description
 * plus a second text part, a main image sized to the view's measured width, and a tappable
 * container that opens the gallery screen. Both fill methods lead into the single-object version.
 * That version skips rebinding when the stored hash of the last bound object matches the new one.
 * The image request waits for layout through a one-shot pre-draw listener, and the gallery click
 * uses the meta object captured during that bind.
 */
package elnevo.interred.de.apppublishing.viewholder;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import elnevo.interred.de.apppublishing.GalleryActivity;
import elnevo.interred.de.apppublishing.R;
import elnevo.interred.de.apppublishing.utils.AppHelper;
import elnevo.interred.de.apppublishing.utils.FontManager;
import elnevo.interred.de.apppublishing.utils.ImageLoader;
import elnevo.interred.de.apppublishing.utils.TrackingManager;
import elnevo.interred.de.apppublishing.utils.ViewIdGenerator;

import pridano.interred.de.datalibrary.data.DataObjectContentRefactored;
import pridano.interred.de.datalibrary.data.DataObjectMetaRefactored;
import pridano.interred.de.datalibrary.data.DataObjectRefactored;

import java.util.ArrayList;

/**
 * Viewholder specifically for detail images of articles
 */
public class DetailArticleImage extends BaseViewHolder{

    //View references
    private TextView articleImageHeadlineTextView;
    private ImageView articleImageView;
    private TextView articleImageBuTextView;
    TextView morePhotosTextView;
    private LinearLayout morePhotosContainer;

    /**
     * Resolves the layout's child views once per holder and replaces the image view's layout id
     * with one from ViewIdGenerator before fonts are applied.
     */
    public DetailArticleImage(View itemView) {
        super(itemView);

        //Fill View references
        articleImageHeadlineTextView = (TextView) itemView.findViewById(R.id.detail_article_image_headline);
        articleImageView = (ImageView) itemView.findViewById(R.id.detail_article_image);
        articleImageBuTextView = (TextView) itemView.findViewById(R.id.detail_article_image_bu);
        morePhotosTextView = (TextView) itemView.findViewById(R.id.text_more_photos);
        LinearLayout morePhotosIconContainer = (LinearLayout) itemView.findViewById(R.id.camera_icon_container);
        morePhotosContainer = (LinearLayout) itemView.findViewById(R.id.more_photos_container);
        RelativeLayout shadowContainer = (RelativeLayout) itemView.findViewById(R.id.shadow_container);

        //Give the imageView a unique id
        articleImageView.setId(ViewIdGenerator.generateViewId());

        //Set Fonts
        articleImageHeadlineTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getMediaHeadlineFont());

    }

    /**
     * Binds only the first element; a null or empty list leaves the views as they were.
     */
    @Override
    public void fillWithContent(ArrayList<DataObjectRefactored> content) {

        if(content != null && content.size() > 0){
            fillWithContent(content.get(0));
        }
    }

    @Override
    public void fillWithContent(DataObjectRefactored content) {

        if(content != null){

            //Only need to update, if the hashCode is different or was not set before
            if(getHashCodeOfData() != -1 && content.hashCode() == getHashCodeOfData()) {
                // A stored hash other than -1 that equals the new object's hash means these views
                // already show this object, so nothing is redrawn.
                return;
            }

            // The hash is stored before any view work, so a repeated call with the same object
            // returns early even while its image is still loading.
            setHashCodeOfData(content.hashCode());

            //Extract the meta information
            final DataObjectMetaRefactored metaInformation = content.getMeta();

            //Extract relevant content elements from the object, search by content-type-id
            DataObjectContentRefactored headlineContent = findContentObjectInDataObject(content, 6);
            // Any of these lookups may return null. A missing headline or image element leaves
            // that view showing whatever the previous bind put there.
            DataObjectContentRefactored buContent = findContentObjectInDataObject(content, 23);
            DataObjectContentRefactored imageDescriptionContent = findContentObjectInDataObject(content, 9);
            final DataObjectRefactored imageObject = findDataObjectByType(content, 11);

            //Set the headline
            if(headlineContent != null) {
                // Underlines the whole headline, from index 0 to its full length.
                SpannableString spanString = new SpannableString(headlineContent.getText());
                spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                articleImageHeadlineTextView.setText(spanString);
            }

            //Build the Image BU text
            String detailDescription = "";
            // Without a description element the caption starts from an empty string rather than
            // null.
            if(imageDescriptionContent != null){
                detailDescription = imageDescriptionContent.getText();
            }

            //Extract the fonts
            Typeface buTextFont = FontManager.getInstance(itemView.getContext()).getMediaBuFont();
            FontManager.getInstance(itemView.getContext()).getMediaBuItalicFont();
            if(buContent != null){
                // With description "Foo" and BU text "Bar" the builder holds "Foo Bar", 7 chars,
                // and the color span runs from 4 to 7, covering only the BU part after the joining
                // space; with no description it starts at 1, right after the leading space.
                SpannableStringBuilder sb = new SpannableStringBuilder(detailDescription + " " + buContent.getText());
                //Set the text color of the second part of the text
                sb.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(itemView.getResources(), R.color.black, itemView.getContext().getTheme())), detailDescription.length() + 1, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                //Set the text to the bu-textView
                articleImageBuTextView.setText(sb);
            } else {
                // The caption typeface is applied only in this branch; when BU text is present the
                // view keeps whichever typeface it already had.
                articleImageBuTextView.setText(detailDescription);
                articleImageBuTextView.setTypeface(buTextFont);
            }

            //Set the main image
            if(imageObject != null){
                // Records one tracking event per bind that has an image, before the download
                // starts.
                TrackingManager.getInstance().trackEvent(articleImageView.getContext(), "media_item_image", AppHelper.createAnalyticsMap("", "", ""));
                //Clean the imageView if it is used for another issue
                articleImageView.setImageBitmap(null);

                //Set the taret bounds first
                articleImageView.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {

                            @Override
                            public boolean onPreDraw() {
                                // Wait until layout to have width
                                if (articleImageView.getMeasuredWidth() == 0){
                                    // Returning false skips this frame while keeping the listener
                                    // registered, so it retries on the next pre-draw pass until
                                    // the view has a width.
                                    return false;
                                }

                                //Create size-string, 1.77 is the aspect ratio. The width of the image is the measured view width
                                String requestedSize = articleImageView.getMeasuredWidth() + "x" + Math.round(articleImageView.getMeasuredWidth()/1.77f);

                                //Call downloader to get image
                                loadBitmap(imageObject.getContent().getUrl(), articleImageView, requestedSize, true);

                                // Remove listener once the image is loading
                                articleImageView.getViewTreeObserver().removeOnPreDrawListener(this);

                                // A measured width of 1080 gives 1080/1.77 ≈ 610.17, rounded to
                                // 610, so the request is "1080x610". The listener removes itself
                                // before this return, so each bind issues one request.
                                return false;
                            }
                        });
            }

            //Set the camera-icon to load the gallery
            if(metaInformation != null && metaInformation.getUrl() != null){
                // A non-null meta URL is the only condition for showing the camera container, and
                // the click below passes that same URL to the gallery.
                morePhotosContainer.setVisibility(View.VISIBLE);
                if (morePhotosTextView != null){
                    morePhotosContainer.setVisibility(View.VISIBLE);
                    ImageLoader.loadImageResource(itemView.getResources(), R.drawable.camera_icon_white);
                    // A new listener replaces the old one on each bind, and it reads the URL from
                    // the meta object captured here when the tap happens.
                    morePhotosContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            //Create the intent
                            Intent gallerIntent = new Intent(view.getContext(), GalleryActivity.class);

                            //Create a bundle to fill it with information about the url
                            Bundle galleryBundle = new Bundle();
                            // GalleryActivity receives the gallery address under the extra key
                            // "URL".
                            galleryBundle.putString("URL", metaInformation.getUrl());
                            gallerIntent.putExtras(galleryBundle);

                            //Track the gallery click
                            TrackingManager.getInstance().trackEvent(view.getContext(), "main_media_click_gallery", AppHelper.createAnalyticsMap("", "", metaInformation.getUrl()));

                            // The transition override that follows casts the item view's context,
                            // so this holder must be inside an AppCompatActivity.
                            startActivity(gallerIntent);
                            ((AppCompatActivity) itemView.getContext()).overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                        }
                    });
                }
            } else {
                // INVISIBLE rather than GONE keeps the container's layout space for rows without a
                // gallery.
                if(morePhotosContainer != null){
                    morePhotosContainer.setVisibility(View.INVISIBLE);
                }
                if(morePhotosContainer != null){
                    morePhotosContainer.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}

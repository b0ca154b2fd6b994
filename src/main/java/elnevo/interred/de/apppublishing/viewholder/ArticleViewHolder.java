/*
 * Binds one article, the first element of a data-object list, into a detail page: header texts,
 * author, date, a parallax lead image, and a body built by walking the article's children into
 * text blocks, ad views, related-content boxes and share-bar click handling. The constructor looks
 * up every view and hands the parallax setup to a pre-draw listener, which waits until the lead
 * image has a measured height. initializeForParallax then either links the scroll view's offset to
 * its position in the window or shrinks the scroll view to the image height. fillWithContent
 * rebuilds only when the first object's hash changes, and it clears contentView first so body
 * views are not appended twice. Share taps go through startShare, which sends a plain-text chooser
 * intent, and images load through the base class loader.
 */
package elnevo.interred.de.apppublishing.viewholder;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import elnevo.interred.de.apppublishing.Constants;
import elnevo.interred.de.apppublishing.R;
import elnevo.interred.de.apppublishing.utils.FontManager;
import elnevo.interred.de.apppublishing.utils.ViewIdGenerator;
import elnevo.interred.de.apppublishing.utils.customviews.ParallaxNestedScrollView;

import pridano.interred.de.datalibrary.data.DataObjectContentRefactored;
import pridano.interred.de.datalibrary.data.DataObjectMetaRefactored;
import pridano.interred.de.datalibrary.data.DataObjectRefactored;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;

/**
 * View holder for the article detail layout; the public view fields are filled once in the
 * constructor and then rebound by fillWithContent.
 */
public class ArticleViewHolder extends BaseViewHolder {

    /**
     * Header views for overline, headline, author image, teaser, author name and timestamp, each
     * set from a content entry of the main article object.
     */
    public TextView overlineTextView;
    public TextView headlineTextView;
    public ImageView authorImageView;
    public TextView teaserTextView;
    public TextView authorTextView;
    public TextView dateTextView;
    /**
     * Share bar container and its five icon slots; the container is the only one of these that
     * gets a click listener in this class.
     */
    public LinearLayout shareBarContentView;
    public ImageView shareAppIconOne;
    public ImageView shareAppIconTwo;
    public ImageView shareAppIconThree;
    public ImageView shareAppIconFour;
    public ImageView shareAppIconFive;

    /**
     * Receives the dynamically created body views (HTML text, ads, related-content boxes) and is
     * cleared before each rebuild.
     */
    public LinearLayout contentView;

    /**
     * The image, its caption and the scroll view wrapping them make up the parallax header that
     * initializeForParallax configures.
     */
    public ImageView parallaxScrollingImage;
    public TextView parallaxImageCaption;
    public ParallaxNestedScrollView nestedScrollView;

    /**
     * Set to true only once initializeForParallax has registered the scroll listener; it stays
     * false when the image is shorter than the scroll view.
     */
    private boolean hasBeenIntialized;

    public ImageView shareAction;

    /**
     * Five drawable ids, the same count as the five share icon views collected in views.
     */
    private int[] imageResources = {R.drawable.facebook, R.drawable.twitter,
            R.drawable.g_plus, R.drawable.whatsapp, R.drawable.sms};

    int z = 0;

    /**
     * The five share icons in slot order one to five, filled at the end of the constructor.
     */
    private ImageView[] views;


    /**
     * Looks up all views from the inflated item layout; the casts need the layout ids to point at
     * views of the declared types, or a ClassCastException is thrown here.
     */
    public ArticleViewHolder(View v) {
        super(v);


        overlineTextView = (TextView) v.findViewById(R.id.article_detail_overline);
        headlineTextView = (TextView) v.findViewById(R.id.article_detail_headline);
        authorImageView = (ImageView) v.findViewById(R.id.article_detail_author_image);
        teaserTextView = (TextView) v.findViewById(R.id.article_detail_teaser);
        authorTextView = (TextView) v.findViewById(R.id.article_detail_credits_text);
        dateTextView = (TextView) v.findViewById(R.id.article_detail_timestamp);

        shareBarContentView = (LinearLayout) v.findViewById(R.id.share_bar_content_view);
        shareAppIconOne = (ImageView) v.findViewById(R.id.share_app_icon_one);
        shareAppIconTwo = (ImageView) v.findViewById(R.id.share_app_icon_two);
        shareAppIconThree = (ImageView) v.findViewById(R.id.share_app_icon_three);
        shareAppIconFour = (ImageView) v.findViewById(R.id.share_app_icon_four);
        shareAppIconFive = (ImageView) v.findViewById(R.id.share_app_icon_five);

        parallaxScrollingImage = (ImageView) v.findViewById(R.id.parallax_scrolling_image);
        parallaxImageCaption = (TextView) v.findViewById(R.id.parallax_image_caption);
        nestedScrollView = (ParallaxNestedScrollView) v.findViewById(R.id.parallax_nested_scrollview);
        contentView = (LinearLayout) v.findViewById(R.id.detail_article_content_view);

        // Measurement happens after construction, so this listener runs the parallax setup on the
        // first frame where the image height is known.
        parallaxScrollingImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                // Frames that are drawn before the image has a height are skipped; once set up,
                // the listener removes itself so the setup runs only once.
                if (parallaxScrollingImage.getMeasuredHeight() > 0) {
                    initializeForParallax();
                    parallaxScrollingImage.getViewTreeObserver().removeOnPreDrawListener(this);

                }


                // Returning false cancels the current drawing pass, as defined by
                // ViewTreeObserver.OnPreDrawListener.
                return false;
            }
        });
        hasBeenIntialized = false;
        // Nested scrolling stays off until initializeForParallax finds the image at least as tall
        // as the scroll view and turns it on.
        nestedScrollView.setNestedScrollingEnabled(false);




        // In the constructor both heights are still 0, so the setup is skipped here, and the
        // measured setup comes later from the pre-draw listener.
        if (parallaxScrollingImage.getMeasuredHeight() > 0) {
            initializeForParallax();
        }

        shareAction = (ImageView) v.findViewById(R.id.share_icon);

        // Collected in the same order as the fields, so index 0 is icon one and index 4 is icon
        // five.
        views = new ImageView[5];
        views[0] = shareAppIconOne;
        views[1] = shareAppIconTwo;
        views[2] = shareAppIconThree;
        views[3] = shareAppIconFour;
        views[4] = shareAppIconFive;

    }


    /**
     * Left empty; this holder is bound only through the list overload below.
     */
    @Override
    public void fillWithContent(DataObjectRefactored contentObject) {

    }

    /**
     * Rebuilds the whole page from contentObjects.get(0); the other list elements are not read.
     * Header fields are looked up by numeric content type codes, the children are turned into body
     * views one by one, and the header views are set last.
     */
    @Override
    public void fillWithContent(ArrayList<DataObjectRefactored> contentObjects) {


        // Dimension values are float pixels; they are cut to int when applied as padding to body
        // text views.
        float leftPadding = this.itemView.getResources().getDimension(R.dimen.detail_article_padding_left);
        float rightPadding = this.itemView.getResources().getDimension(R.dimen.detail_article_padding_right);
        float topPadding = this.itemView.getResources().getDimension(R.dimen.slot_default_top_padding);
        float bottomPadding = this.itemView.getResources().getDimension(R.dimen.slot_default_bottom_padding);

        // A null or empty list clears the body views but leaves the header texts as they were.
        if (contentView != null && (contentObjects == null || contentObjects.size() == 0)) {
            contentView.removeAllViews();
        }
        if (contentObjects != null && contentObjects.size() > 0) {

            DataObjectRefactored mainObject = contentObjects.get(0);
            // A stored hash of -1 means nothing has been bound yet; otherwise an article with an
            // equal hash is skipped, so rebinding the same data keeps the existing views and the
            // ad requests already running.
            if (getHashCodeOfData() == -1 || mainObject.hashCode() != getHashCodeOfData()) {
                setHashCodeOfData(mainObject.hashCode());
                if (contentView != null) {
                    contentView.removeAllViews();
                }

                // Type codes 5, 6 and 7 are the entries bound below to the overline, headline and
                // teaser views.
                DataObjectContentRefactored overlineObject = findContentObjectInDataObject(mainObject, 5);
                DataObjectContentRefactored headlineObject = findContentObjectInDataObject(mainObject, 6);
                DataObjectContentRefactored teaserObject = findContentObjectInDataObject(mainObject, 7);

                // Author name and image are read from a nested data object found by type 16, not
                // from the article itself.
                DataObjectRefactored authorsData = getDataObjectByType(mainObject, 16);

                DataObjectContentRefactored authorNameObject = findContentObjectInDataObject(authorsData, 23);
                DataObjectContentRefactored authorImageObject = findContentObjectInDataObject(authorsData, 11);
                DataObjectContentRefactored dateObject = findContentObjectInDataObject(mainObject, 12);

                DataObjectRefactored shareObject = getDataObjectByType(mainObject, 10);

                // The lead image is content type 11 inside the child data object of type 23; its
                // URL and text feed the parallax image and caption.
                DataObjectContentRefactored parallaxImageContentObject = findContentObjectInDataObject(getDataObjectByType(mainObject, 23), 11);


                // Children are handled in list order, so body views appear in contentView in the
                // same order as in the data.
                ArrayList<DataObjectRefactored> childrenObjects = mainObject.getChildren();

                //inflate different views and add their reference to correct values
                for (DataObjectRefactored childObject : childrenObjects) {


                    DataObjectMetaRefactored metaObject = childObject.getMeta();
                    if (metaObject != null) {
                        // The key joins layout and type with an underscore, so layout "L" and type
                        // "T" give "L_T", which is matched against entries of Constants.listTypes.
                        String layoutType = metaObject.getLayout();
                        String type = metaObject.getType();
                        if (type != null) {
                            layoutType += "_" + type;
                        }
                        if (layoutType == null) {
                            layoutType = "";
                        }
                        //display ads
                        if (layoutType.equals(Constants.listTypes[12])) {
                            // Medium-rectangle ad, centered in the body; the unit id comes from
                            // the "unit_id" external data of the type 19 object under this child.
                            final PublisherAdView adView = new PublisherAdView(this.itemView.getContext());
                            adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);

                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.gravity = Gravity.CENTER;
                            adView.setLayoutParams(layoutParams);

                            DataObjectRefactored adObject = this.findDataObjectByType(childObject, 19);
                            adView.setAdUnitId(adObject.getContent().getExternalData("unit_id"));
                            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
                            adView.loadAd(adRequest);

                            contentView.addView(adView);
                        } else if (layoutType.equals(Constants.listTypes[7])) {
                            // Banner ad, built like the medium rectangle but without center
                            // gravity.
                            final PublisherAdView adView = new PublisherAdView(this.itemView.getContext());
                            adView.setAdSizes(AdSize.BANNER);

                            DataObjectRefactored adObject = this.findDataObjectByType(childObject, 19);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            adView.setLayoutParams(layoutParams);
                            adView.setAdUnitId(adObject.getContent().getExternalData("unit_id"));
                            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
                            adView.loadAd(adRequest);

                            contentView.addView(adView);

                        } else if (layoutType.equals(Constants.listTypes[19])) {
                            //automatic related content, inflated hierarchically

                            View v = LayoutInflater.from(this.itemView.getContext()).inflate(R.layout.related_content_box_automtic, contentView, false);

                            // The box headline is the type 6 data object under this child; the
                            // items inside the box come from the child's own children.
                            DataObjectRefactored headlineObject2 = this.findDataObjectByType(childObject, 6);

                            TextView headlineTextView = (TextView) v.findViewById(R.id.related_content_headline);
                            headlineTextView.setText(headlineObject2.getContent().getText());
                            // The container is searched in itemView, not in the newly inflated
                            // box; if it exists it is emptied and receives the box, otherwise the
                            // box goes straight into contentView.
                            LinearLayout innerView = (LinearLayout) itemView.findViewById(R.id.related_content_automatic_container);
                            if (innerView != null) {
                                innerView.removeAllViews();
                            }

                            // Children without meta get an empty key and so match no item type and
                            // are skipped.
                            for (DataObjectRefactored insideObject : childObject.getChildren()) {
                                DataObjectMetaRefactored metaObject2 = insideObject.getMeta();
                                String layoutType2 = "";
                                if (metaObject2 != null) {
                                    layoutType2 = metaObject2.getLayout() + "_" + metaObject2.getType();
                                }


                                if (layoutType2.equals(Constants.listTypes[20])) {

                                    // Each item is appended to the box root, which is cast to
                                    // LinearLayout, so the box layout root must be a LinearLayout.
                                    View relatedContentView = LayoutInflater.from(this.itemView.getContext()).inflate(R.layout.related_content_automatic_view, contentView, false);
                                    ((LinearLayout)v).addView(relatedContentView);

                                    TextView overlineItemTextView = (TextView) relatedContentView.findViewById(R.id.article_teaser_overline_item_one);
                                    TextView headlineItemTextView = (TextView) relatedContentView.findViewById(R.id.article_teaser_headline_item_one);
                                    TextView teaserItemTextView = (TextView) relatedContentView.findViewById(R.id.article_teaser_teaser_text_item_one);
                                    TextView dateItemTextView = (TextView) relatedContentView.findViewById(R.id.article_teaser_date_item_one);
                                    ImageView thumbNailItemImage = (ImageView) relatedContentView.findViewById(R.id.article_teaser_thumbnail_item_one);

                                    DataObjectContentRefactored overlineItemContentObject = findContentObjectInDataObject(insideObject, 5);
                                    DataObjectContentRefactored headlineItemContentObject = findContentObjectInDataObject(insideObject, 6);
                                    DataObjectContentRefactored teaserItemContentObject = findContentObjectInDataObject(insideObject, 7);

                                    DataObjectContentRefactored imageContentObject = findContentObjectInDataObject(getDataObjectByType(insideObject, 15), 11);


                                    // A freshly generated id per thumbnail keeps the ids distinct,
                                    // since every item is inflated from the same layout with the
                                    // same view ids.
                                    thumbNailItemImage.setId(ViewIdGenerator.generateViewId());
                                    overlineItemTextView.setText(overlineItemContentObject.getText());
                                    headlineItemTextView.setText(headlineItemContentObject.getText());
                                    teaserItemTextView.setText(teaserItemContentObject.getText());
                                    DataObjectContentRefactored dateItemContentObject = findContentObjectInDataObject(insideObject, 12);
                                    // The date is the only item field checked for null; overline,
                                    // headline, teaser and image entries are dereferenced
                                    // directly.
                                    if (dateItemContentObject != null) {
                                        dateItemTextView.setText(dateItemContentObject.getDate());
                                    }

                                    loadBitmap(imageContentObject.getUrl(), thumbNailItemImage, null, "100x100");

                                }
                            }
                            // The box is added only after all of its items, so the whole filled
                            // box is attached in one step.
                            if (innerView == null) {
                                contentView.addView(v);
                            } else {
                                innerView.addView(v);
                            }

                        } else if (layoutType.equals(Constants.listTypes[21])) {
                            //manual related content, inflated hierarchically
                            LinearLayout hiearaticalContentViewGroup = (LinearLayout) LayoutInflater.from(this.itemView.getContext()).inflate(R.layout.related_content_box_manual, contentView, false);

                            // Manual boxes work like the automatic ones but always go into
                            // contentView and show no date per item.
                            DataObjectRefactored headlineObject2 = this.findDataObjectByType(childObject, 6);

                            TextView headlineTextView3 = (TextView) hiearaticalContentViewGroup.findViewById(R.id.related_content_headline);
                            headlineTextView3.setText(headlineObject2.getContent().getText());

                            for (DataObjectRefactored insideObject : childObject.getChildren()) {
                                DataObjectMetaRefactored metaObject2 = insideObject.getMeta();
                                String layoutType2 = "";
                                if (metaObject2 != null) {
                                    layoutType2 = metaObject2.getLayout() + "_" + metaObject2.getType();
                                }


                                // Only children whose key matches the manual item type become
                                // rows; the rest are ignored.
                                if (layoutType2.equals(Constants.listTypes[22])) {

                                    LinearLayout relatedContentView = (LinearLayout) LayoutInflater.from(this.itemView.getContext()).inflate(R.layout.related_content_manual_view, hiearaticalContentViewGroup, false);


                                    TextView overlineItemTextView = (TextView) relatedContentView.findViewById(R.id.article_teaser_overline_item_one);
                                    TextView headlineItemTextView = (TextView) relatedContentView.findViewById(R.id.article_teaser_headline_item_one);
                                    TextView teaserItemTextView = (TextView) relatedContentView.findViewById(R.id.article_teaser_teaser_text_item_one);
                                    ImageView thumbNailItemImage = (ImageView) relatedContentView.findViewById(R.id.article_teaser_thumbnail_item_one);

                                    DataObjectContentRefactored overlineItemContentObject = findContentObjectInDataObject(insideObject, 5);
                                    DataObjectContentRefactored headlineItemContentObject = findContentObjectInDataObject(insideObject, 6);
                                    DataObjectContentRefactored teaserItemContentObject = findContentObjectInDataObject(insideObject, 7);

                                    DataObjectContentRefactored imageContentObject = findContentObjectInDataObject(getDataObjectByType(insideObject, 15), 11);


                                    thumbNailItemImage.setId(ViewIdGenerator.generateViewId());
                                    overlineItemTextView.setText(overlineItemContentObject.getText());
                                    headlineItemTextView.setText(headlineItemContentObject.getText());
                                    teaserItemTextView.setText(teaserItemContentObject.getText());


                                    loadBitmap(imageContentObject.getUrl(), thumbNailItemImage, null, "100x100");

                                    // Rows are added in child order, below the headline already
                                    // set in the inflated box.
                                    hiearaticalContentViewGroup.addView(relatedContentView);

                                }
                            }
                            // The filled box is appended after the views of earlier children,
                            // keeping data order.
                            contentView.addView(hiearaticalContentViewGroup);

                        } else if (layoutType.equals(Constants.listTypes[10])) {
                            //share bar with content

                            LayoutInflater.from(this.itemView.getContext()).inflate(R.layout.share_bar_layout, contentView, false);


                            // The share data is the type 10 object under this child: headline (6),
                            // main text (9) and link (16) build the share subject and text.
                            DataObjectRefactored shareInnerObject2 = getDataObjectByType(childObject, 10);
                            DataObjectContentRefactored shareHeadlineInnerObject2 = findContentObjectInDataObject(shareInnerObject2, 6);
                            DataObjectContentRefactored shareMaintextInnerObject2 = findContentObjectInDataObject(shareInnerObject2, 9);
                            DataObjectContentRefactored shareLinkInnerObject2 = findContentObjectInDataObject(shareInnerObject2, 16);


                            // This listener is replaced by the one set after the loop whenever the
                            // article itself has a share object, since both target the same view.
                            if (shareBarContentView != null) {
                                shareBarContentView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        startShare(shareHeadlineInnerObject2.getText(), shareMaintextInnerObject2.getText() + ": " + shareLinkInnerObject2.getUrl());
                                    }
                                });
                            }

                        }

                        //display description text
                    } else if (childObject.getType() == 9) {

                        // Children without meta but with type 9 become a full-width text view with
                        // the article paddings and HTML-formatted content.
                        TextView mainTextView = new TextView(this.itemView.getContext());
                        mainTextView.setPadding((int) leftPadding, (int) topPadding, (int) rightPadding, (int) bottomPadding);
                        mainTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                        // From API 24 the mode argument is required; FROM_HTML_MODE_LEGACY gives
                        // the same result as the single-argument call used on older versions.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            mainTextView.setText(Html.fromHtml(childObject.getContent().getHtml(), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            mainTextView.setText(Html.fromHtml(childObject.getContent().getHtml()));
                        }
                        // Color, size in pixels and typeface come from resources and FontManager,
                        // so all body text blocks look the same.
                        mainTextView.setTextColor(ResourcesCompat.getColor(itemView.getResources(), R.color.detail_article_text_color, itemView.getContext().getTheme()));
                        mainTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.itemView.getResources().getDimension(R.dimen.detail_article_maintext_textsize));
                        mainTextView.setTypeface(FontManager.getInstance(this.itemView.getContext()).getDetailArticleTextFont());

                        contentView.addView(mainTextView);
                    }
                }

                int i = 0;
                // The share object found directly under the article (type 10) sets the share bar
                // action after the body is built.
                if (shareObject != null) {
                    findContentObjectInDataObject(shareObject, 11);

                    DataObjectContentRefactored shareHeadlineObject = findContentObjectInDataObject(shareObject, 6);
                    DataObjectContentRefactored shareMaintextObject = findContentObjectInDataObject(shareObject, 9);
                    DataObjectContentRefactored shareLinkObject = findContentObjectInDataObject(shareObject, 16);


                    // On a tap the share text is the main text, a colon and the link, so main text
                    // "X" and link "U" give "X: U".
                    if (shareBarContentView != null) {
                        shareBarContentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startShare(shareHeadlineObject.getText(), shareMaintextObject.getText() + ": " + shareLinkObject.getUrl());
                            }
                        });
                    }

                    for (; i < imageResources.length; i++) {
                    }
                }

                // The lead image and caption are set only when a type 11 entry exists; otherwise
                // they keep their previous content.
                if (parallaxImageContentObject != null) {

                    loadBitmap(parallaxImageContentObject.getUrl(), parallaxScrollingImage, null, "100x100");
                    parallaxImageCaption.setText(parallaxImageContentObject.getText());
                }


                // Overline, headline and teaser entries are used without null checks, so every
                // article bound here needs all three.
                overlineTextView.setText(overlineObject.getText());
                overlineTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getDetailArticleOverlineFont());

                headlineTextView.setText(headlineObject.getText());
                headlineTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getDetailArticleHeadlineFont());

                teaserTextView.setText(teaserObject.getText());
                teaserTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getSmallTeaserDateFont());
                if (authorNameObject != null) {
                    authorTextView.setText(authorNameObject.getText());
                    authorTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getSmallTeaserDateFont());

                }

                // The author image id is generated only once per holder, so rebinding keeps the
                // same id on the view.
                if (!this.isIdHasBeenGenerated()) {
                    authorImageView.setId(ViewIdGenerator.generateViewId());
                    this.setIdHasBeenGenerated(true);
                }


                // Author image and date are optional and left unchanged when missing.
                if (authorImageObject != null) {
                    loadBitmap(authorImageObject.getUrl(), authorImageView, null, "100x100");
                }
                if (dateObject != null) {
                    dateTextView.setText(dateObject.getDate());
                    dateTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getSmallTeaserDateFont());
                }
            }
        }
    }

    /**
     * The options argument is not passed on; the base loader receives the URL, the target view,
     * the size string and true.
     */
    public void loadBitmap(String url, final ImageView imageView, BitmapFactory.Options options, String imageInfo) {
        super.loadBitmap(url, imageView, imageInfo, true);
    }


    /**
     * Subject and text go into EXTRA_SUBJECT and EXTRA_TEXT of an ACTION_SEND intent typed
     * text/plain, so any app that accepts plain text shows up in the chooser.
     */
    private void startShare(String subjectInfo, String textInfo) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, subjectInfo);
        share.putExtra(Intent.EXTRA_TEXT, textInfo);
        // FLAG_ACTIVITY_NEW_TASK allows the start from a context that is not an Activity;
        // RESET_TASK_IF_NEEDED affects how an existing task is brought forward.
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        this.startActivity(Intent.createChooser(share, "TEILEN"));
    }

    /**
     * Needs measured sizes, so it is called only once the image height is above 0. It compares the
     * image height with the scroll view height and either makes the offset follow the scroll
     * view's window position or limits the scroll view to the image height.
     */
    private void initializeForParallax() {

        // The full screen height in pixels is the reference both for the position checks and for
        // the scroll ratio.
        DisplayMetrics displaymetrics = nestedScrollView.getContext().getResources().getDisplayMetrics();
        final int height = displaymetrics.heightPixels;

        int parallaxHeight = parallaxScrollingImage.getHeight();

        // Positive when the image is taller than its scroll view; for an image of 1200 px in a
        // view of 800 px, diff is 400.
        final int diff = parallaxHeight - nestedScrollView.getHeight();


        final int[] location = new int[2];

        // location[1] is the scroll view's top edge in window coordinates, used to choose the
        // starting offset.
        nestedScrollView.getLocationInWindow(location);

        // At the window top the view starts scrolled by diff, showing the lower part of the image.
        if (location[1] == 0) {
            nestedScrollView.scrollTo(0, diff);
        }
        // When the top edge is exactly one screen height down, the view starts unscrolled.
        if (location[1] == height) {
            nestedScrollView.scrollTo(0, 0);
        }

        if (diff >= 0) {

            // ratio of the image overflow to the screen height, used to scroll the image along with its position
            final float p = diff * 1f / height;
            // With screen height 1920 and diff 400, p is about 0.2083, so a view top at y 960
            // scrolls to round(0.2083 * 960) = 200 and at y 1920 to 400, the full overflow.
            nestedScrollView.setNestedScrollingEnabled(true);
            nestedScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

                // Remembers the last window y handled, so scroll events that do not move the view
                // do not scroll it again.
                int lastScrolledTo = 0;

                @Override
                public void onScrollChanged() {

                    int[] location2 = new int[2];
                    nestedScrollView.getLocationInWindow(location2);
                    // The offset is recomputed only when the window position has changed since the
                    // last event.
                    if (lastScrolledTo != location2[1]) {
                        nestedScrollView.scrollTo(0, Math.round(p * location2[1]));
                        lastScrolledTo = location2[1];
                    }
                }
            });
            // Marks that the parallax listener is in place; the shorter-image branch below never
            // sets it.
            hasBeenIntialized = true;
        } else {
            // When the image is shorter than the scroll view, for example 600 px against 800 px,
            // the scroll view is set to the image height of 600 px and no listener is added.
            nestedScrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, parallaxHeight));
        }
    }
}

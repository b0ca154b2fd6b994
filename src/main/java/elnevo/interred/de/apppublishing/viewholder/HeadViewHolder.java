/*
 * Binds the home page header: an e-paper block, a feedback slot and a big teaser with overline,
 * headline, author and credits, text and image. fillWithContent picks the children of types 1, 2
 * and 4 out of the given object, copies their content entries into the views and attaches click
 * listeners that pass meta URLs to startActivity. Each bind is skipped when the object's hash code
 * matches the last one bound. The teaser image is requested only once the view has been measured,
 * because the requested image size is derived from its width.
 */
package elnevo.interred.de.apppublishing.viewholder;

import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import elnevo.interred.de.apppublishing.R;
import elnevo.interred.de.apppublishing.utils.FontManager;
import elnevo.interred.de.apppublishing.utils.ViewIdGenerator;

import pridano.interred.de.datalibrary.data.DataObjectContentRefactored;
import pridano.interred.de.datalibrary.data.DataObjectMetaRefactored;
import pridano.interred.de.datalibrary.data.DataObjectRefactored;

import java.util.ArrayList;

public class HeadViewHolder extends BaseViewHolder {

    private TextView overlineFirstItem;
    private TextView dateTextFirstItem;
    private ImageView ePaperImageViewOne;
    private TextView feedbackText;
    private RelativeLayout feedbackContainer;

    private ImageView feedbackSlotImageView;
    private TextView bigTeaserOverlineTextView;
    private TextView bigTeaserHeadlineTextView;
    private TextView bigTeaserArticleTextTextView;
    private LinearLayout ePaperContainer;
    private TextView bigTeaserDateAuthorTextView;
    private ImageView bigTeaserArticleImage;
    private View bigTeaserContainer;
    private ImageView arrowImageView;

    public HeadViewHolder(View itemView) {
        super(itemView);
        // The overline and date views are null-checked here and before each use, so a layout
        // without them still binds. The feedback text and the containers are used right away and
        // must exist in the layout.
        overlineFirstItem = itemView.findViewById(R.id.overline_first_item);
        if (overlineFirstItem != null) {
            overlineFirstItem.setTypeface(FontManager.getInstance(itemView.getContext()).getEPaperOverlineFont());
        }
        dateTextFirstItem = itemView.findViewById(R.id.e_paper_notification_date_text_first_item);
        if (dateTextFirstItem != null) {
            dateTextFirstItem.setTypeface(FontManager.getInstance(itemView.getContext()).getEPaperNotificationDateFont());
        }
        ePaperImageViewOne = itemView.findViewById(R.id.e_paper_notification_image_item_one);
        feedbackText = itemView.findViewById(R.id.feedback_overline);
        feedbackText.setTypeface(FontManager.getInstance(itemView.getContext()).getFeedbackOverlineFont());
        feedbackContainer = itemView.findViewById(R.id.feedback_slot_container);
        feedbackSlotImageView = itemView.findViewById(R.id.feedback_slot_icon);
        bigTeaserOverlineTextView = itemView.findViewById(R.id.big_teaser_overline);
        bigTeaserHeadlineTextView = itemView.findViewById(R.id.big_teaser_headline);
        bigTeaserArticleTextTextView = itemView.findViewById(R.id.big_teaser_teasertext);
        ePaperContainer = itemView.findViewById(R.id.e_paper_container_view);
        bigTeaserDateAuthorTextView = itemView.findViewById(R.id.big_teaser_date_author);
        bigTeaserArticleImage = itemView.findViewById(R.id.big_teaser_image);
        if (bigTeaserArticleImage != null) {
            // Replaces the layout id with a generated one, so looking this view up by
            // R.id.big_teaser_image afterwards no longer finds it.
            bigTeaserArticleImage.setId(ViewIdGenerator.generateViewId());
        }
        arrowImageView = itemView.findViewById(R.id.arrow_image_view);
        bigTeaserContainer = itemView.findViewById(R.id.big_teaser_container);
        bigTeaserContainer.setBackgroundColor(ResourcesCompat.getColor(itemView.getResources(), R.color.primaryColorFour, itemView.getContext().getTheme()));

        // Clears the slot icon's bitmap on press, release and cancel. Returning false leaves the
        // event unconsumed, so the container's normal click handling still runs.
        feedbackContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        feedbackSlotImageView.setImageBitmap(null);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        feedbackSlotImageView.setImageBitmap(null);
                        break;
                }
                return false;
            }
        });


    }

    /**
     * Uses only the first element; a null or empty list changes nothing.
     */
    @Override
    public void fillWithContent(ArrayList<DataObjectRefactored> dataObjects) {
        if (dataObjects != null && dataObjects.size() > 0) {
            fillWithContent(dataObjects.get(0));
        }
    }

    @Override
    public void fillWithContent(final DataObjectRefactored dataObject) {
        if (dataObject != null) {
            // -1 marks a holder that has not been bound yet. A different hash code triggers a full
            // rebind, and an equal one leaves the views as they are.
            if (getHashCodeOfData() == -1 || dataObject.hashCode() != getHashCodeOfData()) {
                setHashCodeOfData(dataObject.hashCode());
                final DataObjectRefactored ePaperObject = getDataObjectByType(dataObject, 1);
                DataObjectRefactored feedbackObject = getDataObjectByType(dataObject, 2);
                final DataObjectRefactored teaserObject = getDataObjectByType(dataObject, 4);
                // The sorted children only decide whether the feedback overline is filled; with no
                // children it stays as it was.
                ArrayList<DataObjectRefactored> sortedChildren = sortChildren(feedbackObject);
                DataObjectMetaRefactored meta = dataObject.getMeta();

                // Fill e-paper part of the UI
                DataObjectContentRefactored epaperOverline = null;
                // These stay null when there is no e-paper child, which skips the e-paper views
                // below.
                DataObjectContentRefactored epaperDate = null;
                DataObjectContentRefactored epaperLink = null;
                if (ePaperObject != null) {
                    epaperOverline = findContentObjectInDataObject(ePaperObject, 5);
                    epaperDate = findContentObjectInDataObject(ePaperObject, 9);
                    epaperLink = findContentObjectInDataObject(ePaperObject, 16);

                }

                DataObjectContentRefactored feedback = null;
                if (feedbackObject != null && sortedChildren.size() > 0) {
                    feedback = findContentObjectInDataObject(feedbackObject, 5);
                }

                if (overlineFirstItem != null && epaperOverline != null) {
                    overlineFirstItem.setText(epaperOverline.getText());
                }
                // The date text is set only when a link entry exists too; a date without a link
                // leaves the view unchanged.
                if (dateTextFirstItem != null && epaperDate != null) {
                    String epaperDateText = epaperDate.getText();
                    if (epaperLink != null) {
                        if (epaperLink.getUrl() != null && epaperLink.getUrl().startsWith("res://")) {
                            if (arrowImageView != null) {
                                String imageName = epaperLink.getUrl().replace("res://", "");
                                int resId = dateTextFirstItem.getContext().getResources().getIdentifier(imageName, "drawable", dateTextFirstItem.getContext().getPackageName());
                                // getIdentifier returns 0 when no drawable has that name, and the
                                // arrow then keeps its current image.
                                if (resId > 0) {
                                    arrowImageView.setImageResource(resId);
                                }
                                ePaperContainer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (ePaperObject.getMeta() != null) {
                                            if (ePaperObject.getMeta().getUrl() != null) {
                                                startActivity(v, ePaperObject.getMeta().getUrl(), ePaperObject.getMeta().getSource_type());
                                            }
                                        }
                                    }
                                });
                            }
                        }
                        if (epaperLink.getUrl() != null && epaperLink.getUrl().startsWith("http")) {
                        }
                        dateTextFirstItem.setText(epaperDateText);
                    }
                }

                // The listener is attached when the header object has meta, but on click it reads
                // the teaser child's meta URL. It does nothing if that child or its meta is
                // missing.
                if (meta != null) {
                    bigTeaserContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (teaserObject != null && teaserObject.getMeta() != null) {
                                startActivity(v, teaserObject.getMeta().getUrl());
                            }
                        }
                    });
                }

                if (feedbackText != null && feedback != null) {
                    feedbackText.setText(feedback.getText());
                    feedbackText.setTypeface(FontManager.getInstance(itemView.getContext()).getFeedbackOverlineFont());
                }

                // Content entries are looked up by number in the teaser child; each view below is
                // filled only when both the view and its entry exist.
                DataObjectContentRefactored teaserOverline = findContentObjectInDataObject(teaserObject, 5);
                DataObjectContentRefactored teaserHeadline = findContentObjectInDataObject(teaserObject, 6);
                DataObjectContentRefactored teaserText = findContentObjectInDataObject(teaserObject, 7);
                DataObjectContentRefactored teaserAuthor = findContentObjectInDataObject(teaserObject, 23);
                DataObjectContentRefactored teaserCredits = findContentObjectInDataObject(teaserObject, 12);
                DataObjectContentRefactored teaserImage = findContentObjectInDataObject(teaserObject, 11);

                if (bigTeaserOverlineTextView != null && teaserOverline != null) {
                    bigTeaserOverlineTextView.setText(teaserOverline.getText());
                    bigTeaserOverlineTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getBigTeaserOverlineFont());
                }
                if (bigTeaserHeadlineTextView != null && teaserHeadline != null) {
                    bigTeaserHeadlineTextView.setText(teaserHeadline.getText());
                    bigTeaserHeadlineTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getBigTeaserHeadlineFont());
                }
                if (bigTeaserDateAuthorTextView != null) {
                    // Author and credits are shown together only when both entries exist. The
                    // credits text and the author's HTML are placed into a resource format string,
                    // and the result is parsed as HTML.
                    if (teaserCredits != null && teaserAuthor != null) {
                        String stringFormat = bigTeaserArticleTextTextView.getResources().getString(R.string.big_teaser_credits_string);
                        String formattedText = String.format(stringFormat, teaserCredits.getText(), teaserAuthor.getHtml());
                        String authorTextColor;
                        DataObjectMetaRefactored meta1 = teaserAuthor.getMeta();
                        if (meta1 != null) {
                            authorTextColor = meta1.getText_color();
                            if (authorTextColor != null) {
                                int color;
                                // A colour without a leading hash gets one, so FF0000 becomes
                                // #FF0000. A value that Color.parseColor cannot read makes it
                                // throw IllegalArgumentException.
                                if (!authorTextColor.startsWith("#")) {
                                    color = Color.parseColor("#" + authorTextColor);
                                } else {
                                    color = Color.parseColor(authorTextColor);
                                }
                                bigTeaserDateAuthorTextView.setTextColor(color);
                            }
                        }
                        Spanned builtText;
                        // Html.FROM_HTML_MODE_LEGACY exists from API 24, the first level above M;
                        // older versions use the one-argument form.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            builtText = Html.fromHtml(formattedText, Html.FROM_HTML_MODE_LEGACY);
                        } else {
                            builtText = Html.fromHtml(formattedText);
                        }
                        bigTeaserDateAuthorTextView.setText(builtText);
                        bigTeaserDateAuthorTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getBigTeaserAuthorDateFont());
                    }

                }
                if (bigTeaserArticleTextTextView != null && teaserText != null) {
                    bigTeaserArticleTextTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getBigTeaserArticleFont());
                    bigTeaserArticleTextTextView.setText(teaserText.getText());
                }
                if (teaserImage != null && bigTeaserArticleImage != null) {

                    // The image size depends on the measured width, so loading waits for a
                    // pre-draw pass with a non-zero width.
                    bigTeaserArticleImage.getViewTreeObserver().addOnPreDrawListener(
                            new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    if (bigTeaserArticleImage.getMeasuredWidth() != 0) {
                                        // The height follows a 1.77 width-to-height ratio: a width
                                        // of 1080 gives round(610.17) = 610, so the spec is
                                        // 1080x610.
                                        String formatSpec = bigTeaserArticleImage.getMeasuredWidth() + "x" + Math.round(bigTeaserArticleImage.getMeasuredWidth() / 1.77f);
                                        loadBitmap(teaserImage.getUrl(), bigTeaserArticleImage, formatSpec, true);
                                        // Removing the listener after the first load stops later
                                        // frames from requesting the image again.
                                        bigTeaserArticleImage.getViewTreeObserver().removeOnPreDrawListener(this);
                                    }
                                    // Returning false cancels the current draw pass, including the
                                    // passes while the width is still 0.
                                    return false;
                                }
                            }
                    );

                }

            }
        }

    }

}

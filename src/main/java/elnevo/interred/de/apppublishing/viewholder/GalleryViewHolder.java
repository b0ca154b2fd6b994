/*
 * Binds a gallery data object to a ViewPager of images with a caption overlay and a page counter
 * shown in the hosting activity. fillWithContent stores the object in data, installs a
 * GalleryAdapter over its children and restores any page position kept in LeanMeanStateMachine
 * under the object's hash code. Each page change then updates the caption, the counter and that
 * saved position, and logs the swipe direction. Taps on the pager fade the caption text in or out,
 * and a one-shot layout listener caps the caption container's height. data must be set through
 * fillWithContent before any page change, because the caption and counter code reads its children.
 */
package elnevo.interred.de.apppublishing.viewholder;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import elnevo.interred.de.apppublishing.BaseActivity;
import elnevo.interred.de.apppublishing.R;
import elnevo.interred.de.apppublishing.adapter.GalleryAdapter;
import elnevo.interred.de.apppublishing.utils.FontManager;
import elnevo.interred.de.apppublishing.utils.LeanMeanStateMachine;
import elnevo.interred.de.apppublishing.utils.State;
import elnevo.interred.de.apppublishing.utils.TrackingManager;
import elnevo.interred.de.apppublishing.utils.customviews.ViewPagerWithClick;

import pridano.interred.de.datalibrary.data.DataObjectContentRefactored;
import pridano.interred.de.datalibrary.data.DataObjectRefactored;

import java.util.ArrayList;

public class GalleryViewHolder extends BaseViewHolder {

    /**
     * Key checked on restore, so a State saved under another key for the same hash is ignored.
     */
    private static final String POSITION_STRING = "POSITION";
    private ViewPagerWithClick galleryViewPager;
    private FragmentManager childFragmentManager;
    private LinearLayout imageUnderlineContainer;
    private boolean isUnderlineVisible = true;
    private TextView imageUnderlineMainTextTextView;
    /**
     * Last selected page, used only to tell forward swipes from backward ones; a selected page
     * equal to it logs no event.
     */
    private int currentPage = 0;
    private DataObjectRefactored data;

    public GalleryViewHolder(View itemView, FragmentManager childFragmentManager) {
        super(itemView);
        this.galleryViewPager = itemView.findViewById(R.id.gallery_view_pager);
        this.imageUnderlineContainer = itemView.findViewById(R.id.image_underline_container);
        this.imageUnderlineMainTextTextView = itemView.findViewById(R.id.image_underline_maintext_textview);
        TextView imageUnderlineHeadlineTextView = itemView.findViewById(R.id.image_underline_headline_textview);
        imageUnderlineHeadlineTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getGalleryImageHeadlineFont());
        imageUnderlineMainTextTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getGalleryImageMaintextFont());
        this.childFragmentManager = childFragmentManager;
        galleryViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {

                // Example: moving from page 2 to 3 logs go_to_next_image, and moving from 3 to 2
                // logs go_to_previous_image.
                if (currentPage < position) {
                    TrackingManager.getInstance().trackEventNew(imageUnderlineMainTextTextView.getContext(), "gallery", "go_to_next_image", "", 0);
                } else if (currentPage > position) {
                    TrackingManager.getInstance().trackEventNew(imageUnderlineMainTextTextView.getContext(), "gallery", "go_to_previous_image", "", 0);
                }
                // Updated before the caption and counter calls, so the next swipe is compared
                // against this page.
                currentPage = position;
                showImageUnderline(position);
                setPagingIndicatorToValue(position);

                //save the current page position
                LeanMeanStateMachine.getInstance().saveState(data.hashCode() + "", new State<>(POSITION_STRING, position));
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        galleryViewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleUnderlineVisibility();
            }
        });

        /* after the layout has finished rendering we can check its size and decide if its
        * height has to be limited. The GlobalLayoutListener makes sure
        * that we are informed.
        * */
        imageUnderlineContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // resizeImageUnderlineTextView always returns true, so the listener
                        // removes itself after the first layout pass and later size changes are
                        // not re-checked here.
                        if (resizeImageUnderlineTextView()) {
                            imageUnderlineContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
    }

    /**
     * Fades the main caption text, not the headline, between fully hidden and fully shown over 500
     * ms.
     */
    private void toggleUnderlineVisibility() {
        float newAlpha = -1.0f;
        // Only the exact end values toggle: a tap during a running fade sees an alpha such as 0.4,
        // leaves newAlpha at -1 and does nothing, not even tracking.
        if (imageUnderlineMainTextTextView.getAlpha() == 0.0f) {
            newAlpha = 1.0f;
        } else if (imageUnderlineMainTextTextView.getAlpha() == 1.0f) {
            newAlpha = 0.0f;
        }
        if (newAlpha != -1.0f) {
            TrackingManager.getInstance().trackEventNew(imageUnderlineMainTextTextView.getContext(), "gallery", "turn_description_on_off", "", 0);
            imageUnderlineMainTextTextView.animate()
                    .alpha(newAlpha)
                    .setDuration(500)
                    .start();
        }
    }

    /**
     * Returns 0 when the pager view is missing, otherwise the pager's current item.
     */
    public int getPositionOfViewPager() {
        int result = 0;
        if (galleryViewPager != null) {
            result = galleryViewPager.getCurrentItem();
        }

        return result;
    }

    /**
     * Writes the counter into a TextView looked up in the whole activity, not in this item. It
     * does nothing when the context is not a BaseActivity or the activity has no such view.
     */
    private void setPagingIndicatorToValue(int position) {
        Context context = itemView.getContext();
        BaseActivity baseActivity = null;
        if (context instanceof BaseActivity) {
            baseActivity = (BaseActivity) context;
        }
        if (baseActivity != null) {
            TextView textView = baseActivity.findViewById(R.id.gallery_paging_info_text);
            if (textView != null) {
                String format = itemView.getResources().getString(R.string.gallery_paging_indicator_text);
                // Position is zero-based, so the first of five children passes 1 and 5 to the
                // format string.
                String indicator = String.format(format, position + 1, data.getChildren().size());
                textView.setText(indicator);
            }
        }
    }

    /**
     * Uses only the first element; a null or empty list leaves the holder unchanged.
     */
    @Override
    public void fillWithContent(ArrayList<DataObjectRefactored> dataObjects) {
        if (dataObjects != null && dataObjects.size() > 0) {
            fillWithContent(dataObjects.get(0));
        }
    }

    @Override
    public void fillWithContent(final DataObjectRefactored dataObject) {
        // Rebinding is skipped when the object's hash equals the stored one, which keeps the
        // current adapter and page.
        if (dataObject != null && getHashCodeOfData() != dataObject.hashCode()) {
            setHashCodeOfData(dataObject.hashCode());
            data = dataObject;
            GalleryAdapter galleryAdapter = new GalleryAdapter(dataObject, childFragmentManager);
            galleryViewPager.setAdapter(galleryAdapter);
            // With no children there is no caption or counter to show, because showImageUnderline
            // would index child 0.
            if (dataObject.getChildren().size() > 0) {
                showImageUnderline(0);
                setPagingIndicatorToValue(0);
            }
            //check if there is a saved page position and
            //if we have one restore it
            State state = LeanMeanStateMachine.getInstance().getState(dataObject.hashCode() + "");
            if (state != null) {
                Object value = state.getValue();
                if (value instanceof Integer && state.getKey().equals(POSITION_STRING)) {
                    int position = (int) value;
                    // When this differs from the current page, ViewPager reports it through
                    // onPageSelected, which refreshes the caption and counter and saves the
                    // position again.
                    galleryViewPager.setCurrentItem(position);
                }
            }
        }
    }

    /* This method sets a new layout parameter for the image description. We need this when the description
   * is too big to fit in its container completely.
    */
    private boolean resizeImageUnderlineTextView() {
        // Caps the caption container at a third of the item's height, pinned to the bottom.
        // Example: an item 900 px tall allows 297 px, so a 400 px container gets a fixed height of
        // 297 px while a 200 px one keeps WRAP_CONTENT.
        int grandparentHeight = itemView.getMeasuredHeight();
        float availableHeight = imageUnderlineContainer.getMeasuredHeight();
        if (availableHeight > grandparentHeight * 0.33f) {
            RelativeLayout.LayoutParams imageUnderline = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Math.round(grandparentHeight * 0.33f));
            imageUnderline.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            imageUnderlineContainer.setLayoutParams(imageUnderline);
        } else {
            RelativeLayout.LayoutParams imageUnderline = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            imageUnderline.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            imageUnderlineContainer.setLayoutParams(imageUnderline);
        }

        return true;
    }

    /**
     * The page index must lie within data's children; the headline and main caption come from that
     * child's content entries 6 and 9.
     */
    private void showImageUnderline(int position) {
        // Re-applies the height cap using the sizes measured in the last layout pass, before the
        // new caption text is set.
        resizeImageUnderlineTextView();
        DataObjectRefactored child = data.getChildren().get(position);
        DataObjectContentRefactored headline = findContentObjectInDataObject(child, 6);
        DataObjectContentRefactored maintext = findContentObjectInDataObject(child, 9);

        TextView imageUnderlineHeadlineTextView = itemView.findViewById(R.id.image_underline_headline_textview);
        if (headline != null) {
            imageUnderlineHeadlineTextView.setText(headline.getText());
        } else {
            // Clearing the view, rather than leaving it alone, stops a previous image's caption
            // from showing under an image that has none.
            imageUnderlineHeadlineTextView.setText("");
        }
        if (maintext != null) {
            imageUnderlineMainTextTextView.setText(maintext.getText());
        } else {
            imageUnderlineMainTextTextView.setText("");
        }

    }


}

/*
 * Backs a ViewPager with one full-size ImageView per child of the gallery object, created when the
 * pager asks for it and removed when the pager drops it. Each page's URL comes from getImageUrl
 * and is loaded through Glide at the screen's pixel size.
 */
package elnevo.interred.de.apppublishing.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import elnevo.interred.de.apppublishing.utils.AppUtils;

import pridano.interred.de.datalibrary.data.DataObjectRefactored;

import com.bumptech.glide.Glide;

/**
 * The pages of a gallery: one image per child of the gallery object. A child is an image (type
 * 11) or holds one among its children.
 */
public class GalleryAdapter extends PagerAdapter {

    private final DataObjectRefactored gallery;
    private final FragmentManager fragmentManager;

    public GalleryAdapter(DataObjectRefactored gallery, FragmentManager fragmentManager) {
        this.gallery = gallery;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public int getCount() {
        // No children means no pages.
        return gallery.getChildren() == null ? 0 : gallery.getChildren().size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The ImageView itself is the page object, so isViewFromObject compares by identity and
        // destroyItem can remove it directly.
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        String url = getImageUrl(gallery.getChildren().get(position));
        // A child with no image still gets its page, left blank.
        if (url != null) {
            // Uses the whole display, not the container: a 1080 × 1920 screen requests
            // "1080x1920".
            String size = container.getResources().getDisplayMetrics().widthPixels + "x" + container.getResources().getDisplayMetrics().heightPixels;
            Glide.with(container).load(AppUtils.INSTANCE.buildUrlForImage(container.getContext(), url, size, true)).into(imageView);
        }
        return imageView;
    }

    /**
     * Searches one level down only: the child itself first, then its direct children in order,
     * taking the first image that has content; images nested deeper are not found.
     */
    private String getImageUrl(DataObjectRefactored child) {
        if (child.getType() == 11 && child.getContent() != null) {
            return child.getContent().getUrl();
        }
        if (child.getChildren() != null) {
            for (DataObjectRefactored grandChild : child.getChildren()) {
                if (grandChild.getType() == 11 && grandChild.getContent() != null) {
                    return grandChild.getContent().getUrl();
                }
            }
        }
        return null;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}

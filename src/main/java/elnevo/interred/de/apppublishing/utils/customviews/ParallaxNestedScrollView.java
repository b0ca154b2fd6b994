package elnevo.interred.de.apppublishing.utils.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

/**
 * The scroll view around an article's lead image; ArticleViewHolder scrolls it along with the
 * list to give the image its parallax. It sits in a LinearLayout.
 */
public class ParallaxNestedScrollView extends NestedScrollView {

    public ParallaxNestedScrollView(Context context) {
        super(context);
    }

    public ParallaxNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

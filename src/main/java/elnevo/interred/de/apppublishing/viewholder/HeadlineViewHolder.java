/*
 * Shows an article headline taken from the first data object in a list, rendered as HTML in the
 * detail article headline font.
 */
package elnevo.interred.de.apppublishing.viewholder;

import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import elnevo.interred.de.apppublishing.R;
import elnevo.interred.de.apppublishing.utils.FontManager;

import pridano.interred.de.datalibrary.data.DataObjectRefactored;

import java.util.ArrayList;

public class HeadlineViewHolder extends BaseViewHolder {

    public TextView headlineTextView;

    public HeadlineViewHolder(View itemView) {
        super(itemView);
        this.headlineTextView = itemView.findViewById(R.id.headline_view);
        this.headlineTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getDetailArticleHeadlineFont());
    }

    @Override
    public void fillWithContent(ArrayList<DataObjectRefactored> dataObjects) {
        if (dataObjects != null && dataObjects.size() > 0) {
            // -1 marks a holder that has not been bound yet; an object with the same hash code as
            // the last one is not rebound.
            if (getHashCodeOfData() == -1 || dataObjects.get(0).hashCode() != getHashCodeOfData()) {
                setHashCodeOfData(dataObjects.get(0).hashCode());
                String headlineText = dataObjects.get(0).getContent().getText();
                // Falls back to the HTML content when the plain text is null or empty; whichever
                // is used goes through Html.fromHtml.
                if (headlineText == null || headlineText.equals("")) {
                    headlineText = dataObjects.get(0).getContent().getHtml();
                }
                // Html.FROM_HTML_MODE_LEGACY needs API 24; older devices use the one-argument
                // form.
                if (Build.VERSION.SDK_INT >= 24) {
                    headlineTextView.setText(Html.fromHtml(headlineText, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    //noinspection deprecation
                    headlineTextView.setText(Html.fromHtml(headlineText));
                }

            }
        }
    }

    /**
     * The single-object variant binds nothing, so this holder is filled only through the list
     * variant.
     */
    @Override
    public void fillWithContent(DataObjectRefactored dataObject) {

    }
}

/*
 * Header row for the downloaded-issues list that shows a count formatted into a string resource,
 * with the part in parentheses colored and bold. Only setHeadlineCount changes the text; both fill
 * methods are empty.
 */
package elnevo.interred.de.apppublishing.viewholder;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import elnevo.interred.de.apppublishing.R;
import elnevo.interred.de.apppublishing.utils.FontManager;

import pridano.interred.de.datalibrary.data.DataObjectRefactored;

import java.util.ArrayList;
import java.util.Locale;

public class DownloadedIssueHeadViewViewHolder extends BaseViewHolder {

    private TextView headline;

    public DownloadedIssueHeadViewViewHolder(View itemView) {
        super(itemView);

        //get UI references
        headline = (TextView) itemView.findViewById(R.id.downloaded_issues_headline);

        //set font
        headline.setTypeface(FontManager.getInstance(itemView.getContext()).getMyDownloadsHeadHeadlineFont());

    }

    /**
     * Formats the count under the German locale, then styles the range from the first "(" through
     * the first ")". For an example text "Downloads (3)" the indices are 10 and 13, so "(3)" is
     * styled. The formatted text must contain "(" followed by ")"; otherwise indexOf yields -1 and
     * setSpan rejects the range.
     */
    public void setHeadlineCount(int issueCount){

        String text = String.format(Locale.GERMAN, itemView.getResources().getString(R.string.downloaded_issues_headline_counter), issueCount);
        text = String.format(Locale.GERMAN, itemView.getResources().getString(R.string.downloaded_issues_headline_counter), issueCount);
        SpannableString spannableString = new SpannableString(text);
        String currentString = spannableString.toString();
        // check the index
        int indexOfFirst = currentString.indexOf("(");
        int indexOfLast = currentString.indexOf(")") + 1;

        // get the string part to bold
        SpannableString boldPart = new SpannableString(spannableString);

        // set the span start-to-end with the expected index
        ForegroundColorSpan fcs = new ForegroundColorSpan(itemView.getResources().getColor(R.color.primaryColorTwo));
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        StyleSpan bold = new StyleSpan(android.graphics.Typeface.BOLD);
        // Color and bold share one exclusive-exclusive range, so text inserted at either edge
        // would not take on the style.
        boldPart.setSpan(fcs, indexOfFirst, indexOfLast, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        boldPart.setSpan(bold, indexOfFirst, indexOfLast, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(boldPart);

        // set the string to the headline
        headline.setText(ssb);
    }

    /**
     * The headline text comes only from setHeadlineCount; data objects passed here are ignored.
     */
    @Override
    public void fillWithContent(DataObjectRefactored headContent) {

    }

    @Override
    public void fillWithContent(ArrayList<DataObjectRefactored> headContent) {

    }
}

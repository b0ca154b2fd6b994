/*
 * Forwards a tap on the feedback area to the head view holder's startActivity with the feedback
 * object's meta URL. Nothing happens when the object has no meta or when the meta has no URL.
 */
package elnevo.interred.de.apppublishing.viewholder;

import android.view.View;

import pridano.interred.de.datalibrary.data.DataObjectRefactored;

class FeedbackClickListener implements View.OnClickListener {
    final HeadViewHolder headViewHolder;
    final DataObjectRefactored feedbackObject;

    FeedbackClickListener(HeadViewHolder headViewHolder, DataObjectRefactored feedbackObject) {
        this.headViewHolder = headViewHolder;
        this.feedbackObject = feedbackObject;
    }

    @Override
    public void onClick(View v) {
        if (feedbackObject.getMeta() != null) {
            if (feedbackObject.getMeta().getUrl() != null) {
                headViewHolder.startActivity(v, feedbackObject.getMeta().getUrl());
            }
        }
    }
}

/*
 * Holder for the detail layout whose two fill methods both do nothing, so its views show only what
 * the inflated layout defines.
 */
package elnevo.interred.de.apppublishing.viewholder;

import android.view.View;

import pridano.interred.de.datalibrary.data.DataObjectRefactored;

import java.util.ArrayList;

/**
 * Viewholder to deal with the detaillayout
 */
public class DetailArticleViewHolder extends BaseViewHolder {
    public DetailArticleViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void fillWithContent(DataObjectRefactored content) {

    }

    @Override
    public void fillWithContent(ArrayList<DataObjectRefactored> content) {

    }
}

/*
 * Supplies a row holder whose two fill methods return at once, so any bound data is ignored and
 * the layout stays unchanged.
 */
package elnevo.interred.de.apppublishing.viewholder

import android.view.View

import pridano.interred.de.datalibrary.data.DataObjectRefactored

import java.util.ArrayList

class EmptyViewHolder(itemView: View) : BaseViewHolder(itemView) {
    override fun fillWithContent(data: DataObjectRefactored?) {
        return
    }

    override fun fillWithContent(data: ArrayList<DataObjectRefactored>?) {
        return
    }
}

/*
 * Shows a settings section headline. fillWithContentForSettings sets its text and optional color
 * from the SettingsItem, then applies the segment font even when the item is null.
 */
package elnevo.interred.de.apppublishing.viewholder

import android.graphics.Color
import android.view.View
import android.widget.TextView

import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.utils.FontManager

import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.data.SettingsItem

class SegmentViewHolder(itemView: View) : BaseViewHolder(itemView) {

    private var mSegmentHeadlineTextView: TextView? = null

    init {
        mSegmentHeadlineTextView = itemView.findViewById(R.id.segment_headline_text)
    }

    override fun fillWithContent(data: DataObjectRefactored?) {

    }

    override fun fillWithContent(data: ArrayList<DataObjectRefactored>?) {

    }

    override fun fillWithContentForSettings(item: SettingsItem?) {
        // headline text, color and font
        item?.let {
            mSegmentHeadlineTextView?.text = it.headline
            // An empty color keeps the current one; otherwise a missing # is added first, so
            // 00FF00 parses as #00FF00.
            if (it.textColor != "") {
                var theColor = it.textColor
                if (!theColor.startsWith("#")) theColor = "#" + theColor
                mSegmentHeadlineTextView?.setTextColor(Color.parseColor(theColor))
            }
        }

        mSegmentHeadlineTextView?.let {
            val fontManager = FontManager.getInstance(itemView.context)
            it.typeface = fontManager.settingsSegmentFont
        }

        super.fillWithContentForSettings(item)
    }

}

/*
 * Lists the given strings as checkable rows and marks the one at selectedPosition; the adapter has
 * no click handling and its selection is fixed at construction.
 */
package elnevo.interred.de.apppublishing.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView

import androidx.recyclerview.widget.RecyclerView

import elnevo.interred.de.apppublishing.R

/**
 * One row per entry of the popup's list; the row at selectedPosition is checked.
 */
class AccessGroupChooserAdapter(private val data: Array<String>?, private val selectedPosition: Int) :
    RecyclerView.Adapter<AccessGroupChooserAdapter.AccessGroupViewHolder>() {

    class AccessGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val text: CheckedTextView = itemView.findViewById(R.id.access_group_item_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccessGroupViewHolder {
        return AccessGroupViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.access_group_chooser_item, parent, false))
    }

    override fun onBindViewHolder(holder: AccessGroupViewHolder, position: Int) {
        holder.text.text = data?.get(position)
        // A selectedPosition outside the list, such as -1, leaves every row unchecked.
        holder.text.isChecked = position == selectedPosition
    }

    override fun getItemCount(): Int {
        // A null array gives an empty list.
        return data?.size ?: 0
    }
}

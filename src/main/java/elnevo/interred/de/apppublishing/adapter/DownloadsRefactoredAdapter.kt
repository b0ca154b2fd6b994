/*
 * Declares a RecyclerView adapter with the standard create, count and bind overrides, an inner
 * ItemViewHolder that extends BaseViewHolder and takes DataObjectRefactored content either singly
 * or as a list, and a setData method that accepts a list of strings.
 */
package elnevo.interred.de.apppublishing.adapter

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import elnevo.interred.de.apppublishing.viewholder.BaseViewHolder

import pridano.interred.de.datalibrary.data.DataObjectRefactored

class DownloadsRefactoredAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        TODO("not implemented")
    }

    override fun getItemCount(): Int {
        TODO("not implemented")
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        TODO("not implemented")
    }

    /**
     * Declared inner, so each holder keeps a reference to the adapter instance that created it.
     */
    inner class ItemViewHolder(itemView: View): BaseViewHolder(itemView) {
        override fun fillWithContent(data: ArrayList<DataObjectRefactored>?) {
            TODO("not implemented")
        }

        override fun fillWithContent(data: DataObjectRefactored?) {
            TODO("not implemented")
        }

    }

    fun setData(data: ArrayList<String>) {

    }
}

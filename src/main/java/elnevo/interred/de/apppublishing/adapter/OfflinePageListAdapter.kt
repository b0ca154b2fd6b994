/*
 * Feeds an offline reader list in which each item is shown either as a PDF page or as a zoomable
 * image, chosen per position from the URL of its type 11 content. The adapter remembers the
 * RecyclerView it is attached to and hands it to each holder before filling it. It tells PDF
 * holders when their view is attached or detached, and frees subsampling image resources when
 * image holders are recycled.
 */
package elnevo.interred.de.apppublishing.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.viewholder.BaseViewHolder
import elnevo.interred.de.apppublishing.viewholder.OfflineReaderImageViewHolder
import elnevo.interred.de.apppublishing.viewholder.OfflineReaderPdfViewHolder

import pridano.interred.de.datalibrary.data.DataObjectRefactored

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

class OfflinePageListAdapter : RecyclerView.Adapter<BaseViewHolder>() {
    /**
     * Owned list of items; setData copies into it instead of keeping the caller's list.
     */
    private val dataToShow = ArrayList<DataObjectRefactored>()
    private var parentRecycler: RecyclerView? = null

    companion object {
        const val ITEM_TYPE_PDF = 0
        const val ITEM_TYPE_IMAGE = 1
    }

    override fun getItemCount(): Int {
        return dataToShow.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val viewHolder =
            if(viewType == ITEM_TYPE_PDF) {
                val itemView = layoutInflater.inflate(R.layout.single_page_pdf_layout, parent, false)
                OfflineReaderPdfViewHolder(itemView)
            }
            else {
                val itemView = layoutInflater.inflate(R.layout.offline_reader_item_layout, parent, false)
                OfflineReaderImageViewHolder(itemView)
            }
        return viewHolder
    }

    /**
     * parentRecycler is set only in onAttachedToRecyclerView, so holders receive it only once the
     * adapter is attached.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        parentRecycler?.also { if(holder is OfflineReaderImageViewHolder) holder.setParentRecycler(it) }
        parentRecycler?.also { if(holder is OfflineReaderPdfViewHolder) holder.setParentRecycler(it) }
        holder.fillWithContent(dataToShow[position])
    }

    /**
     * Attach and detach are forwarded so that PDF holders learn when their view enters or leaves
     * the window.
     */
    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        if(holder is OfflineReaderPdfViewHolder) {
            holder.onAppear()
        }
        super.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        if(holder is OfflineReaderPdfViewHolder) {
            holder.onDisappear()
        }
        super.onViewDetachedFromWindow(holder)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        parentRecycler = recyclerView
    }

    fun setData(data: ArrayList<DataObjectRefactored>) {
        dataToShow.clear()
        dataToShow.addAll(data)

        notifyDataSetChanged()
    }

    /**
     * Matches the suffix "pdf" without a dot, so page.pdf gives ITEM_TYPE_PDF, while page.jpg or a
     * missing URL gives ITEM_TYPE_IMAGE.
     */
    override fun getItemViewType(position: Int): Int {
        val obj = AppUtils.findContentObjectByType(dataToShow[position], 11)
        return if(obj != null && obj.url != null && obj.url!!.endsWith("pdf"))
            ITEM_TYPE_PDF
        else {
            ITEM_TYPE_IMAGE
        }
    }

    /**
     * Releases the subsampling view's decoded image data when the holder is recycled, so an
     * off-screen row does not keep it in memory.
     */
    override fun onViewRecycled(holder: BaseViewHolder) {
        if (holder is OfflineReaderImageViewHolder) {
            val subsamplingImageView = holder.itemView.findViewById<SubsamplingScaleImageView>(R.id.offline_reader_image_fragment_subsampling)
            subsamplingImageView?.recycle()
        }
    }
}

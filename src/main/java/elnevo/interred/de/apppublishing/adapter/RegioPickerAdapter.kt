/*
 * Shows each region as an image with a label and a sublabel, in the order last passed to setData.
 * setData replaces the whole content and redraws every row. Binding resolves a relative image path
 * against the region's scheme and host and loads it with Glide. An empty path starts no load.
 */
package elnevo.interred.de.apppublishing.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import elnevo.interred.de.apppublishing.R

import pridano.interred.de.datalibrary.data.RegionData

import com.bumptech.glide.Glide

/**
 * The regions of the region picker's cover flow: image, label and sublabel of each region.
 */
class RegioPickerAdapter : RecyclerView.Adapter<RegioPickerAdapter.RegionViewHolder>() {

    /**
     * Owned by the adapter: setData copies entries into it, so later changes to the caller's list
     * do not reach the rows.
     */
    private val data = ArrayList<RegionData>()

    class RegionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Nullable so that a layout without one of these ids still binds; binding skips each
        // missing view.
        val image: ImageView? = itemView.findViewById(R.id.region_item_image)
        val label: TextView? = itemView.findViewById(R.id.region_item_label)
        val sublabel: TextView? = itemView.findViewById(R.id.region_item_sublabel)
    }

    fun setData(regions: ArrayList<RegionData>) {
        data.clear()
        data.addAll(regions)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RegionViewHolder {
        return RegionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.region_picker_single_item, parent, false))
    }

    override fun onBindViewHolder(holder: RegionViewHolder, position: Int) {
        val region = data[position]
        holder.label?.text = region.regionLabel
        holder.sublabel?.text = region.regionSubLabel
        // With a scheme and host ending in "/" and a path starting with "/", the trims leave
        // exactly one slash between them. A path starting with "http" is used as it is.
        holder.image?.let {
            // a relative image path belongs to the region's own server
            val imageUrl = if (region.regionImage.startsWith("http") || region.regionImage == "") region.regionImage
                           else region.currSchemeAndHost.trimEnd('/') + "/" + region.regionImage.trimStart('/')
            // An empty image path gives an empty URL, so no load is started for that row.
            if (imageUrl != "") {
                Glide.with(it).load(imageUrl).into(it)
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }
}

/*
 * Page fragment that carries one serialized data object and a list position; the factory packs
 * both into the argument bundle, and setArguments unpacks them into fields as soon as the bundle
 * is attached.
 */
package elnevo.interred.de.apppublishing.fragments

import android.os.Bundle
import android.widget.ImageView
import pridano.interred.de.datalibrary.data.DataObjectRefactored

class OfflineGalleryPage : BaseFragment() {
    private var dataToShow: DataObjectRefactored? = null
    private var imageView: ImageView? = null
    /**
     * Stays -1 until arguments arrive, and also when the bundle has no "recycler_position" entry.
     */
    private var position = -1

    override fun setArguments(bundle: Bundle?) {
        dataToShow = bundle?.getSerializable("data") as DataObjectRefactored
        position = bundle?.getInt("recycler_position", -1) as Int
        super.setArguments(bundle)
    }

    companion object {
        fun newInstance(dataToShow: DataObjectRefactored, position: Int): OfflineGalleryPage {
            val fragment = OfflineGalleryPage()
            val bundle = Bundle()
            bundle.putSerializable("data", dataToShow)
            bundle.putInt("recycler_position", position)
            fragment.arguments = bundle

            return fragment
        }
    }

    fun updateData(mData: DataObjectRefactored) {

    }
}

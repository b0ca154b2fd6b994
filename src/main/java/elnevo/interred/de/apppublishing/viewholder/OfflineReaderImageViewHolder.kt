/*
 * Shows one zoomable page image in an offline reader row. It prefers a local file path recorded in
 * the image database and otherwise falls back to a bitmap already in Glide's cache.
 * fillWithContent wires listeners on the SubsamplingScaleImageView, turns on the refresh spinner
 * and calls loadImageIntoView, which resolves the image URL against baseUrl and picks the source.
 * The state listener lets the enclosing CustomDiscreteScrollView page only when the image is fully
 * zoomed out or panned to a horizontal edge, and the spinner is switched off once an image
 * arrives. setParentRecycler and baseUrl need to be set before binding.
 */
package elnevo.interred.de.apppublishing.viewholder

import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.customviews.CustomDiscreteScrollView

import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

import java.util.ArrayList

class OfflineReaderImageViewHolder(layout: View): BaseViewHolder(layout) {

    var imageView: SubsamplingScaleImageView? = layout.findViewById(R.id.offline_reader_image_fragment_subsampling)
    /**
     * Stays null unless setParentRecycler gets a CustomDiscreteScrollView; while it is null, the
     * listener's paging calls are skipped.
     */
    var parentRecyclerView: CustomDiscreteScrollView? = null
    var swipeRefresh: SwipeRefreshLayout? = layout.findViewById(R.id.offline_reader_swipe_refresh_layout)

    /**
     * Baseurl, taken to build a url when the url was taken as relative url.
     */
    var baseUrl: String = ""

    fun setParentRecycler(parent: RecyclerView) {
        if(parent is CustomDiscreteScrollView)
            parentRecyclerView = parent
    }

    override fun fillWithContent(data: DataObjectRefactored?) {

        // Allows zooming up to 15 times.
        imageView?.maxScale = 15f

        imageView?.setOnStateChangedListener(object : SubsamplingScaleImageView.OnStateChangedListener{

            override fun onCenterChanged(newCenter: PointF?, origin: Int) {
                // getPanRemaining fills the rect with how far the image can still pan toward each
                // side.
                val remaining = RectF()
                imageView?.getPanRemaining(remaining)
                // At the left or right edge the parent may page again. Anywhere else, scrolling is
                // blocked so that a horizontal drag pans the image instead of switching pages.
                if(remaining.left == 0F || remaining.right == 0F) {
                    parentRecyclerView?.requestDisallowInterceptTouchEvent(true)
                    parentRecyclerView?.enableScrolling()
                } else {
                    parentRecyclerView?.requestDisallowInterceptTouchEvent(false)
                    parentRecyclerView?.blockScrolling()
                }
            }

            override fun onScaleChanged(newScale: Float, origin: Int) {

                // Fully zoomed out means the whole page is visible, so paging is allowed; any zoom
                // above the minimum blocks it.
                if(newScale == imageView?.minScale) {
                    parentRecyclerView?.requestDisallowInterceptTouchEvent(true)
                    parentRecyclerView?.enableScrolling()
                } else {
                    parentRecyclerView?.requestDisallowInterceptTouchEvent(false)
                    parentRecyclerView?.blockScrolling()
                }
            }
        })

        imageView?.setOnImageEventListener(object :SubsamplingScaleImageView.OnImageEventListener {

            override fun onPreviewLoadError(e: Exception?) {
               // nothing at the moment
            }

            override fun onImageLoaded() {
                // Ends the spinner started below and disables pull-to-refresh for this row once
                // the scale view has decoded the image.
                swipeRefresh?.isRefreshing = false
                swipeRefresh?.isEnabled = false
            }

            override fun onTileLoadError(e: Exception?) {
                // nothing at the moment
            }

            override fun onPreviewReleased() {
                // nothing at the moment
            }

            override fun onImageLoadError(e: Exception?) {
                //  nothing at the moment
            }

            override fun onReady() {
                // nothing at the moment
            }
        })



        // Listeners are set before the load so that onImageLoaded reports this load. With null
        // data nothing is loaded, and this spinner stays on.
        swipeRefresh?.setRefreshing(true)

        data?.let { loadImageIntoView(it) }
    }

    private fun loadImageIntoView(data: DataObjectRefactored) {

        // content object holding the image
        val currentImage = findContentObjectInDataObject(data, 11)

        var uri = if(currentImage == null) Uri.parse("") else Uri.parse(currentImage.url ?: "")
        var localImagePath = ""

        // Only a URL not starting with "http" is treated as relative and rebuilt against baseUrl.
        if(currentImage?.url != null && !(currentImage.url!!.startsWith("http"))) {
            uri = NetworkUtils.buildNetworkUri(baseUrl, currentImage.url)
        }

        // first we build the url up
        var finalUrlOriginalResolution =
            AppUtils.buildUrlForImageWithBaseUrlInOriginalSize(itemView.context, uri.toString(), baseUrl)

        // check if we have a local path in db
        itemView.context?.let {
            // First lookup uses the original-size URL. If that finds no path, a second lookup uses
            // the max-texture-size URL, and the first non-empty path wins.
            localImagePath = DatabaseStandard.getInstance(it)?.daoImageTable()?.getEntityImageWithImageUrl(finalUrlOriginalResolution)?.imageLocalPath?: ""

            //now we check if we have an entity with a textureMaxSize
            //for this we need the original url string
            if(localImagePath == "") {

                localImagePath = DatabaseStandard.getInstance(it)?.daoImageTable()?.getEntityImageWithImageUrl(
                    AppUtils.buildUrlForImageWithMaxTextureSize(it, uri.toString(), true)
                )?.imageLocalPath?: ""
            }
        }

        // A stored local path is handed straight to the scale view, and no Glide request is made.
        if(localImagePath != "") {
            imageView?.setImage(ImageSource.uri(localImagePath))
        } else {


            val target: CustomTarget<Drawable> = object : CustomTarget<Drawable>() {

                override fun onLoadCleared(placeholder: Drawable?) {
                    // nothing for now
                }

                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    // Only a BitmapDrawable can be passed on, through cachedBitmap; any other
                    // drawable type is ignored and the spinner keeps running.
                    if (resource is BitmapDrawable) {
                        imageView?.setImage(ImageSource.cachedBitmap(resource.bitmap))
                        swipeRefresh?.isRefreshing = false
                        swipeRefresh?.isEnabled = false
                    }
                }

                override fun onDestroy() {
                    // nothing at the moment
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    // nothing at the moment
                }

                override fun onStart() {
                    // nothing at the moment
                }

                override fun onStop() {
                    // nothing at the moment
                }

                override fun onLoadStarted(placeholder: Drawable?) {
                    // nothing at the moment
                }

            }

            // onlyRetrieveFromCache means no network request is made; if the cache misses,
            // onLoadFailed does nothing and the view stays empty with the spinner on.
            Glide.with(itemView.context)
                .load(finalUrlOriginalResolution)
                .onlyRetrieveFromCache(true)
                .into(target)
        }


    }

    override fun fillWithContent(data: ArrayList<DataObjectRefactored>?) {
        // Binding a list leaves the row unchanged.
        return
    }

}

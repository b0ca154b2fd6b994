/*
 * Shows one page image in a zoomable subsampling view inside a pager. The image comes from a local
 * file recorded in the image database or, failing that, from Glide's cache only. Data and baseUrl
 * come from setData or the argument bundle before the view is created. onCreateView wires the
 * listeners, starts the refresh spinner and loads the image, and the spinner is stopped once an
 * image arrives. The zoom and pan listeners switch the parent pager's scrolling on and off. Data
 * and baseUrl are saved and restored when the fragment is recreated.
 */
package elnevo.interred.de.apppublishing.fragments

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.customviews.ScrollableViewPager
import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

class OfflineReaderFragment : BaseFragment() {
    private var subsampling: SubsamplingScaleImageView? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var parentViewPager: ScrollableViewPager? = null
    /**
     * Used to resolve relative image URLs and to build the key for the image database and the
     * Glide cache.
     */
    private var baseUrl: String = ""
    var position: Int? = null

    companion object {
        fun newInstance(): OfflineReaderFragment {
            return OfflineReaderFragment()
        }
    }

    override fun setArguments(bundle: Bundle?) {
        // The instance is not kept across configuration changes, so data and baseUrl must come
        // back through onSaveInstanceState.
        retainInstance = false


        if (bundle != null) {
            baseUrl = bundle.getString("URL", "")

        }

        super.setArguments(bundle)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Paired with the restore in onCreateView, under the same "data" and "base_url" keys.
        outState.putSerializable("data", data)
        outState.putString("base_url", baseUrl)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.offline_reader_item_layout, parent, false)
        swipeRefresh = rootView?.findViewById<SwipeRefreshLayout>(R.id.offline_reader_swipe_refresh_layout)
        subsampling = rootView?.findViewById<SubsamplingScaleImageView>(R.id.offline_reader_image_fragment_subsampling)
        // Lets the user zoom up to 15 times the image's scale.
        subsampling?.maxScale = 15f
        // Only a ScrollableViewPager parent gets scroll control; for any other parent this is null
        // and every pager call below does nothing.
        parentViewPager = parent as? ScrollableViewPager

        // Restored values replace whatever setData or setArguments stored earlier.
        if (savedInstanceState != null) {
            val newData = savedInstanceState.getSerializable("data")
            if (newData is DataObjectRefactored)
                data = newData

            baseUrl = savedInstanceState.getString("base_url", "")
        }
        subsampling?.setOnStateChangedListener(object : SubsamplingScaleImageView.OnStateChangedListener {
            override fun onScaleChanged(newScale: Float, origin: Int) {
                // At exactly the minimum scale the page is not zoomed, so swipes go to the pager;
                // any other scale blocks pager scrolling so drags pan the image.
                if (newScale == subsampling?.minScale) {
                    parentViewPager?.enableScrolling()
                    parentViewPager?.requestDisallowInterceptTouchEvent(true)
                } else {
                    parentViewPager?.blockScrolling()
                    parentViewPager?.requestDisallowInterceptTouchEvent(false)
                }
            }

            override fun onCenterChanged(newCenter: PointF?, origin: Int) {

                val rect = RectF()
                subsampling?.getPanRemaining(rect)
                // getPanRemaining fills rect with the distance left to pan on each side. A zero on
                // the left or right means the image already touches that edge, so the pager may
                // scroll again to reach the next page.
                if (rect.left == 0f || rect.right == 0f) {
                    parentViewPager?.enableScrolling()
                    parentViewPager?.requestDisallowInterceptTouchEvent(true)
                } else {
                    parentViewPager?.blockScrolling()
                    parentViewPager?.requestDisallowInterceptTouchEvent(false)
                }
            }
        }
        )
        subsampling?.setOnImageEventListener(object : SubsamplingScaleImageView.OnImageEventListener {
            override fun onImageLoadError(e: Exception?) {
            }

            override fun onPreviewLoadError(e: Exception?) {
            }

            override fun onTileLoadError(e: Exception?) {
            }

            override fun onPreviewReleased() {
            }

            override fun onReady() {
            }

            override fun onImageLoaded() {
                // Stopping and disabling the spinner here means a pull gesture can no longer start
                // a refresh once the image is shown.
                swipeRefresh?.setRefreshing(false)
                swipeRefresh?.setEnabled(false)
            }

        })
        // Stays on until onImageLoaded or the Glide callback turns it off; if neither fires, it
        // keeps spinning.
        swipeRefresh?.setRefreshing(true)
        loadImageIntoView()
        return rootView


    }


    private fun loadImageIntoView() {
        // When data is null, an empty data object is passed, so the lookup still runs.
        val refactoredImage = findContentObjectInDataObject(data ?: DataObjectRefactored(), 11)
        var uri: Uri = Uri.parse(refactoredImage?.getUrl() ?: "")
        // A URL that does not start with "http" is treated as relative and joined to baseUrl. If
        // getUrl is null, null == false is false, so uri stays Uri.parse("").
        if (refactoredImage?.getUrl()?.startsWith("http") == false) {
            uri = NetworkUtils.buildNetworkUri(baseUrl, refactoredImage?.getUrl() ?: "")
        }
        // This key is used both for the first database lookup and for the Glide cache load.
        val keyStringChecker = AppUtils.buildUrlForImageWithBaseUrlInOriginalSize(activity as Context, uri.toString(), baseUrl)
        var pathToImage = ""
        val currentContext = context
        // Without an attached context, db is null and both lookups return "".
        val db = currentContext?.let { DatabaseStandard.getInstance(it) }
        pathToImage = db?.daoImageTable()?.getEntityImageWithImageUrl(keyStringChecker)?.getImageLocalPath() ?: ""
        // Second attempt with the max-texture-size variant of the URL, since the original-size
        // entry may be missing from the database.
        if (pathToImage == "" && currentContext != null) {

            pathToImage = db?.daoImageTable()?.getEntityImageWithImageUrl(
                AppUtils.buildUrlForImageWithMaxTextureSize(currentContext, uri.toString(), true)
            )?.getImageLocalPath() ?: ""

        }
        // A local file found in the database takes priority over the Glide cache.
        if (pathToImage != "") {
            subsampling?.setImage(ImageSource.uri(pathToImage))
        } else {
            Glide.with(activity as Context)
                .load(keyStringChecker)
                .onlyRetrieveFromCache(true)
                .into(object : CustomTarget<Drawable>() {

                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        // Only bitmap drawables are shown; any other drawable type leaves the view
                        // empty.
                        if (resource is BitmapDrawable) {
                            subsampling?.setImage(
                                    ImageSource.cachedBitmap(resource.bitmap))
                            swipeRefresh?.setRefreshing(false)
                            swipeRefresh?.setEnabled(false)
                        }
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                    }

                    override fun onLoadStarted(placeholder: Drawable?) {}
                    override fun onStart() {}
                    override fun onDestroy() {}
                    override fun onStop() {}
                })
        }
    }

    fun updateImageIfNull() {
        // Retries only when the view exists and has no image; a null view gives null == false,
        // which is false, so nothing happens.
        if (subsampling?.hasImage() == false)
            loadImageIntoView()
    }

    /**
     * Only stores the values and starts no load. The image appears on the next onCreateView or
     * through updateImageIfNull.
     */
    fun setData(data: DataObjectRefactored, baseUrl: String, metrics: DisplayMetrics?) {
        this.data = data
        this.baseUrl = baseUrl


    }
}

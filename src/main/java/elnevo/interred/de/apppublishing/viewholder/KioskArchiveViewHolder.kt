/*
 * Binds an archive row: it fades in a cover image fetched with HTTP Basic credentials found by the
 * URL's scheme and host, and shows a status icon or progress bar for a stored download state. The
 * state lives in issueDownloadState. updateDownloadStatus and onRecycled only change it,
 * updateIcon changes and redraws it, and fillWithContent redraws from what is stored. imageTarget
 * keeps the current Glide target so that each new load first cancels the previous one for this
 * row.
 */
package elnevo.interred.de.apppublishing.viewholder

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.core.content.res.ResourcesCompat

import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.utils.AppUtils

import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard
import pridano.interred.de.datalibrary.database.standard.entity.EntityHtAccess

import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import java.nio.charset.Charset
import java.util.ArrayList

/**
 * iconCheck is the bitmap drawn for the downloaded state and may be null.
 */
class KioskArchiveViewHolder(view: View, private val iconCheck: Bitmap?): BaseViewHolder(view) {

    /**
     * Starts at 0, which updateIcon draws like 1; a value outside 0 to 4 matches no branch of the
     * when and leaves the views as they were.
     */
    private var issueDownloadState: Int = 0

    /**
     * Target of the latest image request, kept so that the next loadBitmap can clear it before
     * starting another.
     */
    private var imageTarget: CustomTarget<Drawable>? = null

    override fun fillWithContent(data: DataObjectRefactored?) {
        // Passing null skips the equality check in updateIcon, so the views are always redrawn
        // from the stored state.
        updateIcon(null)
    }

    override fun fillWithContent(data: ArrayList<DataObjectRefactored>?) {
        return
    }

    /**
     * fills the view regarding given parameters
     * @param url The url to the image
     * @param mImageView The imageview where the image should be loaded into
     */
    override fun loadBitmap(url: String?, mImageView: ImageView?, requestedResolution: String?, onlyScale: Boolean) {

        // If any of these arguments is null the call does nothing, and the view keeps whatever
        // image it had.
        if(url != null && requestedResolution != null && mImageView != null) {

            val finalUrl =
                AppUtils.buildUrlForImage(itemView.context, url, requestedResolution, onlyScale)

            // Clearing the previous target cancels its request, so a recycled row is not filled
            // later with an image that was meant for an earlier item.
            imageTarget?.let { Glide.with(itemView).clear(it) }

            val target: CustomTarget<Drawable> = object : CustomTarget<Drawable>() {

                override fun onLoadCleared(placeholder: Drawable?) {
                    // nothing for now
                }

                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    val va: ValueAnimator = ValueAnimator.ofInt(0, 255).setDuration(500)
                    va.addUpdateListener { mImageView.imageAlpha = it.animatedValue as Int }

                    // The animator's first update sets the alpha to 0, so the new drawable starts
                    // transparent and fades to fully opaque over 500 ms.
                    mImageView.setImageDrawable(resource)
                    va.start()
                }
            }

            var accessEntity: EntityHtAccess? = null

            val passedUrl: String = if(finalUrl.startsWith("http")) {
                val slashIndex = finalUrl.indexOf('/', 8)
                if (slashIndex >= 0) finalUrl.substring(0, slashIndex) else finalUrl
            } else {
                finalUrl
            }

            // accessEntity stays null if the database, the DAO or a matching row is missing.
            accessEntity = DatabaseStandard.getInstance(itemView.context)
                ?.daoHtAccessTable()?.getHtAccessByBaseUrl(passedUrl)

            // Without a stored entry both values are empty strings, and the Authorization header
            // is still added.
            val passwordHttpAuth = accessEntity?.password ?: ""
            val loginHttpAuth = accessEntity?.username ?: ""
            // The header value is "Basic " followed by the UTF-8 bytes of "username:password" in
            // Base64, with NO_WRAP so that no line break ends up inside the header.
            val authHeader = LazyHeaders.Builder()
                .addHeader(
                    "Authorization", "Basic " + Base64.encodeToString(
                        ( loginHttpAuth+ ":" + passwordHttpAuth).toByteArray(
                            Charset.forName("UTF-8")
                        ),
                        Base64.NO_WRAP
                    )
                )
                .build()

            // Stored before the load starts so that a later call can cancel this request.
            imageTarget = target
            Glide.with(itemView).load(GlideUrl(finalUrl, authHeader)).into(target)

        }
    }


    override fun loadBitmapInOriginalSize(url: String?, mImageView: ImageView?) {
        super.loadBitmapInOriginalSize(url, mImageView)
    }

    fun onRecycled() {
        issueDownloadState = 0
    }

    /**
     * Only stores the value; the views change on the next updateIcon(null) or fillWithContent.
     */
    fun updateDownloadStatus(issueDownloadState: Int) {
        this.issueDownloadState = issueDownloadState
    }

    /**
     *
     * Changes visibility and the Icon of the viewholder regarding the issue download state.
     * Compares the issueDownloadStates to prevent unnecessary view state changes.
     *
     * @param issueDownloadState The new IssueDownloadState [IssueDownloadState]
     */

    fun updateIcon(issueDownloadState: Int?) {

        // client does not give an issue download state? we take the one we already have
        // issue download status is the same as the one we are holding? keep calm and stay
        if (issueDownloadState != null) {
            // A value equal to the stored one returns before any view lookup, so repeated updates
            // cost nothing.
            if (issueDownloadState == this.issueDownloadState)
                return

            this.issueDownloadState = issueDownloadState
        }

        // This local shadows the constructor bitmap, which is why the downloaded branch reads
        // this.iconCheck. Both views are looked up as nullable, so a layout without one of them
        // just skips those calls.
        val iconCheck = itemView.findViewById<ImageView>(R.id.kiosk_archive_icon_check_imageview)
        val downloadProgressBar: ProgressBar? = itemView.findViewById(R.id.item_download_progress)

        when (this.issueDownloadState) {
            // not downloaded
            0, 1 -> {

                iconCheck?.visibility = View.GONE
                downloadProgressBar?.visibility = View.GONE

            }
            // downloading
            2 -> {
                iconCheck?.visibility = View.GONE
                downloadProgressBar?.visibility = View.VISIBLE

            }
            // error
            3 -> {
                downloadProgressBar?.visibility = View.GONE
                iconCheck?.visibility = View.VISIBLE
                iconCheck?.setImageResource(R.drawable.baseline_warning_24)
            }
            // downloaded
            4 -> {
                downloadProgressBar?.visibility = View.GONE
                // Replaces the warning image that state 3 may have set; if the constructor bitmap
                // is null, the image is cleared.
                iconCheck?.setImageBitmap(this.iconCheck)
                iconCheck?.setBackgroundColor(
                    ResourcesCompat.getColor(
                        itemView.resources, android.R.color.transparent, itemView.context.theme
                    )
                )
                iconCheck?.visibility = View.VISIBLE
            }
        }
    }


}

/*
 * Binds one coverflow item: two text lines and a cover image from a DataObjectRefactored, plus a
 * download-state icon. fillWithContent resolves the content objects and builds the cover URL from
 * the stored region. It then waits in a pre-draw listener until the cover has a size, and requests
 * an image of that size through Glide with Basic auth credentials looked up by base URL. The
 * running Glide target is kept so the next bind can clear it. downloadState is shared by
 * updateDownloadStatus, updateIcon and onRecycled, and an IconBitmapHandler redraws the icon when
 * it gets a message.
 */
package elnevo.interred.de.apppublishing.viewholder

import android.animation.ValueAnimator
import android.graphics.drawable.Drawable
import android.util.Base64
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.FontManager
import elnevo.interred.de.apppublishing.utils.ImageLoader
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager

import pridano.interred.de.datalibrary.data.DataObjectContentRefactored
import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.data.RegionData

import pridano.interred.de.datalibrary.database.standard.DatabaseStandard
import pridano.interred.de.datalibrary.database.standard.entity.EntityHtAccess

import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import java.lang.ref.WeakReference
import java.nio.charset.Charset
import java.util.ArrayList

class CoverflowViewHolder(itemView: View) : BaseViewHolder(itemView) {
    private var overlineTextView: TextView?
    private var headlineTextView: TextView?
    private var coverImageView: ImageView?
    private var isDownloadedImageView: ImageView?

    private var progressBar: ProgressBar?
    private var downloadState = 0
    /**
     * The currently bound object; fillWithContent compares it by hash code to skip rebinding, and
     * onRecycled clears it.
     */
    private var dataToShow: DataObjectRefactored? = null
    private var theCompleteUrlAsString = ""
    /**
     * Target of the running cover request, kept so a later bind can clear it before starting its
     * own.
     */
    private var coverTarget: CustomTarget<Drawable>? = null
    /**
     * Resets the item to a blank state on recycling. Clearing dataToShow makes the next
     * fillWithContent reload, even if the same object is bound again. The cover image and any
     * running Glide request are left as they are here.
     */
    fun onRecycled() {
        isDownloadedImageView?.setImageBitmap(null)
        isDownloadedImageView?.visibility = View.GONE
        progressBar?.visibility = View.GONE
        // Back to state 0, which updateIcon renders with both the indicator and the progress bar
        // hidden.
        downloadState = 0
        overlineTextView?.text = ""
        headlineTextView?.text = ""
        dataToShow = null
    }

    override fun fillWithContent(data: DataObjectRefactored?) {
        if (data != null) {
            // Rebinding is skipped when the new object has the same hash code as the current one,
            // so repeated calls neither reset the texts nor start another load; updateIcon at the
            // end still runs.
            if (dataToShow == null || dataToShow.hashCode() != data.hashCode()) {
                dataToShow = data
                // Cancels the previous cover request so its image cannot land in this reused view
                // after new data is bound.
                coverTarget?.let { Glide.with(itemView).clear(it) }
                coverTarget = null
                //IDs im coverflow holen
                val overline: DataObjectContentRefactored? = AppUtils.findContentObjectByType(
                    data,
                    5
                )
                // Content objects of type 5, 6 and 11 supply the two text lines and the cover
                // path; a missing one gives empty text or an empty path.
                val headline: DataObjectContentRefactored? = AppUtils.findContentObjectByType(
                    data,
                    6
                )
                val coverImage: DataObjectContentRefactored? = AppUtils.findContentObjectByType(
                    data,
                    11
                )

                //TODO: das muss noch aus den Infos kommen mit dem size...
                overlineTextView?.text = headline?.text ?: ""
                headlineTextView?.text = overline?.text ?: ""
                // Sizes and typefaces are fixed here and are not taken from the data.
                overlineTextView?.setTextSize(15F)
                headlineTextView?.setTextSize(13F)
                overlineTextView?.setTypeface(
                    FontManager.getInstance(itemView.context)
                        .kioskCoverflowHeadlineFont
                )
                headlineTextView?.setTypeface(
                    FontManager.getInstance(itemView.context)
                        .kioskCoverflowOverlineFont
                )
                //Url zusammen bauen
                val storedRegion =
                    UserConfigurationManager.getPropertySerializable(itemView.context, "user_selected_region")
                // A stored value that is missing or is not RegionData gives an empty scheme and
                // host, so buildNetworkUri gets only the cover path.
                val regionData: RegionData? = storedRegion as? RegionData
                val theUrlString = regionData?.currSchemeAndHost ?: ""
                val theCompleteUrl = NetworkUtils.buildNetworkUri(
                    theUrlString, coverImage?.url ?: ""
                )
                theCompleteUrlAsString = theCompleteUrl.toString()
                if (coverImageView != null) {
                    val vto = coverImageView!!.viewTreeObserver
                    if (vto != null) {
                        // The cover has no size before layout. The listener therefore stays
                        // registered and runs on each pre-draw pass until width and height are
                        // both positive.
                        vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                            override fun onPreDraw(): Boolean {
                                if (coverImageView!!.height > 0 && coverImageView!!.width > 0) {
                                //targetsize..
                                    val targetSize = "${coverImageView?.measuredWidth.toString()}x${coverImageView?.measuredHeight.toString()}"
                                val urlToFetch = AppUtils.buildUrlForImage(
                                    itemView.context,
                                    theCompleteUrl.toString(),
                                        targetSize,
                                        true
                                )
                                // Removed before loading so a later layout pass cannot start a
                                // second request.
                                coverImageView!!.viewTreeObserver.removeOnPreDrawListener(this)

                                val customTarget: CustomTarget<Drawable> = object : CustomTarget<Drawable>() {
                                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                                        // Fades the image in by animating imageAlpha from 0 to 255
                                        // over 500 ms, starting once the drawable is set.
                                        val anim = ValueAnimator.ofInt(0, 255).setDuration(500)
                                        anim.addUpdateListener { animation ->
                                            coverImageView?.imageAlpha = animation.animatedValue as Int
                                        }
                                        coverImageView?.setImageDrawable(resource)
                                        anim.start()
                                    }

                                    // Called when Glide clears the request, such as through the
                                    // clear in a later bind; the view shows the placeholder, which
                                    // may be null.
                                    override fun onLoadCleared(placeholder: Drawable?) {
                                        coverImageView?.setImageDrawable(placeholder)
                                    }

                                }

                                var baseUrl = urlToFetch
                                //AccessData
                                var entityHtAccess: EntityHtAccess?=null
                                // Reduces the URL to scheme and host for the credentials lookup.
                                // The search for the next slash starts at index 8, past the double
                                // slash of an https prefix, and everything from that slash on is
                                // dropped. With no further slash, the URL stays whole.
                                if(baseUrl.startsWith("http")){
                                    // keep scheme and host only
                                    val start = 8
                                    val end = baseUrl.indexOf('/', start)
                                    if (end >= 0) baseUrl = baseUrl.substring(0, end)
                                }

                                val databaseStandard = DatabaseStandard.getInstance(itemView.context)
                                // A missing database or DAO, or no row for this base URL, leaves
                                // entityHtAccess null.
                                databaseStandard?.daoHtAccessTable()?.let {
                                    entityHtAccess = it.getHtAccessByBaseUrl(baseUrl)
                                }

                                // Without a stored row, the header is still added, built from an
                                // empty username and password.
                                val username = entityHtAccess?.username ?: ""
                                val password = entityHtAccess?.password ?: ""
                                // Basic scheme: username and password are joined by a colon, UTF-8
                                // encoded, then Base64 encoded with NO_WRAP so the header value
                                // stays on one line.
                                val header = LazyHeaders.Builder()
                                    .addHeader(
                                        "Authorization", "Basic " +
                                                Base64.encodeToString(
                                                    (username + ":" + password).toByteArray(
                                                        charset =
                                                        Charset.forName("UTF-8")
                                                    ),
                                                    Base64.NO_WRAP
                                                )
                                    ).build()
                                //laden und anzeigen
                                coverTarget = customTarget
                                // GlideUrl carries the auth header with the request. The result
                                // goes to customTarget instead of straight into the view, which is
                                // what allows the fade.
                                Glide.with(itemView).load(
                                    GlideUrl(urlToFetch, header)
                                ).into(customTarget)
                                }
                                // Returning true lets the current frame draw; the image arrives
                                // later through the target.
                                return true
                            }
                        })
                    }
                }
            }
        }
        // Runs on every call, even when data is null or the bind was skipped, and redraws the icon
        // for the current downloadState.
        updateIcon(null)
    }

    /**
     * The list variant is not used by this holder and does nothing.
     */
    override fun fillWithContent(rawData: ArrayList<DataObjectRefactored>?) {
        //hier nichts zu tun..
    }

    /**
     * Stores the state without redrawing; the icon changes on the next updateIcon call, such as
     * the one at the end of fillWithContent.
     */
    fun updateDownloadStatus(state: Int) {
        downloadState = state
    }

    /**
     * Forwards each message to updateIcon(null) on the looper current when it was created. The
     * weak reference lets a discarded holder be collected, after which messages are ignored.
     */
    class IconBitmapHandler(parent: CoverflowViewHolder) :
        Handler() {
        private var parent: WeakReference<CoverflowViewHolder>? = WeakReference(parent)
        override fun handleMessage(msg: Message) {
            parent?.get()?.updateIcon(null)
            super.handleMessage(msg)
        }
    }


    /**
     * A null state redraws the stored downloadState. A state equal to it returns without
     * redrawing; any other state is stored first. Example: with downloadState 2, updateIcon(2)
     * does nothing, while updateIcon(3) stores 3 and shows the warning icon. Values outside 0 to 4
     * change nothing on screen.
     */
    fun updateIcon(state: Int?) {
        if (state != null) {
            if (state == downloadState) {
                return
            } else {
                downloadState = state
            }
        }
        when (downloadState) {
            // States 0 and 1 hide both indicators; state 2 shows only the progress bar.
            0, 1 -> {
                isDownloadedImageView?.visibility = View.GONE
                progressBar?.visibility = View.GONE
            }
            2 -> {
                isDownloadedImageView?.visibility = View.GONE
                progressBar?.visibility = View.VISIBLE
            }
            3 -> {
                progressBar?.visibility = View.GONE
                isDownloadedImageView?.setImageResource(R.drawable.baseline_warning_24)
                isDownloadedImageView?.visibility = View.VISIBLE
            }
            4 ->{
                //TODO: Container implementieren...
                val iconName = "icon_check"
                val iconPath =
                    ImageLoader.getLocalPathForIconFromDatabase(iconName, itemView.context?.contentResolver)
                // A cached check icon is shown at once. Otherwise it is loaded asynchronously with
                // an IconBitmapHandler, whose message calls updateIcon(null) to read the cache
                // again; the icon view is made visible either way.
                val check = ImageLoader.getCachedBitmap(iconPath)
                if (check == null)
                    ImageLoader.loadBitmapFromLocalPath(
                        iconPath,
                        iconPath,
                        0,
                        IconBitmapHandler(this)
                    )
                else isDownloadedImageView?.setImageBitmap(check)
                progressBar?.visibility = View.GONE
                isDownloadedImageView?.setBackgroundColor(ResourcesCompat.getColor(itemView.resources,
                    android.R.color.transparent, itemView.context.theme))
                isDownloadedImageView?.visibility = View.VISIBLE
            }
        } //end Switch
    } //end of Download-Status

    /**
     * Looks up the child views once; an id missing from the layout leaves its field null, which
     * the null checks above allow for.
     */
    init {
        overlineTextView = itemView.findViewById(R.id.kiosk_cover_flow_item_overline_text)
        headlineTextView = itemView.findViewById(R.id.kiosk_cover_flow_item_headline_text)
        coverImageView = itemView.findViewById(R.id.kiosk_cover_flow_item_cover)
        isDownloadedImageView = itemView.findViewById(R.id.is_downloaded_icon)
        progressBar = itemView.findViewById(R.id.item_download_progress)
    }
}

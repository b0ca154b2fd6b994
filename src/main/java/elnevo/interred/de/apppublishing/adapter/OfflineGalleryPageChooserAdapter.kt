/*
 * Shows a chooser list of offline pages or sections, one card per item, each with an overline, a
 * headline and a cover image read from local storage. setData with both lists caches them and
 * fills the displayed list, and setData with only a flag then switches between the cached lists,
 * so the three-argument form has to run first. Binding goes through
 * PageViewHolder.customFillWithContent, which picks the labels by mode, maps the cover URL to a
 * locally stored file through the image content provider and hands that file to Glide.
 */
package elnevo.interred.de.apppublishing.adapter

import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import elnevo.interred.de.apppublishing.utils.contracts.ImageContract
import elnevo.interred.de.apppublishing.viewholder.BaseViewHolder

import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.data.RegionData

import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey

import java.io.File

import kotlin.math.roundToInt

/**
 * mDataToShow is the caller's list object itself, so every setData call clears and refills that
 * same list for the caller too.
 */
class OfflineGalleryPageChooserAdapter constructor(val mDataToShow: ArrayList<DataObjectRefactored>)
    : RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * Both source lists are kept so that setData(Boolean) can switch views without the caller
     * passing them again; they stay null until the three-argument setData runs.
     */
    var pagesData: ArrayList<DataObjectRefactored>? = null
    var ressortsData: ArrayList<DataObjectRefactored>? = null


    /**
     * Every row uses the same layout and holder type; viewType is not consulted.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.offline_page_chooser_view_holder, parent, false)
        return PageViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return mDataToShow.size
    }

    /**
     * The position is passed on as the index so that a page card can show its page number.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (holder is PageViewHolder) {
            holder.customFillWithContent(mDataToShow[position], position)
        }
        else {
            holder.fillWithContent(mDataToShow[position])
        }
        (holder as PageViewHolder).setPosition(position)
    }

    /**
     * Notifies a full data-set change because the whole visible list is replaced.
     */
    fun setData(pagesData: ArrayList<DataObjectRefactored>, ressortsData: ArrayList<DataObjectRefactored>, usePagesList: Boolean) {
        this.pagesData = pagesData
        this.ressortsData = ressortsData
        mDataToShow.clear()

        mDataToShow.addAll(if (usePagesList) pagesData else ressortsData)
        notifyDataSetChanged()
    }

    /**
     * Reuses the lists cached by the three-argument setData; if the chosen one is still null, the
     * displayed list is only cleared.
     */
    fun setData(usePagesList: Boolean) {
        mDataToShow.clear()
        val data = if (usePagesList) {
            pagesData
        }
        else {
            ressortsData
        }

        data?.let {
            mDataToShow.addAll(it)
            notifyDataSetChanged()
        }
    }

    inner class PageViewHolder(itemView: View):
        BaseViewHolder(itemView) {
        private var coverImageView: ImageView? = itemView.findViewById(R.id.cover_image_view)
        private var overlineTextView: TextView? = itemView.findViewById(R.id.cover_overline_text_view)
        private var headlineTextView: TextView? = itemView.findViewById(R.id.cover_headline_text_view)
        private var mPosition: Int = -1

        override fun fillWithContent(data: DataObjectRefactored?) {
            //dummy function
        }
        override fun fillWithContent(data: ArrayList<DataObjectRefactored>?) {
            //dummy function
        }

        fun customFillWithContent(data: DataObjectRefactored?, index: Int) {
            data?.also {

                // Content objects of type 6 and 11 supply the text and the image URL; either may
                // be absent, which leaves the text blank or sends the image to the preview-URL
                // branch below.
                val headLine = AppUtils.findContentObjectByType(data, 6)
                val imageContent = AppUtils.findContentObjectByType(data, 11)
                val imageUrl : String
                // ArrayList equality compares elements, so this holds when the shown items equal
                // the pages list, that is after setData picked pages. Pages show for example
                // "Seite 3" for index 2 above the headline, while sections move the headline into
                // the overline and blank the headline row.
                if(mDataToShow == pagesData) {
                    overlineTextView?.text = "Seite ${index + 1}"
                    headlineTextView?.text = headLine?.text ?: ""
                } else {
                    overlineTextView?.text = headLine?.text ?: ""
                    headlineTextView?.text = ""
                }

                // A RegionData must be stored under this key, because the non-null cast throws
                // otherwise; its currSchemeAndHost is the base for the full-size image URL.
                val finalSelectedRegion: RegionData = UserConfigurationManager.getPropertySerializable(itemView.context , "user_selected_region") as RegionData
                var localImageUri = ""


                // The resulting URL serves only as the lookup key in the local image table. PDF
                // URLs get a _preview suffix, so page.pdf becomes page.pdf_preview, while other
                // URLs are expanded to their original-size form on the region's host.
                imageUrl = if(imageContent == null || imageContent.url == null || imageContent.url!!.endsWith(".pdf")) {
                    "${imageContent?.url}_preview"
                } else {
                    AppUtils.buildUrlForImageWithBaseUrlInOriginalSize(
                        itemView.context,
                        imageContent.url,
                        finalSelectedRegion.currSchemeAndHost)
                }

                //Define a projection that specifies which columns from the database. You will actually use after this query.
                val projection = arrayOf(
                    ImageContract.ImageEntry.IMAGE_LOCAL_PATH
                )

                // The URL is bound through selectionArgs instead of being concatenated into the
                // selection text.
                val selection = ImageContract.ImageEntry.IMAGE_URL + " = ?"
                val selectionArgs = arrayOf(imageUrl)

                // The resolver may return null; when rows exist only the first match's local path
                // is used, and an existing cursor is closed in both cases.
                itemView.context.contentResolver.query(
                    ImageContract.ImageEntry.CONTENT_URI, // Table to Query
                    projection,
                    selection,
                    selectionArgs,
                    null                  // sort order
                ).apply {
                    if (this != null) {
                        if(this.count > 0) {
                            moveToFirst()
                            localImageUri = getString(getColumnIndex(ImageContract.ImageEntry.IMAGE_LOCAL_PATH))
                        }
                        close()
                    }
                }

                // Holders are reused, so any pending Glide request and the previous cover are
                // cleared first; otherwise an earlier item's image could stay on or arrive late on
                // this card.
                coverImageView?.let { Glide.with(itemView).clear(it) }
                coverImageView?.setImageDrawable(null)
                // Nothing is loaded when no local path was found or the file no longer exists, so
                // the cover stays empty; there is no network fallback here.
                if(localImageUri != "") {
                    localImageUri.let { image ->
                        val imageFile = File(image)

                        if(imageFile.exists()) {
                            val bmpFactoryOptions = BitmapFactory.Options()
                            bmpFactoryOptions.inJustDecodeBounds = true

                            BitmapFactory.decodeFile(imageFile.absolutePath, bmpFactoryOptions)

                            val sourceHeight = bmpFactoryOptions.outHeight
                            val sourceWidth = bmpFactoryOptions.outWidth

                            val sharedPrefes : SharedPreferences = itemView.context.getSharedPreferences("texture", Context.MODE_PRIVATE)
                            val textureSizeStr: String = sharedPrefes.getString("texture_max_size", "") ?: ""
                            val maxSize = try {
                                Integer.valueOf(textureSizeStr)
                            } catch (nfe: NumberFormatException) {
                                0
                            }

                            var heightScaleTo = 0
                            var widthScaleTo = 0

                            if (maxSize < 0) {
                                heightScaleTo = (sourceHeight * 1.0f * maxSize / sourceWidth).roundToInt()
                            }

                            if (sourceHeight > maxSize || heightScaleTo > maxSize) {
                                heightScaleTo = maxSize //clamp to max
                                widthScaleTo =
                                    (sourceWidth * 1.0f * maxSize / sourceHeight).roundToInt() //scale to new width according to original
                            }

                            // The signature adds imageUrl to Glide's cache key, so the same file
                            // path cached under a different URL is not reused.
                            if (coverImageView != null) {
                                Glide.with(itemView)
                                    .load(File(image))
                                    .signature(ObjectKey(imageUrl))
                                    .into(coverImageView!!)
                            }
                        }
                    }
                }
            }
        }

        fun setPosition(position: Int) {
            this.mPosition = position
        }
    }
}

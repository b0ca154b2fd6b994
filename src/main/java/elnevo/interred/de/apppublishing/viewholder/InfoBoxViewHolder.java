/*
 * Fills an info box card from one data object by looking up its parts by type number. Types 5, 6,
 * 7 and 9 go to the overline, headline, teaser and main text views, and type 11 parts supply the
 * image and its caption. Each text part is converted from HTML into styled text. The image is
 * requested only once the view has a measured width, at a 1.77 width-to-height ratio. A list input
 * is reduced to its first element.
 */
package elnevo.interred.de.apppublishing.viewholder;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import elnevo.interred.de.apppublishing.R;
import elnevo.interred.de.apppublishing.utils.FontManager;
import elnevo.interred.de.apppublishing.utils.ViewIdGenerator;

import pridano.interred.de.datalibrary.data.DataObjectRefactored;

import java.util.ArrayList;

public class InfoBoxViewHolder extends BaseViewHolder
{
	private TextView infoBoxOverline;
	private TextView infoBoxHeadline;
	private ImageView infoBoxImage;
	private TextView infoBoxImageBu;
	private TextView infoBoxMainText;
	private TextView infoBoxTeaserText;

	public InfoBoxViewHolder(View itemView)
	{
		super(itemView);
		infoBoxOverline = itemView.findViewById(R.id.info_box_opinion_overline);
		infoBoxOverline.setTypeface(FontManager.getInstance(itemView.getContext()).getInfoBoxOverlineFont());
		infoBoxHeadline = itemView.findViewById(R.id.info_box_opinion_headline);
		infoBoxHeadline.setTypeface(FontManager.getInstance(itemView.getContext()).getInfoBoxHeadlineFont());
		infoBoxMainText = itemView.findViewById(R.id.info_box_opinion_maintext);
		infoBoxMainText.setTypeface(FontManager.getInstance(itemView.getContext()).getInfoBoxMainTextFont());
		infoBoxImage = itemView.findViewById(R.id.info_box_opinion_image);
		infoBoxImageBu = itemView.findViewById(R.id.info_box_opinion_image_bu);
		infoBoxTeaserText = itemView.findViewById(R.id.info_box_opinion_teaser);
		infoBoxTeaserText.setTypeface(FontManager.getInstance(itemView.getContext()).getInfoBoxTeaserFont());
		// The image view's layout id is replaced by a generated one, so later lookups by the
		// layout id no longer find it; the field keeps the reference.
		infoBoxImage.setId(ViewIdGenerator.generateViewId());
	}

	@Override
	public void fillWithContent(ArrayList<DataObjectRefactored> datas)
	{
		// A null or empty list leaves the views as they are. Only the first element is shown; any
		// others are ignored.
		if (datas != null && datas.size() > 0)
		{
			fillWithContent(datas.get(0));
		}
	}

	@Override
	public void fillWithContent(DataObjectRefactored data)
	{
		if (data != null) {
			//find our Items in TopicDataObject
			DataObjectRefactored headline = findDataObjectByType(data, 6);
			// Each part is looked up by its type number. A view is only written when its part and
			// content exist; otherwise its text is cleared.
			DataObjectRefactored teaser = findDataObjectByType(data, 7);
			DataObjectRefactored overline = findDataObjectByType(data, 5);
			DataObjectRefactored mainText = findDataObjectByType(data, 9);
			// All type 11 parts are collected because only one whose content URL starts with
			// "http" is loaded. The loop keeps the first such part, so parts with no content, no
			// URL or another URL form are passed over.
			ArrayList<DataObjectRefactored> possibleMediaImages = findAllDataObjectByType(data, 11);
			DataObjectRefactored mediaItem = null;

			for(DataObjectRefactored media: possibleMediaImages)
			{
				if(media.getContent() != null && media.getContent().getUrl() != null && media.getContent().getUrl().startsWith("http"))
				{
					mediaItem = media;
					break;
				}
			}



			//copy contents from data model to the views.

			if (teaser != null && teaser.getContent() != null)
			{

				Spanned spanned = null;
				// Android N (API 24) and newer use the two-argument fromHtml with legacy mode;
				// older versions only offer the one-argument form.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					spanned = Html.fromHtml(teaser.getContent().getText(), Html.FROM_HTML_MODE_LEGACY);
				}
				else
				{
					spanned = Html.fromHtml(teaser.getContent().getText());
				}

				infoBoxTeaserText.setText(spanned);
			}
			else
			{
				infoBoxTeaserText.setText("");
			}

			if (overline != null && overline.getContent() != null)
			{

				Spanned spanned = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					spanned = Html.fromHtml(overline.getContent().getText(), Html.FROM_HTML_MODE_LEGACY);
				}
				else
				{
					spanned = Html.fromHtml(overline.getContent().getText());
				}

				infoBoxOverline.setText(spanned);
			}
			else
			{
				infoBoxOverline.setText("");
			}
			if (headline != null && headline.getContent() != null)
			{
				Spanned spanned = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					spanned = Html.fromHtml(headline.getContent().getText(), Html.FROM_HTML_MODE_LEGACY);
				}
				else
				{
					spanned = Html.fromHtml(headline.getContent().getText());
				}

				infoBoxHeadline.setText(spanned);
			}
			else
			{
				infoBoxHeadline.setText("");
			}
			if (mainText != null && mainText.getContent() != null)
			{
				Spanned spanned = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					spanned = Html.fromHtml(mainText.getContent().getText(), Html.FROM_HTML_MODE_LEGACY);
				}
				else
				{
					spanned = Html.fromHtml(mainText.getContent().getText());
				}

				infoBoxMainText.setText(spanned);
			}
			else
			{
				infoBoxMainText.setText("");
			}
			// Image loading and the caption run only when an http image part was found above.
			if (mediaItem != null)
			{
				final DataObjectRefactored mediaItemObject = mediaItem;
				//We can't find out the size of the Image until the view is rendered, so
				//we use a callback for that.
				ViewTreeObserver observer = infoBoxImage.getViewTreeObserver();
				// The listener fires just before the next frame is drawn, by which time layout has
				// given the image view its measured width.
				observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
				{
					@Override
					public boolean onPreDraw()
					{
						//Our view is now drawn. We can get the width.
						final int width = infoBoxImage.getMeasuredWidth();
						// Height is width divided by 1.77. For example, a 1080 px wide view gives
						// 1080 / 1.77 ≈ 610.2, rounded to 610, so the size string is "1080x610".
						int mHeight = Math.round((1 * width * 1.f / 1.77f));
						//now we load the bitmap with the newly calculated values.
						loadBitmap(mediaItemObject.getContent().getUrl(), infoBoxImage, width + "x" + mHeight, true);

						// Removing the listener keeps the image from being requested again on
						// every later frame.
						infoBoxImage.getViewTreeObserver().removeOnPreDrawListener(this);


						// Returning false cancels this one draw pass; later frames draw normally
						// while the load is under way.
						return false;
					}
				});

				//set BU of image
				if (mediaItem.getContent() != null)
				{
					Spanned spanned = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{
						spanned = Html.fromHtml(mediaItem.getContent().getText(), Html.FROM_HTML_MODE_LEGACY);
					}
					else
					{
						spanned = Html.fromHtml(mediaItem.getContent().getText());
					}

					infoBoxImageBu.setText(spanned);
					// The caption font is set here, so it is applied only when a caption is shown.
					infoBoxImageBu.setTypeface(FontManager.getInstance(itemView.getContext()).getMediaBuFont());

				}
			}

		}
	}
}

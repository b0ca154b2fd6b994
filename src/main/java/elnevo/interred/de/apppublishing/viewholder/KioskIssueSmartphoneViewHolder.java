/*
 * Shows two kiosk issues side by side on a phone. Each issue's overline, headline and thumbnail
 * come from content types 5, 6 and 11, and tapping any of those three views opens the issue's URL
 * in EPaperDetailActivity. Binding is skipped when the list's hash code matches the one stored on
 * the last bind. A thumbnail is requested with a pixel size string, either at once if its view is
 * already measured or from a pre-draw listener that waits for a nonzero width. A list with a
 * single issue clears the second slot.
 */
package elnevo.interred.de.apppublishing.viewholder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import elnevo.interred.de.apppublishing.EPaperDetailActivity;
import elnevo.interred.de.apppublishing.R;
import elnevo.interred.de.apppublishing.utils.AppHelper;
import elnevo.interred.de.apppublishing.utils.FontManager;
import elnevo.interred.de.apppublishing.utils.TrackingManager;
import elnevo.interred.de.apppublishing.utils.ViewIdGenerator;

import pridano.interred.de.datalibrary.data.DataObjectContentRefactored;
import pridano.interred.de.datalibrary.data.DataObjectRefactored;

import java.util.ArrayList;

public class KioskIssueSmartphoneViewHolder extends BaseViewHolder
{

	private TextView overlineOne;
	private ImageView thumbnailOne;
	private TextView headlineOne;

	private TextView overlineTwo;
	private ImageView thumbnailTwo;
	private TextView headlineTwo;


	public KioskIssueSmartphoneViewHolder(View itemView)
	{
		super(itemView);
		// Initialization runs before the getInstance calls below that fetch the kiosk fonts.
		FontManager.initialize(itemView.getContext());
		thumbnailOne = itemView.findViewById(R.id.kiosk_issue_item_one_thumbnail);
		thumbnailOne.setId(ViewIdGenerator.generateViewId());
		overlineOne = itemView.findViewById(R.id.kiosk_issue_item_one_overline);
		overlineOne.setTypeface(FontManager.getInstance(itemView.getContext()).getKioskIssueOverlineFont());
		overlineOne.setTextColor(ResourcesCompat.getColor(itemView.getResources(), R.color.black, itemView.getContext().getTheme()));
		headlineOne = itemView.findViewById(R.id.kiosk_issue_item_one_headline);
		headlineOne.setTypeface(FontManager.getInstance(itemView.getContext()).getKioskIssueHeadlineFont());
		headlineOne.setTextColor(ResourcesCompat.getColor(itemView.getResources(), R.color.kiosk_date_title_color, itemView.getContext().getTheme()));

		thumbnailTwo = itemView.findViewById(R.id.kiosk_issue_item_two_thumbnail);
		// The second thumbnail can be absent from the inflated layout, so its id is replaced only
		// when it is present.
		if (thumbnailTwo != null)
		{
			thumbnailTwo.setId(ViewIdGenerator.generateViewId());
		}
		overlineTwo = itemView.findViewById(R.id.kiosk_issue_item_two_overline);
		overlineTwo.setTypeface(FontManager.getInstance(itemView.getContext()).getKioskIssueOverlineFont());
		overlineTwo.setTextColor(ResourcesCompat.getColor(itemView.getResources(), R.color.black, itemView.getContext().getTheme()));
		headlineTwo = itemView.findViewById(R.id.kiosk_issue_item_two_headline);
		headlineTwo.setTextColor(ResourcesCompat.getColor(itemView.getResources(), R.color.kiosk_date_title_color, itemView.getContext().getTheme()));
		headlineTwo.setTypeface(FontManager.getInstance(itemView.getContext()).getKioskIssueHeadlineFont());
	}

	@Override
	public void fillWithContent(ArrayList<DataObjectRefactored> datas)
	{

		// ArrayList.hashCode is built from the elements' hash codes. Rebinding a list with equal
		// contents therefore skips everything below, including listener setup, while a changed
		// element changes the hash and forces a full rebind.
		if(datas != null && getHashCodeOfData() != datas.hashCode()){
			setHashCodeOfData(datas.hashCode());

			// The first issue, at index 0, fills slot one.
			DataObjectRefactored firstIssue = datas.get(0);

			// Content lookups by type: 5 feeds the overline, 6 the headline, and 11 the thumbnail
			// URL.
			DataObjectContentRefactored firstOverline = findContentObjectInDataObject(firstIssue, 5);
			DataObjectContentRefactored firstHeadline = findContentObjectInDataObject(firstIssue, 6);
			final DataObjectContentRefactored firstImage = findContentObjectInDataObject(firstIssue, 11);

			overlineOne.setText(firstOverline.getText());
			headlineOne.setText(firstHeadline.getText());

			// Both thumbnails get fresh generated ids on every bind; the second only when it is
			// in the layout.
			thumbnailOne.setId(ViewIdGenerator.generateViewId());
			if (thumbnailTwo != null)
			{
				thumbnailTwo.setId(ViewIdGenerator.generateViewId());
			}

			//We can't find out the size of the Image until the view is rendered, so
			//we use a callback for that.
			if (thumbnailOne.getMeasuredWidth() == 0)
			{
				//View ist not yet rendered
				ViewTreeObserver observer = thumbnailOne.getViewTreeObserver();
				// The view is not measured yet, so the load waits for a pre-draw pass in which the
				// width has become nonzero.
				observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
				{
					@Override
					public boolean onPreDraw()
					{


						//Our view is now drawn. We can get the width.
						if (thumbnailOne.getMeasuredWidth() > 0)
						{
							int width = thumbnailOne.getMeasuredWidth();
							final int height = Math.round((thumbnailTwo.getMeasuredWidth()));
							//now we load the bitmap with the newly calculated values.
							loadBitmap(firstImage.getUrl(), thumbnailOne, width + "x" + height, true);

							// Once a width is seen, the listener removes itself so the image is
							// requested only once.
							thumbnailOne.getViewTreeObserver().removeOnPreDrawListener(this);
						}

						// Returning true lets every frame draw. While the width is still zero, the
						// listener stays registered and checks again on the next frame.
						return true;
					}
				});
			}
			else
			{
				//View is already rendered. We can load th bitmap.
				int width = thumbnailOne.getMeasuredWidth();
				final int height = Math.round((thumbnailTwo.getMeasuredWidth()));
				loadBitmap(firstImage.getUrl(), thumbnailOne, width + "x" + height, true);
			}

			// All three slot-one listeners send the same tracking event, carrying the headline
			// HTML and the issue URL, before opening the issue.
			thumbnailOne.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					TrackingManager.getInstance().trackEvent(v.getContext(), "epaper_click_old_issue", AppHelper.createAnalyticsMap("", firstHeadline.getHtml(), firstIssue.getMeta().getUrl()));
					KioskIssueSmartphoneViewHolder.this.clickIssue(firstIssue);
				}
			});

			overlineOne.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					TrackingManager.getInstance().trackEvent(v.getContext(), "epaper_click_old_issue", AppHelper.createAnalyticsMap("", firstHeadline.getHtml(), firstIssue.getMeta().getUrl()));
					KioskIssueSmartphoneViewHolder.this.clickIssue(firstIssue);
				}
			});

			headlineOne.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					TrackingManager.getInstance().trackEvent(v.getContext(), "epaper_click_old_issue", AppHelper.createAnalyticsMap("", firstHeadline.getHtml(), firstIssue.getMeta().getUrl()));
					KioskIssueSmartphoneViewHolder.this.clickIssue(firstIssue);
				}
			});






			// With two or more issues, the second slot is filled from index 1; issues after index
			// 1 are not shown by this holder.
			if (datas.size() > 1)
			{

				//Und zweiten
				final DataObjectRefactored secondIssue = datas.get(1);

				if (secondIssue != null)
				{
					final DataObjectContentRefactored secondImage = findContentObjectInDataObject(secondIssue, 11);
					DataObjectContentRefactored secondOverline = findContentObjectInDataObject(secondIssue, 5);
					DataObjectContentRefactored secondHeadline = findContentObjectInDataObject(secondIssue, 6);
					overlineTwo.setText(secondOverline.getText());
					headlineTwo.setText(secondHeadline.getText());


					// Same measure-or-wait logic as slot one. Here both size values come from this
					// thumbnail's own width, so the request is square: a width of 480 px gives
					// "480x480".
					if (thumbnailTwo.getMeasuredWidth() == 0)
					{
						//View ist not yet rendered
						ViewTreeObserver observer = thumbnailTwo.getViewTreeObserver();
						observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
						{
							@Override
							public boolean onPreDraw()
							{
								int width = thumbnailTwo.getWidth();


								//Our view is now drawn. We can get the width.
								if (thumbnailTwo.getMeasuredWidth() > 0)
								{
									int mWidth = thumbnailTwo.getMeasuredWidth();
									final int mHeight = Math.round((thumbnailTwo.getMeasuredWidth()));
									//now we load the bitmap with the newly calculated values.
									loadBitmap(secondImage.getUrl(), thumbnailTwo, mWidth + "x" + mHeight, true);
									thumbnailTwo.getViewTreeObserver().removeOnPreDrawListener(this);
								}

								// Returning true keeps drawing, and the listener stays until a
								// nonzero width is seen.
								return true;
							}
						});
					}
					else
					{
						//View is already rendered. We can load th bitmap.
						int width = thumbnailTwo.getMeasuredWidth();
						final int height = Math.round((thumbnailTwo.getMeasuredWidth()));
						loadBitmap(secondImage.getUrl(), thumbnailTwo, width + "x" + height, true);
					}

					// Slot-two listeners open the issue without sending a tracking event.
					thumbnailTwo.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							KioskIssueSmartphoneViewHolder.this.clickIssue(secondIssue);
						}
					});

					overlineTwo.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							KioskIssueSmartphoneViewHolder.this.clickIssue(secondIssue);
						}
					});

					headlineTwo.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							KioskIssueSmartphoneViewHolder.this.clickIssue(secondIssue);
						}
					});
				}
			}
			else
			{
				//	fill with empty data
				overlineTwo.setText("");
				headlineTwo.setText("");
				// Clearing the bitmap removes the earlier thumbnail, so a recycled row does not
				// show a previous issue's image.
				thumbnailTwo.setImageBitmap(null);
			}
		}
	}

	/**
	 * Puts the issue's meta URL in a bundle under the key "URL" and hands the intent, request code
	 * 101 and the item view to the base class helper.
	 */
	private void clickIssue(DataObjectRefactored issue)
	{
		Intent intent = new Intent(itemView.getContext(), EPaperDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("URL", issue.getMeta().getUrl());
		intent.putExtras(bundle);
		startActivityForResult(itemView, intent, 101);
	}

	/**
	 * Single-object binding does nothing; this holder is filled only through the list overload.
	 */
	@Override
	public void fillWithContent(DataObjectRefactored data)
	{

	}
}

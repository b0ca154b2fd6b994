/*
 * Binds up to four kiosk issues into fixed slots of a tablet row, each slot being a thumbnail,
 * overline and headline that the constructor looks up once from SLOT_IDS. fillWithContent walks
 * the slots in order, filling slot i from the list's i-th issue or clearing it, and skips the
 * whole bind when the list's hashCode matches the last one bound. An unmeasured thumbnail gets a
 * pre-draw listener that waits for a width before requesting a square image. That listener is
 * tracked per slot, so a later rebind makes a stale one remove itself. A tap anywhere in a filled
 * slot opens that issue's detail screen for a result.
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
import elnevo.interred.de.apppublishing.utils.FontManager;

import pridano.interred.de.datalibrary.data.DataObjectContentRefactored;
import pridano.interred.de.datalibrary.data.DataObjectRefactored;

import java.util.ArrayList;

/**
 * Row of up to four kiosk issues on tablets, the twin of KioskIssueSmartphoneViewHolder. Slots
 * without an issue are cleared.
 */
public class KioskIssueTabletViewHolder extends BaseViewHolder
{

	/**
	 * Each inner array is one slot, holding the thumbnail, overline and headline ids in that
	 * order; the constructor reads them as [0], [1] and [2].
	 */
	private static final int[][] SLOT_IDS = {
			{R.id.kiosk_issue_item_one_thumbnail, R.id.kiosk_issue_item_one_overline, R.id.kiosk_issue_item_one_headline},
			{R.id.kiosk_issue_item_two_thumbnail, R.id.kiosk_issue_item_two_overline, R.id.kiosk_issue_item_two_headline},
			{R.id.kiosk_issue_item_three_thumbnail, R.id.kiosk_issue_item_three_overline, R.id.kiosk_issue_item_three_headline},
			{R.id.kiosk_issue_item_four_thumbnail, R.id.kiosk_issue_item_four_overline, R.id.kiosk_issue_item_four_headline}};

	private final ImageView[] thumbnails = new ImageView[SLOT_IDS.length];
	private final TextView[] overlines = new TextView[SLOT_IDS.length];
	private final TextView[] headlines = new TextView[SLOT_IDS.length];
	/**
	 * The listener currently allowed to load each slot's image, or null when none is pending.
	 */
	private final ViewTreeObserver.OnPreDrawListener[] preDrawListeners = new ViewTreeObserver.OnPreDrawListener[SLOT_IDS.length];

	public KioskIssueTabletViewHolder(View itemView)
	{
		super(itemView);
		// FontManager is initialized here because the loop below calls getInstance for the fonts.
		FontManager.initialize(itemView.getContext());
		for (int i = 0; i < SLOT_IDS.length; i++)
		{
			thumbnails[i] = itemView.findViewById(SLOT_IDS[i][0]);
			overlines[i] = itemView.findViewById(SLOT_IDS[i][1]);
			overlines[i].setTypeface(FontManager.getInstance(itemView.getContext()).getKioskIssueOverlineFont());
			overlines[i].setTextColor(ResourcesCompat.getColor(itemView.getResources(), R.color.black, itemView.getContext().getTheme()));
			headlines[i] = itemView.findViewById(SLOT_IDS[i][2]);
			headlines[i].setTypeface(FontManager.getInstance(itemView.getContext()).getKioskIssueHeadlineFont());
			headlines[i].setTextColor(ResourcesCompat.getColor(itemView.getResources(), R.color.kiosk_date_title_color, itemView.getContext().getTheme()));
		}
	}

	@Override
	public void fillWithContent(ArrayList<DataObjectRefactored> datas)
	{
		// A null list leaves the row unchanged. A list with the same hashCode as the last bound
		// one returns early, so binding the same issues again does not reload images.
		if (datas == null || getHashCodeOfData() == datas.hashCode())
		{
			return;
		}
		setHashCodeOfData(datas.hashCode());

		for (int i = 0; i < SLOT_IDS.length; i++)
		{
			// Slots beyond a short list, or slots whose entry is null, are cleared; entries after
			// the fourth are ignored.
			if (i < datas.size() && datas.get(i) != null)
			{
				fillSlot(i, datas.get(i));
			}
			else
			{
				// Clearing the slot's listener makes any pending one detach itself on its next
				// pre-draw instead of loading an old image.
				preDrawListeners[i] = null;
				overlines[i].setText("");
				headlines[i].setText("");
				thumbnails[i].setImageBitmap(null);
				thumbnails[i].setOnClickListener(null);
				overlines[i].setOnClickListener(null);
				headlines[i].setOnClickListener(null);
			}
		}
	}

	private void fillSlot(final int slot, final DataObjectRefactored issue)
	{
		final ImageView thumbnail = thumbnails[slot];
		// Retires any listener from an earlier bind of this slot before a new one may be set.
		preDrawListeners[slot] = null;
		// The issue's direct children of types 5, 6 and 11 supply the overline, headline and
		// image. A missing one gives an empty text or a cleared thumbnail.
		DataObjectContentRefactored overline = findContentObjectInDataObject(issue, 5);
		DataObjectContentRefactored headline = findContentObjectInDataObject(issue, 6);
		final DataObjectContentRefactored image = findContentObjectInDataObject(issue, 11);

		overlines[slot].setText(overline != null ? overline.getText() : "");
		headlines[slot].setText(headline != null ? headline.getText() : "");

		if (image != null)
		{
			// The size is known only once the view is laid out; the thumbnail is requested square.
			if (thumbnail.getMeasuredWidth() == 0)
			{
				preDrawListeners[slot] = new ViewTreeObserver.OnPreDrawListener()
				{
					@Override
					public boolean onPreDraw()
					{
						// A listener that is no longer the slot's current one belongs to an
						// earlier bind, so it removes itself without loading anything.
						if (preDrawListeners[slot] != this)
						{
							thumbnail.getViewTreeObserver().removeOnPreDrawListener(this);
							return true;
						}
						// Listening continues until a pre-draw sees a non-zero width. For example,
						// at 240 px it requests "240x240", then unregisters itself and frees the
						// slot.
						if (thumbnail.getMeasuredWidth() > 0)
						{
							int width = thumbnail.getMeasuredWidth();
							loadBitmap(image.getUrl(), thumbnail, width + "x" + width, true);
							thumbnail.getViewTreeObserver().removeOnPreDrawListener(this);
							preDrawListeners[slot] = null;
						}
						// Returning true lets the frame draw in every case.
						return true;
					}
				};
				thumbnail.getViewTreeObserver().addOnPreDrawListener(preDrawListeners[slot]);
			}
			else
			{
				// The view is already measured, so the square image is requested at once.
				int width = thumbnail.getMeasuredWidth();
				loadBitmap(image.getUrl(), thumbnail, width + "x" + width, true);
			}
		}
		else
		{
			thumbnail.setImageBitmap(null);
		}

		// One listener is shared by all three views, so a tap on any part of the slot opens the
		// same issue.
		View.OnClickListener open = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickIssue(issue);
			}
		};
		thumbnail.setOnClickListener(open);
		overlines[slot].setOnClickListener(open);
		headlines[slot].setOnClickListener(open);
	}

	/**
	 * Opens EPaperDetailActivity with the issue's meta URL under the "URL" extra, as on smartphones.
	 */
	private void clickIssue(DataObjectRefactored issue)
	{
		Intent intent = new Intent(itemView.getContext(), EPaperDetailActivity.class);
		Bundle bundle = new Bundle();
		// The issue's meta must not be null here, or the click throws NullPointerException.
		bundle.putString("URL", issue.getMeta().getUrl());
		intent.putExtras(bundle);
		// The result comes back with request code 101 to the hosting Activity's onActivityResult
		// when startActivityForResult finds an Activity.
		startActivityForResult(itemView, intent, 101);
	}

	/**
	 * This row never shows a single object, so the method does nothing.
	 */
	@Override
	public void fillWithContent(DataObjectRefactored data)
	{

	}
}

/*
 * Pairs up a flat list of issues into rows, and each row's holder is filled with a list of one or
 * two issues. The list is kept as passed, without a copy, so later changes to it appear after a
 * notify.
 */
package elnevo.interred.de.apppublishing.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import elnevo.interred.de.apppublishing.R;
import elnevo.interred.de.apppublishing.viewholder.BaseViewHolder;
import elnevo.interred.de.apppublishing.viewholder.KioskIssueSmartphoneViewHolder;

import pridano.interred.de.datalibrary.data.DataObjectRefactored;

import java.util.ArrayList;

/**
 * RecyclerView Adapter for kiosk issues on smartphones, two issues per row.
 */
public class KioskIssueSmartphoneAdapter extends RecyclerView.Adapter<BaseViewHolder>
{

	private ArrayList<DataObjectRefactored> data;

	public KioskIssueSmartphoneAdapter(ArrayList<DataObjectRefactored> issueList){
		data = issueList;
	}

	@Override
	public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		return new KioskIssueSmartphoneViewHolder(inflater.inflate(R.layout.kiosk_items_row, parent, false));
	}

	@Override
	public void onBindViewHolder(BaseViewHolder holder, int position)
	{
		// Row p takes issues 2p and 2p+1; the last row may get only one.
		ArrayList<DataObjectRefactored> datas = new ArrayList<>();
		for(int i = 0; i < 2; i++)
		{
			// Bounds check for the odd issue at the end of the list.
			if (data.size() > position * 2 + i)
			{
				datas.add(data.get(position * 2 + i));
			}
		}
		holder.fillWithContent(datas);
	}

	@Override
	public int getItemCount()
	{
		// Rounds up: 5 issues give (5+1)/2 = 3 rows, the third holding only issue 4. A null list
		// gives no rows, so onBindViewHolder is never reached with null data.
		return data == null ? 0 : (data.size() + 1) / 2;
	}
}

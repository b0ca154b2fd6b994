/*
 * Splits a flat issue list into rows, binds each row to a tablet row holder, and ends the list
 * with one empty row. The row count from getItemCount drives getItemViewType, so only the last
 * position gets the empty layout.
 */
package elnevo.interred.de.apppublishing.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import elnevo.interred.de.apppublishing.R;

import pridano.interred.de.datalibrary.data.DataObjectRefactored;

import java.util.ArrayList;

/**
 * RecyclerView Adapter for kiosk issues in tablet mode, four issues per row.
 */
public class KioskIssueTabletAdapter extends RecyclerView.Adapter<BaseViewHolder>
{

	private ArrayList<DataObjectRefactored> data;

	public KioskIssueTabletAdapter(ArrayList<DataObjectRefactored> issueList){
		data = issueList;
	}

	@Override
	public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		if(viewType == 0){
			return new KioskIssueTabletViewHolder(inflater.inflate(R.layout.tablet_kiosk_items_row,parent,false));
		}
		else
		{
			return new EmptyViewHolder(inflater.inflate(R.layout.kiosk_empty, parent, false));
		}
	}

	@Override
	public void onBindViewHolder(BaseViewHolder holder, int position)
	{
		// Row n collects the existing indices from 4n to 4n+3; with 6 issues, row 1 gets indices 4
		// and 5. For every list size, the trailing empty row's indices lie past the end of the
		// list, so it receives an empty list.
		ArrayList<DataObjectRefactored> datas = new ArrayList<>();
		for(int i = 0; i < 4; i++)
		{
			if (data.size() > position * 4 + i)
			{
				datas.add(data.get(position * 4 + i));
			}
		}
		holder.fillWithContent(datas);
	}

	@Override
	public int getItemCount()
	{
		int count = 0;
		if(data != null){
			// Rounding plus the remainder check gives ceil(size / 4). For 5 issues, 1.25 rounds to
			// 1 and remainder 1 adds a row, giving 2; for 6 issues, 1.5 rounds up to 2.
			count = Math.round(data.size() / 4.f);
			if(data.size() % 4 == 1){
				count++;
			}

		}
		// One extra position holds the empty row. An empty or null list gives zero positions and
		// no empty row.
		if(count > 0){
			return count +1;
		}
		else{
			return count;
		}
	}

	@Override
	public int getItemViewType(int position)
	{
		// With 6 issues there are 3 positions: 0 and 1 are issue rows, and 2 is the empty row.
		if(position < getItemCount() -1){
			return 0;
		}
		else
		{
			return 1;
		}
	}

	/**
	 * ViewHolder for Empty objects. To be used at the end of main content.
	 */
	private static class EmptyViewHolder extends BaseViewHolder{

		public EmptyViewHolder(View itemView)
		{
			super(itemView);
		}

		@Override
		public void fillWithContent(DataObjectRefactored data)
		{

		}

		@Override
		public void fillWithContent(ArrayList<DataObjectRefactored> datas)
		{

		}
	}
}

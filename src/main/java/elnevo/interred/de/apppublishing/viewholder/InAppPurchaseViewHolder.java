/*
 * Binds a single buy button. Its label comes from applyText, and each tap passes the id last given
 * to setInAppPurchaseId to the listener supplied at construction. Both fill methods leave the view
 * unchanged.
 */
package elnevo.interred.de.apppublishing.viewholder;

import android.view.View;
import android.widget.Button;

import elnevo.interred.de.apppublishing.R;
import elnevo.interred.de.apppublishing.adapter.InAppPurchaseAdapter;
import elnevo.interred.de.apppublishing.utils.FontManager;

import pridano.interred.de.datalibrary.data.DataObjectRefactored;

import java.util.ArrayList;

public class InAppPurchaseViewHolder extends BaseViewHolder
{
	private String purchaseId;
	private Button mBuyButton;
	private InAppPurchaseAdapter.onInAppPurchaseClickedListener listener;

	public InAppPurchaseViewHolder(View itemView, InAppPurchaseAdapter.onInAppPurchaseClickedListener listener)
	{
		super(itemView);
		mBuyButton = itemView.findViewById(R.id.in_app_purchase_buy);

		this.listener = listener;

		mBuyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// purchaseId is read when the tap happens, not when this listener is built, so a
				// later setInAppPurchaseId call changes what is reported. Before any call it is
				// null.
				InAppPurchaseViewHolder.this.listener.onInAppPurchaseClicked(purchaseId);
			}
		});
		mBuyButton.setTypeface(FontManager.getInstance(itemView.getContext()).getPremiumButtonFont());
	}

	@Override
	public void fillWithContent(DataObjectRefactored data)
	{

	}

	@Override
	public void fillWithContent(ArrayList<DataObjectRefactored> datas)
	{

	}

	public void applyText(String text)
	{
		mBuyButton.setText(text);
	}

	public void setInAppPurchaseId(String id){
		purchaseId = id;
	}

}

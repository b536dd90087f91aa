/*
 * Feeds a list view with one row per history item, binding its date, card number, payment type,
 * description and amount to the text views of a recycled or newly inflated row. The list passed in
 * is kept as the backing list, and null gives an empty list.
 */
package app.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import by.mtbank.mpos.R;

import java.util.ArrayList;

public class HistoryAdapter extends BaseAdapter {


    public ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();
    public Context context;


    public HistoryAdapter(Context context, ArrayList<HistoryItem> historyItems)
    {
        if (historyItems != null) {
            items = historyItems;
        }
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as its id, so ids move when items are inserted or removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View itemView = view;
        LayoutInflater inflater = LayoutInflater.from(context);
        // A recycled view is reused as it is, and only its texts are overwritten.
        if (itemView == null) {
            itemView = inflater.inflate(R.layout.listview_historyitem, viewGroup, false);
        }

        TextView tvDate, tvCardNumber, tvPaymentType, tvDescription, tvAmount, tvTime;
        tvDate = (TextView) itemView.findViewById(R.id.tvDate);
        tvTime = (TextView) itemView.findViewById(R.id.tvTime);
        tvCardNumber= (TextView) itemView.findViewById(R.id.tvCardEmbossNumber);
        tvPaymentType = (TextView) itemView.findViewById(R.id.tvPaymentType);
        tvDescription = (TextView) itemView.findViewById(R.id.tvPaymentDescription);
        tvAmount = (TextView) itemView.findViewById(R.id.tvAmount);

        tvDate.setText(items.get(i).date);
        tvCardNumber.setText(items.get(i).cardNumber);
        tvPaymentType.setText(items.get(i).paymentType);
        tvDescription.setText(items.get(i).description);
        tvAmount.setText(items.get(i).amount);

        return itemView;
    }


}

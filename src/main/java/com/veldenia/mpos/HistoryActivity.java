/*
 * Lists stored operations, either for browsing or, in return mode, for choosing one to return.
 * onCreate turns each ItemList record into a HistoryItem and skips records whose CATI matches no
 * configured terminal; the texts and the empty-list message follow returnMode. A tap copies the
 * chosen record's fields into ErrorReporter under numeric keys, then opens the return-amount
 * screen or the operation-info screen.
 */
package com.veldenia.mpos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import by.mtbank.mpos.R;

import app.card.reader.util.CardReaderUtils;

import app.data.ItemList;
import app.mpos.core.data.OperationRecord;
import app.data.ErrorReporter;
import app.ui.BaseActivity;
import app.ui2.HistoryAdapter;
import app.ui2.HistoryItem;

import com.veldenia.mpos.config.Config;
import com.veldenia.mpos.config.CustomPaymentType;
import com.veldenia.mpos.config.Terminal;

import java.util.ArrayList;
import java.util.Iterator;

public class HistoryActivity extends BaseActivity 
implements AdapterView.OnItemClickListener
{

	/**
	 * Read once in onCreate; onItemClick uses it to choose which fields are copied and which
	 * screen opens.
	 */
	public boolean returnMode = false;
	public TextView selectOperationView = null;
	public TextView noOperationsView = null;
	/**
	 * The adapter is built on this same list, so a click position indexes it directly.
	 */
	public ArrayList<HistoryItem>  operations = new ArrayList<HistoryItem>();
	
	public HistoryActivity()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		setFirstNameLine();
		
		selectOperationView = (TextView)findViewById(R.id.select_operation_text);
		noOperationsView = (TextView)findViewById(R.id.textViewNoOperations);
		
		returnMode = CardReaderUtils.isReturnMode();
		
		noOperationsView.setVisibility(View.INVISIBLE);
		if (returnMode)
		{
			setSubheaderText(getString(R.string.title_activity_return));
			selectOperationView.setText(getString(R.string.txt_select_operation_for_return));
			noOperationsView.setText(R.string.txt_select_no_operation_for_return);
		}
		else
		{
			setSubheaderText(getString(R.string.title_activity_history));
			selectOperationView.setText(getString(R.string.txt_select_operation_from_list));
			noOperationsView.setText(R.string.txt_select_no_operation);
		}
	
		// With an empty store, no adapter or click listener is set and only the message shows.
		if (ItemList.items.size() == 0)
		{
			selectOperationView.setVisibility(View.INVISIBLE);
			noOperationsView.setVisibility(View.VISIBLE);
		}
		else
		{
			Config config = Config.instance;
			ItemList.ItemIterator itemIterator = ItemList.createIterator();
			while (itemIterator.iterator.hasNext())
			{
				Iterator<OperationRecord> iterator = itemIterator.iterator;
				OperationRecord rec = iterator != null && iterator.hasNext() ? itemIterator.iterator.next() : null;
				// The 'T' between date and time becomes a space; both this form and the result of
				// formatDate go into the item.
				String fullDate = rec.transDate.replace('T', ' ');
				// Records with no matching terminal are left out, so operations can end up shorter
				// than the store.
				Terminal term = config.getTerminalByCATI(rec.cati);
				if (term == null)
					continue;
				
				// Falls back to the terminal's own name when no custom payment type name exists
				// for its upper-cased name.
				String paymentType = CustomPaymentType.getCustomPaymentType(CustomPaymentType.getRelatedPaymentType(term.getTerminalName().toUpperCase()));
				if (paymentType.length() == 0)
					paymentType = term.getTerminalName();
				
				String desc = rec.desc;
				// For example, a 45-character description shows its first 40 characters plus
				// "...", 43 characters in all.
				if (desc.length() > 40)
					desc = desc.substring(0, 40) + "...";
				String amount = CardReaderUtils.formatAmount(rec.amount) + " " + rec.currencyAbbr;
				
				HistoryItem operation = new HistoryItem(fullDate, formatDate(fullDate), rec.cardNumber, paymentType, desc, amount, rec, term);
				operations.add(operation);
			}
			HistoryAdapter adapter = new HistoryAdapter(getApplicationContext(), operations);
			ListView list = (ListView)findViewById(R.id.lvOperations);
			list.setAdapter(adapter);
			list.setOnItemClickListener(this);
			// With no operation of a configured terminal, only the empty message is shown too.
			if (operations.size() == 0)
			{
				selectOperationView.setVisibility(View.INVISIBLE);
				noOperationsView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		ErrorReporter rep = ErrorReporter.getInstance();

		HistoryItem item = operations.get(position);
		OperationRecord rec = item.source;
		int activityCodeToOpen;
		// pass the selected operation's data on to the next screen
		if (returnMode)
		{
			// Return mode stores rec.amount under both 57196 and 57159, together with the card
			// number, currency, description, RRN and CATI.
			rep.setValue(57195, rec.cardNumber);
			rep.setValue(57196, rec.amount);
			rep.setValue(57198, rec.currencyAbbr);
			rep.setValue(57159, rec.amount);
			rep.setValue(57170, rec.desc);
			rep.setValue(57176, rec.rrn);
			rep.setValue(57153, rec.cati);

			// The terminal and its related payment type are made current before the return screen
			// opens.
			int paymentType = CustomPaymentType.getRelatedPaymentType(item.terminal);
			CustomPaymentType.getInstance().setSelectedTerminal(item.terminal);
			CustomPaymentType.getInstance().setCustomPaymentType(paymentType); // CustomPaynemntType set

			activityCodeToOpen = RETURN_AMOUNT_ACTIVITY;
		}
		else
		{
			// Browse mode copies the date, operation name and response code as well, and leaves
			// out the currency.
			rep.setValue(57153, rec.cati);
			rep.setValue(57158, rec.transDate);
			rep.setValue(57102, rec.operationName);
			rep.setValue(57160, rec.cardNumber);
			rep.setValue(57197, rec.responseCode);
			rep.setValue(57176, rec.rrn);
			rep.setValue(57170, rec.desc);
			rep.setValue(57196, rec.amount);
			activityCodeToOpen = OPERATION_INFO_ACTIVITY;
		}
		openActivity(activityCodeToOpen);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
}

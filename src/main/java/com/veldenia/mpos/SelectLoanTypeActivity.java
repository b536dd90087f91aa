/*
 * Lists the terminals that CustomPaymentType returns for TERMINAL_HALVA_ID and lets the user pick
 * one. The choice is stored as the selected terminal, which SelectAccountTypeActivity reads to
 * build its list of account types. With more than one related account type, the flow goes to that
 * selection screen. Otherwise the single account type is set directly and the pay order form
 * opens.
 */
package com.veldenia.mpos;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import by.mtbank.mpos.R;

import app.ui.BaseActivity;
import app.mpos.ui.ItemListAdapter;
import app.mpos.ui.ListEntry;

import com.veldenia.mpos.config.AccountType;
import com.veldenia.mpos.config.Config;
import com.veldenia.mpos.config.CustomPaymentType;
import com.veldenia.mpos.config.Terminal;

import java.util.Iterator;
import java.util.List;

public class SelectLoanTypeActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    public ListView loanList = null;
    public ItemListAdapter loanAdapter = null;
    
    private class TerminalItem extends ListEntry {
    	/**
    	 * Keeps the Terminal behind each row so that onItemClick can read it back by position.
    	 */
    	public Terminal terminal;

		public TerminalItem(Terminal term) {
			super(R.drawable.icon_clock, term.getTerminalName());
			this.terminal = term;
    	}
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_loan_type);
        setSubheaderText(getString(R.string.title_activity_select_loyan_type));
        setSubheaderTextSize(18.0F);
        
        loanList = (ListView) findViewById(R.id.lvLoan);
        
        CustomPaymentType paymentType = CustomPaymentType.getInstance();
        if (paymentType != null) {
    		// The adapter and click listener are set up only when CustomPaymentType.getInstance()
    		// returns an instance.
    		List<Terminal> loanTerminals = paymentType.getTerminalFor(CustomPaymentType.TERMINAL_HALVA_ID);
    		
    		loanAdapter = new ItemListAdapter(this);
    		Iterator<Terminal> i = loanTerminals.iterator();
    		if (i != null) {
    			while (i.hasNext()) {
    				Terminal term = i.next();
    				String addedMessage = term.getTerminalName() + " added";
    				loanAdapter.addItem(new TerminalItem(term));
    			}
    		    loanList.setAdapter(loanAdapter);
    		    loanList.setOnItemClickListener(this);
    		}
    	}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		TerminalItem selectedItem = (TerminalItem)loanAdapter.getItem(position);
		CustomPaymentType.getInstance().setSelectedTerminal(selectedItem.terminal);
		
		List<AccountType> accountTypes = Config.instance.getRelatedAccounts(selectedItem.terminal);
		// With a single account type the selection screen is skipped, and the iterator's first
		// element is stored as the account type.
		if (accountTypes.size() > 1) {
			openActivity(SELECT_ACCOUNT_TYPE_ACTIVITY);
		} else {
			Iterator<AccountType> i = accountTypes.iterator();
			AccountType type = i.next();
					
			CustomPaymentType.getInstance().setAccountType(type);
		    openActivity(FILLOUT_PAY_ORDER_ACTIVITY);
		}
	}
}

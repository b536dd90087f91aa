package com.veldenia.mpos;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import by.mtbank.mpos.R;

import pinpad.device.AppFlags;
import app.ui.FinishActivityTimer;
import app.emv.flow.PinpadManager;
import app.emv.flow.BluetoothLink;
import app.ui.BaseActivity;
import app.mpos.ui.ItemListAdapter;
import app.mpos.ui.ListEntry;
import app.settings.AppSettings;
import app.data.ErrorReporter;

import app.card.reader.util.CardReaderUtils;

import com.veldenia.mpos.config.AccountType;
import com.veldenia.mpos.config.Config;
import com.veldenia.mpos.config.CustomPaymentType;
import com.veldenia.mpos.config.Terminal;

import java.io.IOException;
import java.util.List;

public class SelectAccountTypeActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    public ListView accountList = null;
    public ItemListAdapter accountAdapter = null;
    public CountDownTimer countDownTimer = null;
    
    private class AccountTypeItem extends ListEntry {
    	public AccountType accountType;

		public AccountTypeItem(int icon, AccountType type) {
			super(icon, type.getAccountTypeName());
			this.accountType = type;
    	}
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_account_type);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setSubheaderText(getString(R.string.title_activity_select_account_type));
        
        accountList = (ListView) findViewById(R.id.lvAccounts);
        
        CustomPaymentType paymentType = CustomPaymentType.getInstance();
        if (paymentType != null) {
	        Terminal terminal = paymentType.getSelectedTerminal();
	        if (terminal != null) {
	        	accountAdapter = new ItemListAdapter(this);
	        	String selectedMessage = terminal.getTerminalName() + " selected";
	        	
	    		List<AccountType> accounts = Config.instance.getRelatedAccounts(terminal);
	    		if (accounts != null) {
	    			for (AccountType type : accounts) {
	    				String addedMessage = type.getAccountTypeName() + " added";
	    				if (type.getAccountTypeCode().equals("00")) {
	    					accountAdapter.addItem(new AccountTypeItem(R.drawable.icon_money,  type));
	    				} else {
	    					accountAdapter.addItem(new AccountTypeItem(R.drawable.icon_points, type));
	    				}
	    			}
	    			
	    			ErrorReporter er = ErrorReporter.getInstance();
	    			er.setField(57153, terminal.getCardAcceptorTerminalId());
	    			
	    			accountList.setAdapter(accountAdapter);
	    	        accountList.setOnItemClickListener(this);
	        	}
	        }
        }
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (countDownTimer != null) {
        	countDownTimer.cancel();
        }

        AccountTypeItem item = (AccountTypeItem)accountAdapter.getItem(position);
		AccountType accountType = item.accountType;
		
		CustomPaymentType.getInstance().setAccountType(accountType);
		openActivity(FILLOUT_PAY_ORDER_ACTIVITY);
	}
	
	@Override
	public void onResume() {
        super.onResume();
		
        if (AppSettings.getInstance().printEnabled == true) {
	    	try {
		    	PinpadManager pinpad = PinpadManager.getInstance();
				pinpad.connect();
				AppFlags flags = pinpad.device;
				CardReaderUtils.ensureReady(flags);
				flags.write("\u0001   \u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435\n   \u0442\u0438\u043f \u043e\u043f\u043b\u0430\u0442\u044b".getBytes("ISO-8859-5")); 					
				BluetoothLink.configure(PinpadManager.getInstance().device);
			} catch (IOException e) {
				e.printStackTrace();
			}
        }        
        
        AppSettings.getInstance().finished = false;
        startTimeout();
	}	
	
	public void startTimeout() {
        // the timer of an earlier resume stops first
        if (countDownTimer != null) {
        	countDownTimer.cancel();
        }
        // Запускаем таймер на 60 секунд с интервалом в 1 секунду
        countDownTimer = new FinishActivityTimer(this, 60*1000, 1000);
        countDownTimer.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// so that the timer reports no timeout once the screen is gone
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}
}

package com.veldenia.mpos;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import by.mtbank.mpos.R;

import pinpad.device.AppFlags;
import app.emv.flow.BluetoothLink;
import app.emv.flow.PinpadManager;
import app.settings.AppSettings;
import app.ui.BaseActivity;
import app.mpos.ui.ItemListAdapter;
import app.mpos.ui.ListEntry;
import app.ui.TerminalTimeoutTimer;

import com.veldenia.mpos.config.AccountType;
import com.veldenia.mpos.config.Config;
import com.veldenia.mpos.config.CustomPaymentType;
import com.veldenia.mpos.config.Terminal;

import java.io.IOException;
import java.util.List;

/**
 * Represents terminal selection screen
 */
public class SelectTerminalActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    public CountDownTimer timer = null;
    public ListView terminalList = null;
    public ItemListAdapter adapter = null;


    /**
     * Terminal list item
     */
    private static class TerminalItem extends ListEntry {

        /**
         * Terminal kind - loyalty, pos or other
         */
        public int kind=-1;

        /**
         * Related terminal object
         */
        public Terminal terminal = null;

        /**
         * Creates standard item
         * @param kind
         */
        public TerminalItem(int kind) {
            super(R.drawable.icon_card, "");
            this.kind = kind;
            switch (kind)
            {
                case 0:
                    this.kind = 0;
                    setTitle("Халва");
                    break;
                case 2:
                    this.kind = 2;
                    setTitle("Другие карты");
                    break;
                default:
                    this.kind = 1;
                    setTitle("");
                    break;
            }
        }

        /**
         * Creates POS item
         * @param kind - payment type
         * @param terminal
         */
        public TerminalItem(int kind, Terminal terminal) {
            super(R.drawable.icon_card, terminal.getTerminalName());
            this.terminal = terminal;
            this.kind = kind;
        }
    }

    /**
     * Ovveriden onCreate
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_terminal);

        //Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setSubheaderText(getString(R.string.title_activity_select_terminal));

        terminalList = (ListView)findViewById(R.id.lvTerminals);

        if (terminalList!=null)
        {
            CustomPaymentType cp = CustomPaymentType.getInstance();
            if (cp!=null)
            {
                adapter = new ItemListAdapter(this);
                //Loyalty card processing
                if (cp.getTerminalFor(0)!=null)
                {
                    adapter.add(new TerminalItem(0));
                }
                //Normal POS terminals
                List<Terminal> posTerminals = cp.getTerminalFor(1);
                if (posTerminals!=null)
                {
                    for (Terminal t : posTerminals)
                    {
                        //One item per terminal
                        TerminalItem ti = new TerminalItem(1, t);
                        adapter.add(ti);
                    }
                }
                //Other card types
                if (cp.getTerminalFor(2)!=null)
                {
                    adapter.add(new TerminalItem(2));
                }
                setFirstNameLine();
                terminalList.setAdapter(adapter);
                terminalList.setOnItemClickListener(this);
            }
        }
    }

    /**
     * Processes list item click event
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //Close timer
        if (timer!=null)
            timer.cancel();

        TerminalItem item = (TerminalItem)adapter.getItem(position);
        //Set payment type
        switch (item.kind)
        {
            case 2:
            {
                Terminal t = CustomPaymentType.getInstance().getTerminalFor(CustomPaymentType.TERMINAL_OTHER_ID).iterator().next();
                CustomPaymentType.getInstance().setSelectedTerminal(t);
                CustomPaymentType.getInstance().setCustomPaymentType(2);

                List<AccountType> accs = Config.instance.getRelatedAccounts(t);
                AccountType aa = accs.iterator().next();
                CustomPaymentType.getInstance().setAccountType(aa);
                openActivity(FILLOUT_PAY_ORDER_ACTIVITY);
            } break;
            case 1:
            {
                Terminal t = item.terminal;
                CustomPaymentType.getInstance().setSelectedTerminal(t);
                CustomPaymentType.getInstance().setCustomPaymentType(1);
                //Show account select screen
                List<AccountType> accs = Config.instance.getRelatedAccounts(t);
                if (accs.size()>1) {
                    openActivity(SELECT_ACCOUNT_TYPE_ACTIVITY);
                    return;
                }
                AccountType aa = accs.iterator().next();
                CustomPaymentType.getInstance().setAccountType(aa);
                openActivity(FILLOUT_PAY_ORDER_ACTIVITY);
            } break;
            case 0:
            {
                CustomPaymentType.getInstance().setCustomPaymentType(0);
                List<Terminal> terms = CustomPaymentType.getInstance().getTerminalFor(0);
                if (terms.size()>1)
                {
                    //If multiple terminals, show term selection
                    openActivity(SELECT_LOAN_TYPE_ACTIVITY);
                }
                else if (terms.size()==1)
                {
                    //One terminal selected
                    Terminal t = terms.iterator().next();
                    CustomPaymentType.getInstance().setSelectedTerminal(t);
                    //Show account selection
                    List<AccountType> accs = Config.instance.getRelatedAccounts(t);
                    if (accs.size()>1) {
                        openActivity(SELECT_ACCOUNT_TYPE_ACTIVITY);
                        return;
                    }
                    AccountType aa = accs.iterator().next();
                    CustomPaymentType.getInstance().setAccountType(aa);
                    openActivity(FILLOUT_PAY_ORDER_ACTIVITY);
                }
            } break;
        }
    }

    /**
     * Shows the payment type prompt on the device if enabled
     */
    @Override
    public void onResume() {
        super.onResume();

        if (AppSettings.getInstance().printEnabled) {
            try {
                PinpadManager.getInstance().reset();
                AppFlags flags = PinpadManager.getInstance().flags;
                flags.write("\u0001   Выберите\n   вид оплаты".getBytes("ISO-8859-5"));
                BluetoothLink.configure(PinpadManager.getInstance().flags);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }
        AppSettings.getInstance().finished=false;
        startTimer();
    }

    /**
     * Timer creator; the timer of an earlier resume is cancelled first
     */
    public void startTimer()
    {
        if (timer!=null)
            timer.cancel();
        timer = new TerminalTimeoutTimer(this, 60000L, 1000L);
        timer.start();
    }

    /**
     * Cancels the timer, so that it reports no timeout once the screen is gone
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer!=null)
            timer.cancel();
    }
}

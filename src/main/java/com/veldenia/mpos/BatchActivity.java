/*
 * Builds the batch totals screen. onCreate walks every Settings entry in SettingsRegistry.registry
 * and turns each one into a BatchItem of display-ready purchase, return and total strings.
 * addBatchItem then inflates one row per item into batchItemLayout, in the registry's iteration
 * order. Row backgrounds alternate through the alternateRow flag, and terminal names are resolved
 * through Config.instance by each item's terminalCati. The red button closes the screen with
 * RESULT_OK.
 */
package com.veldenia.mpos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.mtbank.mpos.R;

import java.util.Collection;

import app.ui.BaseActivity;
import app.pos.core.batch.BatchItem;
import app.data.Settings;
import app.data.SettingsRegistry;

import app.card.reader.util.CardReaderUtils;

import com.veldenia.mpos.config.Config;
import com.veldenia.mpos.config.CustomPaymentType;
import com.veldenia.mpos.config.Terminal;

public class BatchActivity extends BaseActivity implements View.OnClickListener {

    public Button mainButton = null;

    /**
     * Flipped by every addBatchItem call. False means the next row gets the light grey background
     * and true means white, so the first row is always grey.
     */
    public boolean alternateRow = false;

    /**
     * Inflates one listview_batchitem row, fills it from bItem and appends it to batchItemLayout.
     * It looks that container up on every call, so it only works after setContentView.
     */
    public void addBatchItem(BatchItem bItem) {

        String terminalName;
        String terminalCati = bItem.terminalCati;
        int paymentType;

        LinearLayout lv = (LinearLayout) findViewById(R.id.batchItemLayout);
        LayoutInflater inflater = getLayoutInflater();
        View batchItem = inflater.inflate(R.layout.listview_batchitem, null);
        if (!alternateRow) {
            batchItem.setBackgroundColor((int) getResources().getColor(R.color.colorLightGreySubHeaderBg));
            alternateRow = true;
        } else {
            batchItem.setBackgroundColor((int) getResources().getColor(R.color.colorMainWhite));
            alternateRow = false;
        }

        TextView terminalNameView = (TextView) batchItem.findViewById(R.id.terminalName);
        TextView purchaseCountView = (TextView) batchItem.findViewById(R.id.purchaseCount);
        TextView purchaseView = (TextView) batchItem.findViewById(R.id.purchaseAmount);
        TextView returnCountView = (TextView) batchItem.findViewById(R.id.returnCount);
        TextView returnView = (TextView) batchItem.findViewById(R.id.returnAmount);
        TextView totalView = (TextView) batchItem.findViewById(R.id.totalAmount);
        ImageView iconTotalView = (ImageView) batchItem.findViewById(R.id.iconAmount);
        TextView labelTotalView = (TextView) batchItem.findViewById(R.id.totalLabel);

        // An unknown CATI leaves the name empty. When the upper-cased terminal name maps to
        // TERMINAL_OTHER_ID, the row shows the custom payment type text for that id instead of the
        // terminal's own name.
        Terminal terminal = Config.instance.getTerminalByCATI(terminalCati);
        if (terminal != null) {
            terminalName = terminal.getTerminalName();
            String aTerminalName = terminal.getTerminalName().toUpperCase();
            paymentType = CustomPaymentType.getRelatedPaymentType(aTerminalName);
            if (paymentType == CustomPaymentType.TERMINAL_OTHER_ID) {
                terminalName = CustomPaymentType.getCustomPaymentType(paymentType);
            }
        } else {
            terminalName = "";
        }

        terminalNameView.setText(terminalName);
        // Counts are shown unchanged, while amounts get a sign prefix. For example, purchase
        // "12.50" shows as "+12.50", and the return placeholder "- --- ---" shows as "-- --- ---".
        purchaseCountView.setText(bItem.purchaseCount);
        purchaseView.setText("+" + bItem.purchaseAmount);
        returnCountView.setText(bItem.returnCount);
        returnView.setText("-" + bItem.returnAmount);
        // The configured currency symbol code is appended after a space, so "100.00" becomes
        // "100.00 " followed by that code.
        totalView.setText(bItem.totalAmount + " " + Config.instance.getCurrency().getSymbolCode());

        String labelTotal = bItem.label;
        // A non-empty label replaces the total: it is shown in red with a leading space, and the
        // amount and its icon become INVISIBLE so the row keeps its layout. An empty label leaves
        // the total visible.
        if (!labelTotal.equals("")) {
            labelTotal = " " + labelTotal;
            labelTotalView.setText(labelTotal);
            labelTotalView.setTextColor((int) getResources().getColor(R.color.colorMainRed));
            iconTotalView.setVisibility(View.INVISIBLE);
            totalView.setVisibility(View.INVISIBLE);
        }

        lv.addView(batchItem);
    }

    /**
     * Sets up the header and the main-menu button, then adds one row per registry entry; an empty
     * registry produces a screen with no rows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch);

        mainButton = (Button) findViewById(R.id.redButton);
        mainButton.setOnClickListener(this);
        String mainCaption = getString(R.string.title_to_main_button);
        mainButton.setText(mainCaption);

        hideBackButton();
        String sh = getString(R.string.title_activity_batch);
        setSubheaderText(sh);
        setFirstNameLine();

        Settings settings;
        String aAddr = "";
        String label = "";
        String labelAdd = "";
        String labelType = "";
        BatchItem bItem;
        String purchaseSum;
        String returnSum;
        String purchaseCount;
        String returnCount;
        String totalAmount;

        Collection<Settings> sList = SettingsRegistry.registry.values();
        for (Settings settingsItem : sList) {
            settings = settingsItem;

            String terminalCati = settings.getTerminalId();
            // The row label is the entry's status description. It is empty only when statusDesc is
            // empty or the status code is "500".
            aAddr = settings.statusCode;
            labelAdd = settings.statusDesc;
            // Status code "500" never shows the status description.
            if (aAddr.equals("500")) {
                labelAdd = "";
            }
            String status = settings.getTotalAmount();
            status.equals("");
            String labelSettings = settings.getTotalAmount();
            // The total shown is the entry's total amount passed through formatAmount.
            totalAmount = CardReaderUtils.formatAmount(labelSettings);

            labelType = settings.getCurrency();
            if (!labelType.equals("")) {
                labelType = settings.getCurrency();
            }

            label = labelAdd;

            // Purchase and return totals are looked up by these exact names, and their amount and
            // count fields are read below without any null check.
            Settings.Setting purchaseSetting = settings.findTotals("MerchandisePurchase");
            Settings.Setting returnSetting = settings.findTotals("Return");

            // An empty amount shows the "- --- ---" placeholder and an empty count shows "-".
            // Otherwise amounts go through formatAmount and counts are shown unchanged.
            purchaseSum = "- --- ---";
            if (!purchaseSetting.amount.equals("")) {
                purchaseSum = CardReaderUtils.formatAmount(purchaseSetting.amount);
            }

            returnSum = "- --- ---";
            if (!returnSetting.amount.equals("")) {
                returnSum = CardReaderUtils.formatAmount(returnSetting.amount);
            }

            purchaseCount = "-";
            if (!purchaseSetting.count.equals("")) {
                purchaseCount = purchaseSetting.count;
            }

            returnCount = "-";
            if (!returnSetting.count.equals("")) {
                returnCount = returnSetting.count;
            }

            // Each entry gets a fresh BatchItem holding only strings. addBatchItem adds nothing
            // beyond the signs, the currency code and the label handling.
            bItem = new BatchItem();
            bItem.terminalCati = terminalCati;
            bItem.label = label;
            bItem.totalAmount = totalAmount;
            bItem.purchaseAmount = purchaseSum;
            bItem.purchaseCount = purchaseCount;
            bItem.returnAmount = returnSum;
            bItem.returnCount = returnCount;

            addBatchItem(bItem);
        }
    }

    /**
     * Only the red main-menu button uses this listener, so any click ends the screen with
     * RESULT_OK.
     */
    @Override
    public void onClick(View v) {
        setResult(RESULT_OK);
        finish();
    }
}

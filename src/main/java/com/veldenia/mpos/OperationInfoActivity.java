/*
 * Shows the details of one operation held in the ErrorReporter singleton. The date, name, card
 * number, response code, RRN, description and amount are each read by numeric key or getter and
 * placed in its TextView. A single button opens the send-cheque screen.
 */
package com.veldenia.mpos;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import by.mtbank.mpos.R;

import app.ui.BaseActivity;
import app.data.ErrorReporter;

public class OperationInfoActivity extends BaseActivity implements View.OnClickListener {
    public TextView transactionDtView = null;
    public TextView operationNameView = null;
    public TextView cardNumberView = null;
    public TextView responseCodeView = null;
    public TextView rrnView = null;
    public TextView orderDescriptionView = null;
    public TextView orderAmountView = null;
    public Button sendCheckButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_operation_info);
        setSubheaderText(getString(R.string.title_activity_operation_info));

        this.transactionDtView = (TextView) this.findViewById(R.id.transactionDt);
        this.operationNameView = (TextView) this.findViewById(R.id.operationName);
        this.cardNumberView = (TextView) this.findViewById(R.id.cardEmbossNumber);
        this.responseCodeView = (TextView) this.findViewById(R.id.responseCode);
        this.rrnView = (TextView) this.findViewById(R.id.rrn);
        this.orderDescriptionView = (TextView) this.findViewById(R.id.orderDescription);
        this.orderAmountView = (TextView) this.findViewById(R.id.orderAmount);

        ErrorReporter reporter = ErrorReporter.getInstance();

        String transactionDt = reporter.get(57158);
        // The raw stored value goes through the inherited formatDate before it is displayed.
        transactionDt = formatDate(transactionDt);
        this.transactionDtView.setText(transactionDt);

        String operationName = ErrorReporter.getInstance().get(57102);
        String localOpName = "";

        // Only MerchandisePurchase and Return get a Russian label; any other operation name leaves
        // the field empty.
        if (operationName.equals("MerchandisePurchase")) {
            localOpName = "Оплата";
        } else if (operationName.equals("Return")) {
            localOpName = "Возврат";
        }
        this.operationNameView.setText(localOpName);

        String cardEmbossNumber = reporter.getCardNumber();
        this.cardNumberView.setText(cardEmbossNumber);

        String retCode = reporter.get(57197);
        this.responseCodeView.setText(retCode);

        String rrnStr = reporter.get(57176);
        this.rrnView.setText(rrnStr);

        String oderDescription = reporter.get(57170);
        this.orderDescriptionView.setText(oderDescription);

        String amount = reporter.getOriginalAmount();
        this.orderAmountView.setText(amount);

        // The layout's blueButton is reused, and its text is replaced with the send-cheque title.
        this.sendCheckButton = (Button) findViewById(R.id.blueButton);
        this.sendCheckButton.setOnClickListener(this);
        this.sendCheckButton.setText(getString(R.string.title_send_cheq_button));
    }

    @Override
    public void onClick(View v) {
        // The button is the only view registered with this listener, so every click opens the
        // send-cheque screen.
        this.openActivity(SEND_CHEQ_ACTIVITY);
    }
}

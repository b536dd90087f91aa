/*
 * Shows a return operation for confirmation. The terminal name, order description, cardholder,
 * card number, original amount and return amount all come from the ErrorReporter singleton. The
 * order row is removed when its description is empty. The perform button finishes with result code
 * 65538, the same code the pay confirmation screen uses.
 */
package com.veldenia.mpos;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.mtbank.mpos.R;

import app.ui.BaseActivity;
import app.data.ErrorReporter;

public class ConfirmReturnActivity extends BaseActivity implements View.OnClickListener {

    public TextView terminalNameView = null;
    public TextView orderDescriptionView = null;
    public TextView cardholderView = null;
    public TextView cardEmbossNumberView = null;
    public TextView amountView = null;
    public TextView originalAmountView = null;

    public Button performButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_return);
        String sh = getString(R.string.title_activity_confirm_return);
        setSubheaderText(sh);
        setFirstNameLine();

        terminalNameView = (TextView) findViewById(R.id.terminalName);
        orderDescriptionView = (TextView) findViewById(R.id.orderDescription);
        cardholderView = (TextView) findViewById(R.id.orderCardholder);
        cardEmbossNumberView = (TextView) findViewById(R.id.orderCardEmbossNumber);
        amountView = (TextView) findViewById(R.id.orderAmount);
        originalAmountView = (TextView) findViewById(R.id.originalAmount);

        ErrorReporter errorReporter = ErrorReporter.getInstance();
        String terminalName = errorReporter.getText(57099);
        terminalNameView.setText(terminalName);

        String orderDescription = errorReporter.getText(57170);
        // An empty description removes the whole orderInfoLayout row from infoLayout instead of
        // showing a blank value.
        if (!orderDescription.equalsIgnoreCase("")) {
            orderDescriptionView.setText(orderDescription);
        } else {
            LinearLayout layout = (LinearLayout) findViewById(R.id.infoLayout);
            layout.removeView(findViewById(R.id.orderInfoLayout));
        }

        String cardholder = errorReporter.getText(57162);
        cardholderView.setText(cardholder);

        String cardEmbossNumber = errorReporter.getCardNumber();
        cardEmbossNumberView.setText(cardEmbossNumber);

        // Both amounts are shown exactly as ErrorReporter returns them. Unlike the pay screen, no
        // formatting or currency symbol is added here.
        String originalAmount = errorReporter.getOriginalAmount();
        originalAmountView.setText(originalAmount);

        String amount = errorReporter.getAmount();
        amountView.setText(amount);

        performButton = (Button) findViewById(R.id.blueButton);
        performButton.setOnClickListener(this);
        String blueCaption = getString(R.string.title_perform_button);
        performButton.setText(blueCaption);
    }

    /**
     * Only performButton uses this listener, so any click confirms the return.
     */
    @Override
    public void onClick(View v) {
        setResult(65538);
        finish();
    }
}

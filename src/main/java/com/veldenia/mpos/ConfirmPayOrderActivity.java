/*
 * Shows the order that a card payment is about to be made for, and lets the user confirm or
 * abandon it. The field values come from the ErrorReporter singleton and the current
 * CustomPaymentType, and the amount is formatted and suffixed with the configured currency symbol.
 * Pressing pay finishes with result code 65538. Back, or closeActivity, opens the confirmation
 * screen with CHECK_REMOVE_CARD set. A RESULT_OK from that screen stops the pinpad and finishes
 * this one with RESULT_CANCELED, passing the returned Intent on.
 */
package com.veldenia.mpos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.mtbank.mpos.R;

import app.ui.BaseActivity;
import app.emv.flow.PinpadManager;
import app.data.ErrorReporter;

import app.card.reader.util.CardReaderUtils;

import com.veldenia.mpos.config.Config;
import com.veldenia.mpos.config.CustomPaymentType;

public class ConfirmPayOrderActivity extends BaseActivity implements View.OnClickListener {

    public TextView terminalNameView = null;
    public TextView paymentTypeView = null;
    public TextView orderDescriptionView = null;
    public TextView cardholderView = null;
    public TextView cardEmbossNumberView = null;
    public TextView amountView = null;
    public Button payButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_pay_order);

        terminalNameView = (TextView) findViewById(R.id.terminalName);
        paymentTypeView = (TextView) findViewById(R.id.paymentType);
        orderDescriptionView = (TextView) findViewById(R.id.orderDescription);
        cardholderView = (TextView) findViewById(R.id.orderCardholder);
        cardEmbossNumberView = (TextView) findViewById(R.id.orderCardEmbossNumber);
        amountView = (TextView) findViewById(R.id.orderAmount);
        payButton = (Button) findViewById(R.id.blueButton);
        payButton.setOnClickListener(this);
        payButton.setText(getString(R.string.title_pay_button));

        ErrorReporter errorReporter = ErrorReporter.getInstance();
        String orderDescription = errorReporter.getText(57170);
        if (orderDescription.equalsIgnoreCase("")) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.infoLayout);
            layout.removeView(findViewById(R.id.orderInfoLayout));
        } else {
            orderDescriptionView.setText(orderDescription);
        }

        // The payment type is always shown here. Unlike the completion screen, it does not check
        // whether payment types are hidden.
        if (paymentTypeView != null) {
            CustomPaymentType cPaymentType = CustomPaymentType.getInstance();
            String paymentTypeName = cPaymentType.getCustomPaymentTypeName();
            paymentTypeView.setText(paymentTypeName);
        }

        String cardholder = errorReporter.getText(57162);
        if (cardholderView != null) {
            cardholderView.setText(cardholder);
        }

        String cardEmbossNumber = errorReporter.getCardNumber();
        if (cardEmbossNumberView != null) {
            cardEmbossNumberView.setText(cardEmbossNumber);
        }

        // The raw amount under key 57159 is formatted with formatAmount, then a space and the
        // currency symbol code are appended.
        if (amountView != null) {
            String amount = ErrorReporter.getInstance().getText(57159);
            amount = CardReaderUtils.formatAmount(amount) +
                    " " +
                    Config.instance.getCurrency().getSymbolCode();
            amountView.setText(amount);
        }

        String sh = getString(R.string.title_activity_confirm_pay_order);
        setSubheaderText(sh);

        if (terminalNameView != null) {
            String terminalName = ErrorReporter.getInstance().getText(57099);
            terminalNameView.setText(terminalName);
        }

        setFirstNameLine();

        payButton.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A confirmed cancel stops the pinpad and passes the cancellation back to the caller. A
        // declined cancel keeps this screen open and is not forwarded. Every other case goes to
        // BaseActivity.
        if (requestCode == CONFIRMATION_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                PinpadManager pinpadManager = PinpadManager.getInstance();
                pinpadManager.stop();
                setResult(RESULT_CANCELED, data);
                finish();
                return;
            } else if (resultCode == RESULT_CANCELED) {
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void closeActivity() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // These bundle keys match the arguments that ConfirmationActivity reads: it shows the
        // escaped question text and, on a positive answer, stops the pinpad.
        Bundle cbundle = new Bundle();
        cbundle.putBoolean("CHECK_REMOVE_CARD", true);
        String confirmationText = "\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u043f\u043b\u0430\u0442\u0435\u0436?";
        cbundle.putString("CONFIRMATION_TEXT", confirmationText);
        openActivity(CONFIRMATION_ACTIVITY, cbundle);
    }

    /**
     * Only the pay button uses this listener, so any click confirms the payment with result code
     * 65538.
     */
    @Override
    public void onClick(View v) {
        setResult(65538);
        finish();
    }
}

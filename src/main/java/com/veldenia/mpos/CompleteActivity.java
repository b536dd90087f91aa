/*
 * Shows the outcome of a finished card operation. onCreate reads the order description, card
 * number, cardholder, response code, RRN, amount, date and terminal name from the ErrorReporter
 * singleton and removes the order and payment type rows when they have no value. It shows the
 * approved state when the response code text equals "0" and the declined state otherwise. Both
 * states attach CompleteStepOneListener to the blue button and FinishWithOkListener to the
 * main-menu button. Finally it sets AppSettings.paymentDone and, for a KKSPayment operation, sends
 * one result broadcast.
 */
package com.veldenia.mpos;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.mtbank.mpos.R;

import app.ui.BaseActivity;
import app.ui.CompleteStepOneListener;
import app.ui.FinishWithOkListener;
import app.data.ErrorReporter;
import app.settings.AppSettings;

import app.card.reader.util.CardReaderUtils;

import com.veldenia.mpos.config.CustomPaymentType;

public class CompleteActivity extends BaseActivity {

    public TextView terminalNameView = null;
    public TextView paymentTypeView = null;
    public TextView orderDescriptionView = null;
    public TextView cardEmbossNumberView = null;
    public TextView cardholderView = null;
    public TextView responseCodeView = null;
    public TextView rrnView = null;
    public TextView amountView = null;
    public ImageView statusIconView = null;
    public TextView responseDescriptionView = null;
    public TextView responseAddDescriptionView = null;
    public TextView transactionDateView = null;

    /**
     * The blue button carries the title_send_cheq_button caption in both outcomes; the red one
     * always returns to the main screen.
     */
    public Button primaryButton = null;
    public Button mainButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete);
        Window window = getWindow();
        // Keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideBackButton();
        String sh = getString(R.string.title_activity_complete);
        setSubheaderText(sh);
        setFirstNameLine();
        terminalNameView = (TextView) findViewById(R.id.terminalName);
        paymentTypeView = (TextView) findViewById(R.id.paymentType);
        orderDescriptionView = (TextView) findViewById(R.id.orderDescription);
        cardEmbossNumberView = (TextView) findViewById(R.id.orderCardEmbossNumber);
        cardholderView = (TextView) findViewById(R.id.orderCardholder);
        responseCodeView = (TextView) findViewById(R.id.responseCode);
        rrnView = (TextView) findViewById(R.id.rrn);
        amountView = (TextView) findViewById(R.id.orderAmount);
        statusIconView = (ImageView) findViewById(R.id.iconResponseStatus);
        responseDescriptionView = (TextView) findViewById(R.id.textResponseCodeDescription);
        responseAddDescriptionView = (TextView) findViewById(R.id.textResponseCodeAddDescription);
        transactionDateView = (TextView) findViewById(R.id.tvTransactionDt);
        primaryButton = (Button) findViewById(R.id.blueButton);
        mainButton = (Button) findViewById(R.id.redButton);

        ErrorReporter errorReporter = ErrorReporter.getInstance();
        String orderDescription = errorReporter.getText(57170);

        // An empty order description removes the whole orderInfoLayout row from infoLayout rather
        // than showing a blank value.
        if (orderDescription.equalsIgnoreCase("")) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.infoLayout);
            layout.removeView(findViewById(R.id.orderInfoLayout));
        } else {
            orderDescriptionView.setText(orderDescription);
        }

        String cardEmbossNumber = errorReporter.getCardNumber();
        cardEmbossNumberView.setText(cardEmbossNumber);

        String cardholder = errorReporter.getText(57162);
        cardholderView.setText(cardholder);

        String responseCode = errorReporter.getText(57171);
        responseCodeView.setText(responseCode);

        String rrn = errorReporter.getText(57176);
        rrnView.setText(rrn);

        String amount = errorReporter.getAmount();
        amountView.setText(amount);

        String transactionDate = errorReporter.getTransactionDate(false);
        transactionDateView.setText(transactionDate);

        if (terminalNameView != null) {
            String terminalName = ErrorReporter.getInstance().getText(57099);
            String msg = "TextView for terminal name set to: " + terminalName;
            terminalNameView.setText(terminalName);
        }

        String paymentTypeName = "";
        // The payment type name stays empty when CardReaderUtils hides payment types or the custom
        // name is empty. In either case the view is removed from paymentTypeLayout.
        if (paymentTypeView != null) {

            if (!CardReaderUtils.isPaymentTypeHidden()) {
                CustomPaymentType cPaymentType = CustomPaymentType.getInstance();
                paymentTypeName = cPaymentType.getCustomPaymentTypeName();
                String msg = "TextView for payment type set to: " + paymentTypeName;
            }

            if (!paymentTypeName.equalsIgnoreCase("")) {
                paymentTypeView.setText(paymentTypeName);
            } else {
                LinearLayout layout = (LinearLayout) findViewById(R.id.paymentTypeLayout);
                layout.removeView(paymentTypeView);
            }
        }

        // response code "0" means the operation was approved
        if (ErrorReporter.getInstance().getText(57171).equals("0")) {

            // Approved: the approve icon and the key 57173 text are shown in the main blue color.
            statusIconView.setImageResource(R.drawable.icon_approve);
            responseDescriptionView.setTextColor(getResources().getColor(R.color.colorMainBlue));
            responseDescriptionView.setText(errorReporter.getText(57173));

            primaryButton.setText(getString(R.string.title_send_cheq_button));
            primaryButton.setOnClickListener(new CompleteStepOneListener(this));
        } else {

            BaseActivity activity = this;
            // Declined: both description lines are shown in red next to the decline icon.
            int decinedColor = activity.getResources().getColor(R.color.colorMainRed);
            String errorText = errorReporter.getText(57173);
            statusIconView.setImageResource(R.drawable.icon_decline);
            responseDescriptionView.setTextColor(decinedColor);
            responseAddDescriptionView.setTextColor(decinedColor);

            // split the description at the first comma or dot
            int firstPunctPos = -1;
            // Only separators after position 0 count, and the earlier of the first comma and the
            // first dot wins. For example, "Declined, card blocked." gives positions 8 and 22, so
            // the split is at 8.
            int pos1 = errorText.indexOf(',');
            int pos2 = errorText.indexOf('.');

            if (pos2 > 0 && pos1 > 0) {
                if (pos2 < pos1) {
                    firstPunctPos = pos2;
                } else {
                    firstPunctPos = pos1;
                }
            } else if (pos2 <= 0) {
                if (pos1 > 0) {
                    firstPunctPos = pos1;
                }
            } else {
                firstPunctPos = pos2;
            }

            String errorTextLine1 = errorText;
            String errorTextLine2 = "";
            // With no usable separator, the whole text stays on line one and line two is empty.
            // Otherwise the separator itself is dropped, giving "Declined" and " card blocked.".
            if (firstPunctPos > 0) {
                errorTextLine1 = errorText.substring(0, firstPunctPos);
                errorTextLine2 = errorText.substring(firstPunctPos + 1);
            }

            responseDescriptionView.setText(errorTextLine1);
            responseAddDescriptionView.setText(errorTextLine2);

            String rrnText = errorReporter.getText(57176);
            boolean noRrn = rrnText.equalsIgnoreCase("");

            // Without an RRN the blue button is disabled and greyed out, but it still gets its
            // caption and listener below.
            if (noRrn) {
                primaryButton.setEnabled(false);
                primaryButton.setTextColor(Color.GRAY);
            }

            primaryButton.setText(getString(R.string.title_send_cheq_button));
            primaryButton.setOnClickListener(new CompleteStepOneListener(this));
        }

        mainButton.setText(getString(R.string.title_to_main_button));
        mainButton.setOnClickListener(new FinishWithOkListener(this));


        // paymentDone is set on every arrival at this screen, whether the operation was approved
        // or declined.
        AppSettings settings = AppSettings.getInstance();
        settings.paymentDone = true;
        String type = settings.typeOperation;

        if (type != null) {
            // The result broadcast is sent once per "KKSPayment" response. Clearing typeOperation
            // keeps a recreated screen from sending it again.
            if (type.equals("KKSPayment")) {
                sendResultBroadcast(new Intent("com.veldenia.mpos.action.ResultOperation"));
                settings.typeOperation = "";
            }
        }
    }
}

/*
 * A yes/no confirmation screen that answers its caller with RESULT_OK or RESULT_CANCELED. onCreate
 * puts the inflated positive and negative button layouts into two placeholders, then finds the
 * buttons and fills the message from the CONFIRMATION_TEXT argument or from ErrorReporter. For a
 * close-day operation with AppSettings ready, it confirms itself at once. A CHECK_REMOVE_CARD
 * argument makes a positive answer stop the pinpad first.
 */
package com.veldenia.mpos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.mtbank.mpos.R;

import app.ui.BaseActivity;
import app.emv.flow.PinpadManager;
import app.data.ErrorReporter;
import app.settings.AppSettings;

import app.card.reader.util.CardReaderUtils;

public class ConfirmationActivity extends BaseActivity implements View.OnClickListener {

    public TextView messageView = null;

    public Button positiveButton = null;
    public Button negativeButton = null;

    /**
     * Set from the CHECK_REMOVE_CARD argument at the end of onCreate; it stays false when that
     * argument is absent.
     */
    public boolean removeCardChecked = false;

    @Override
    public void onClick(View v) {
        if (v == positiveButton) {

            // During the automatic close-day click in onCreate this flag is still false, because
            // it is only read afterwards.
            if (removeCardChecked) {
                PinpadManager pinpadManager = PinpadManager.getInstance();
                pinpadManager.stop();
            }

            setResult(RESULT_OK);
            finish();

        } else if (v == negativeButton) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirmation_activity);
        LayoutInflater inflater = getLayoutInflater();

        View negativeButtonLayout = inflater.inflate(R.layout.confirm_negative_button_layout, null);
        View positiveButtonLayout = inflater.inflate(R.layout.confirm_positive_button_layout, null);

        LinearLayout negativePlaceholder = (LinearLayout) findViewById(R.id.confirmNegativeButtonLayout);
        LinearLayout positivePlaceholder = (LinearLayout) findViewById(R.id.confirmPositiveButtonLayout);

        // closing the day swaps the button positions
        if (CardReaderUtils.getOperationType() == CardReaderUtils.OPERATION_CLOSE_DAY) {
            negativePlaceholder.addView(positiveButtonLayout);
            positivePlaceholder.addView(negativeButtonLayout);
        } else {
            negativePlaceholder.addView(negativeButtonLayout);
            positivePlaceholder.addView(positiveButtonLayout);
        }

        messageView = (TextView) findViewById(R.id.confirmText);
        // The buttons can only be found after their layouts were added to the placeholders, since
        // findViewById searches the content view.
        positiveButton = (Button) findViewById(R.id.confirmPositiveButton);
        negativeButton = (Button) findViewById(R.id.confirmNegativeButton);
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        boolean isSettlement = (CardReaderUtils.getOperationType() == CardReaderUtils.OPERATION_CLOSE_DAY);

        if (isSettlement) {
            if (AppSettings.getInstance().ready) {
                // Confirms without user input: the click sets RESULT_OK and calls finish before
                // the rest of onCreate runs.
                positiveButton.performClick();
            } else {
                messageView.setText(getString(R.string.title_activity_confirm_close_day));
            }
        } else {
            // Text passed by the caller takes priority; otherwise the ErrorReporter text under key
            // 57103 is shown.
            String text = hasArgument("CONFIRMATION_TEXT") ?
                    getCabnExtras().getString("CONFIRMATION_TEXT") :
                    ErrorReporter.getInstance().getText(57103);
            messageView.setText(text);
        }

        if (hasArgument("CHECK_REMOVE_CARD")) {
            removeCardChecked = getCabnExtras().getBoolean("CHECK_REMOVE_CARD");
        }
    }
}

/*
 * Takes the last card digits for a return lookup. On Next, input of four or more characters is
 * stored in ErrorReporter together with the operation name MerchandisePurchase, a ResultCheckTask
 * becomes TaskHolder.current, and the transparent screen opens. A result of 65541 from that screen
 * opens history.
 */
package com.veldenia.mpos;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import by.mtbank.mpos.R;

import app.ui.BaseActivity;
import app.data.ErrorReporter;
import app.payment.flow.ResultCheckTask;
import app.payment.flow.TaskHolder;

public class ReturnActivity extends BaseActivity implements View.OnClickListener {
    public EditText lastDigitsEditText = null;
    public Button nextButton = null;

    @Override
    public void onClick(View v) {
        Editable last4Digits = this.lastDigitsEditText.getText();

        // length > 3 means at least four characters: "1234" passes and "123" shows the message.
        // Longer input is not cut and is stored as is.
        if (last4Digits.length() > 3) {
            ErrorReporter.getInstance().report(57160, last4Digits.toString());
            ErrorReporter.getInstance().report(57191, "MerchandisePurchase");
            // TaskHolder.current is assigned before TRANSPARENT_ACTIVITY opens, the same order
            // MainMenuActivity uses.
            TaskHolder.current = new ResultCheckTask();
            this.openActivity(TRANSPARENT_ACTIVITY);
        } else {
            this.showMessage("Необходимо ввести последние 4 цифры номера карты");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case TRANSPARENT_ACTIVITY:
                // Any other result from the transparent screen is ignored and not passed to super;
                // results for other request codes go to super.
                if (resultCode == 65541) {
                    this.openActivity(HISTORY_ACTIVITY);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_return);

        setSubheaderText(getString(R.string.title_activity_return));
        setFirstNameLine();

        this.lastDigitsEditText = (EditText) findViewById(R.id.editTextLastDigits);
        this.nextButton = (Button) findViewById(R.id.blueButton);
        this.nextButton.setOnClickListener(this);
        this.nextButton.setText(getString(R.string.title_next_button));
    }
}

/*
 * Collects an email address and/or phone number for the receipt, checks each filled field against
 * Android's Patterns and requires at least one. On success it installs a ReturnToMenuTask as
 * TaskHolder.current and opens TransparentActivity, and when that returns it opens the send-result
 * screen. onClick reads fields that onCreate looks up, so it relies on onCreate having run.
 */
package com.veldenia.mpos;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import by.mtbank.mpos.R;

import app.data.ErrorReporter;
import app.payment.flow.ReturnToMenuTask;
import app.payment.flow.TaskHolder;
import app.ui.BaseActivity;

import java.util.regex.Matcher;

/**
 * Represents Send Receipt action screen
 */
public class SendCheqActivity extends BaseActivity implements View.OnClickListener {

    public EditText emailField = null;
    public EditText phoneField = null;
    public Button sendButton = null;

    @Override
    public void onClick(View view)
    {
        String email = emailField.getText().toString();
        String phone = phoneField.getText().toString();

        // Both raw inputs are recorded before validation, so they are stored even when a check
        // below rejects them.
        ErrorReporter.getInstance().setValue(57188, email);
        ErrorReporter.getInstance().setValue(57189, phone);

        // Bit 1 marks an empty email and bit 2 an empty phone; for example an empty email with a
        // valid phone gives 1 and proceeds, while both empty gives 3.
        int mask = 0;

        if (email.compareTo("")!=0)
        {
            // matches() requires the whole text to fit the pattern, not just a part of it.
            Matcher emailMatcher = Patterns.EMAIL_ADDRESS.matcher( email );
            if (!emailMatcher.matches())
            {
                showMessage("Синтаксическая ошибка в адресе электронной почты");
                return;
            }
        }
        else
        {
            mask|=1;
        }
        if (phone.compareTo("")!=0)
        {
            Matcher phoneMatcher = Patterns.PHONE.matcher( phone );
            if (!phoneMatcher.matches())
            {
                showMessage("Синтаксическая ошибка в номере телефона");
                return;
            }
        }
        else
        {
            mask|=2;
        }
        if (mask==3)
        {
            showMessage("Необходимо ввести адрес электронной почты и / или номер телефона");
            return;
        }

        // TransparentActivity.onCreate picks up TaskHolder.current, so it must be set before that
        // screen is opened.
        TaskHolder.current = new ReturnToMenuTask();
        openActivity(TRANSPARENT_ACTIVITY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code from the progress screen leads on to the result screen.
        if (requestCode==TRANSPARENT_ACTIVITY) {
            openActivity(SEND_CHEQ_RESULT_ACTIVITY);
        }
        else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_cheq);
        setSubheaderText(getString(R.string.title_activity_send_cheq));

        sendButton = (Button)findViewById(R.id.blueButton);
        sendButton.setOnClickListener(this);
        sendButton.setText(getString(R.string.title_activity_complete_send_cheq_button));

        emailField = (EditText)findViewById(R.id.editTextEmail);
        phoneField = (EditText)findViewById(R.id.editTextPhone);
    }
}

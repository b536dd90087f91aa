/*
 * Shows the outcome of a receipt send from values held in ErrorReporter, and closes with RESULT_OK
 * when its button is tapped.
 */
package com.veldenia.mpos;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import by.mtbank.mpos.R;

import app.data.ErrorReporter;
import app.ui.BaseActivity;

/**
 * Represents Send Receipt Result screen
 */
public class SendCheqResultActivity extends BaseActivity implements View.OnClickListener {

    public Button closeButton = null;
    public TextView resultText = null;

    @Override
    public void onClick(View view)
    {
        // RESULT_OK is set before finish so the opening screen receives it.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_cheq_result);
        setSubheaderText(getString(R.string.title_activity_send_cheq_result));

        closeButton = (Button)findViewById(R.id.redButton);
        closeButton.setOnClickListener(this);
        closeButton.setText(getString(R.string.title_activity_complete_to_main_button));

        String responseCode = ErrorReporter.getInstance().getValue(57171);
        // An empty value under 57171 leaves the screen busy with no back button and the result
        // text untouched; resultText is only looked up in the other branch.
        if (responseCode.equals(""))
        {
            setBusy(true);
            hideBackButton();
        } else {
            resultText = (TextView) findViewById(R.id.textViewSendChequeResult);
            //Show return message
            String resultMsg = ErrorReporter.getInstance().getValue(57173);
            // Without a returned message the generic failure string is shown; either text is
            // coloured red.
            if (resultMsg.equals(""))
                resultMsg = getString(R.string.msg_cheque_sent_failed);
            resultText.setText(resultMsg);
            resultText.setTextColor(getResources().getColor(R.color.colorMainRed));
        }


    }
}

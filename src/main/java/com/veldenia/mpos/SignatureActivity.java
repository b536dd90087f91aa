/*
 * Lets the user draw a signature and hands it to a payment thread blocked in waitForSignature. All
 * exits share the static lock: saveSignature stores the Base64 image in ErrorReporter and then
 * wakes the waiter, while back and closeActivity wake it without storing anything, so the waiting
 * thread resumes whichever of these ways the screen closes. The wait must begin before the notify,
 * since a notifyAll with no waiter is not remembered.
 */
package com.veldenia.mpos;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.mtbank.mpos.R;

import app.data.ErrorReporter;
import app.ui.BaseActivity;
import app.ui2.SignatureView;

/**
 * Represents the activity allowing the user to enter and transfer signature image.
 */
public class SignatureActivity extends BaseActivity implements View.OnClickListener{

    public Button signButton = null;
    public Button clearButton = null;
    public LinearLayout signaturePanel = null;
    public SignatureView signatureView = null;
    public TextView amountText = null;
    /**
     * Static, so waiters and notifiers in any instance meet on the same monitor.
     */
    public static Object lock = new Object();
    /**
     * Handles the click event
     * @param v button view being clicked
     */
    @Override
    public void onClick(View v)
    {
        if (v==signButton)
        {
            saveSignature();
        }
        else if (v==clearButton)
        {
            // Clearing only resets the drawing; the waiting thread is not released.
            signatureView.clear();
        }

    }

    /**
     * Creates the signature screen
     * @param savedInstanceState Saved parameters
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        setSubheaderText(getString(R.string.title_activity_signature));
        signButton = (Button)findViewById(R.id.blueButton);
        clearButton = (Button)findViewById(R.id.redButton);
        signButton.setText(getString(R.string.title_sign_button));
        clearButton.setText(getString(R.string.title_clear_button));
        signatureView = new SignatureView(this, null);
        signatureView.setBackgroundColor(Color.WHITE);
        signaturePanel = (LinearLayout)findViewById(R.id.sigpanel);
        signaturePanel.addView(signatureView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        //初始化监听事件
        signButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        setFirstNameLine();
        amountText = (TextView) findViewById(R.id.orderAmount);
        ErrorReporter e = ErrorReporter.getInstance();
        amountText.setText(e.getAmount());
    }

    /**
     * Pauses the payment process
     */
    public static void waitForSignature()
    {
       // wait() releases the monitor while blocked, so it must run on a thread other than the UI
       // thread that later calls notifyAll; an interrupt prints the trace and returns as if woken.
       synchronized (lock)
       {
           try {
               lock.wait();
           } catch (InterruptedException e) {
               e.printStackTrace();
               String err = "Wait interrupted : "+e.getMessage();
           }
       }
    }

    /**
     * Closes the activity
     */
    @Override
    public void closeActivity() {
        // Routed through onBackPressed so the waiting thread is also released.
        onBackPressed();
    }

    /**
     * Stores the signature image and closes the signature activity
     */
    public final void saveSignature()
    {
        String sign = signatureView.getBase64Image();
        // Stored before notifyAll, so the woken thread can already read the signature.
        ErrorReporter.getInstance().setValue(57184, sign);
        synchronized (lock)
        {
            lock.notifyAll();
        }
        this.finish();
    }

    /**
     * Releases the waiting payment process and closes
     */
    @Override
    public void onBackPressed() {
        synchronized (lock)
        {
            lock.notifyAll();
        }
        this.finish();
    }

}

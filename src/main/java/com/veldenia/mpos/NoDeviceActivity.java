/*
 * Shows the no-device screen. The first 21 characters of the info text are an underlined clickable
 * span; LinkMovementMethod routes taps to it, and the transparent highlight hides the press tint.
 */
package com.veldenia.mpos;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import by.mtbank.mpos.R;

import app.ui.BaseActivity;
import app.ui.UnderlineLinkSpan;

public class NoDeviceActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_no_device);
        setSubheaderText(getString(R.string.title_activity_connect));

        SpannableString terms = new SpannableString(getString(R.string.txt_info));
        // The span covers characters 0 to 20, end exclusive, so txt_info must be at least 21
        // characters long or setSpan throws IndexOutOfBoundsException.
        terms.setSpan(new UnderlineLinkSpan(this), 0, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView tv = (TextView) findViewById(R.id.textViewInfo);
        tv.setText(terms);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setHighlightColor(Color.TRANSPARENT);
    }
}

package com.veldenia.mpos;

import android.os.Bundle;

import by.mtbank.mpos.R;

import app.ui.BaseActivity;

public class MerchantInfoActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_merchant_info);
        setNameAndLocationLine(0);
        setNameAndLocationLine(1);
        setNameAndLocationLine(2);
        setNameAndLocationLine(3);
        setNameAndLocationLine(4);
        setSubheaderText(getString(R.string.title_activity_merchant_info));
    }
}

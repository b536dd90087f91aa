package com.veldenia.mpos;

import android.os.Bundle;

import by.mtbank.mpos.R;

import app.ui.BaseActivity;
import app.ui.SplashDelayThread;

/**
 * Welcome splash (screen 100). SplashDelayThread closes it after 2 s; its result reaches the
 * opener as request 100, which goes on to the device screen.
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        new SplashDelayThread(this).start();
    }
}

/*
 * Handles taps on the support phone lines of the bank info screen. It chooses a dial or
 * direct-call intent by the CALL_PHONE permission, sets the number for the tapped view, and starts
 * the intent only when BankInfoActivity.isSimReady returns true; otherwise it shows a message.
 */
package app.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.view.View;

import by.mtbank.mpos.R;

import com.veldenia.mpos.BankInfoActivity;

/**
 * Этот класс обрабатывает нажатие на тексты, с которых мы производим звонки в службу поддержки.
 */
public class SupportCallClickListener implements View.OnClickListener {

    /**
     * Активность, в которой находится слушатель событий.
     */
    public final BankInfoActivity activity;

    /**
     * Конструктор.
     *
     * @param host Активность, в которой находится слушатель событий.
     */
    public SupportCallClickListener(BankInfoActivity host) {
        this.activity = host;
    }

    @Override
    public void onClick(View view) {
        Intent callIntent;
        // Without CALL_PHONE granted, ACTION_DIAL only opens the dialer with the number filled in;
        // ACTION_CALL needs that permission.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED)
            callIntent = new Intent(Intent.ACTION_DIAL);
        else
            callIntent = new Intent(Intent.ACTION_CALL);
        // A view with any other id leaves the intent without data.
        switch (view.getId()) {
            case R.id.textViewSupportInfoLine2:
                callIntent.setData(BankInfoActivity.
                        buildPhoneUri(activity, R.string.txt_supportinfo_line2));
                break;
            case R.id.textViewSupportInfoLine4:
                callIntent.setData(BankInfoActivity.
                        buildPhoneUri(activity, R.string.txt_supportinfo_line4));
                break;
        }
        if (BankInfoActivity.isSimReady(activity))
            activity.startActivityForResult(callIntent, 0);
        else
            activity.showMessage("Устройство не позволяет совершать звонки!");
    }
}

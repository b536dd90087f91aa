/*
 * Starts a phone call to one of four numbers shown on the info screen when its text view is
 * tapped. It either calls directly or opens the dialer, and only proceeds when InfoActivity
 * reports the SIM as ready.
 */
package app.ui;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;

import by.mtbank.mpos.R;

import com.veldenia.mpos.InfoActivity;

public class InfoClickListener implements View.OnClickListener {
    public final InfoActivity activity;

    public InfoClickListener(final InfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Without the call permission only the dialer is opened with the number
        Intent intent;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result means the call permission is
        // missing.
        if (ContextCompat.checkSelfPermission(activity, "android.permission.CALL_PHONE") != 0)
            intent = new Intent("android.intent.action.DIAL");
        else
            intent = new Intent("android.intent.action.CALL");

        // Each of the four views maps to its own string resource, which InfoActivity.telUri turns
        // into a tel URI.
        switch (v.getId()) {
            case R.id.textViewConnectInfoLine5:
                intent.setData(InfoActivity.telUri(activity, R.string.txt_connectinfo_line5));
                break;
            case R.id.textViewSupportInfoLine2:
                intent.setData(InfoActivity.telUri(activity, R.string.txt_supportinfo_line2));
                break;
            case R.id.textViewConnectInfoLine6:
                intent.setData(InfoActivity.telUri(activity, R.string.txt_connectinfo_line6));
                break;
            case R.id.textViewSupportInfoLine4:
                intent.setData(InfoActivity.telUri(activity, R.string.txt_supportinfo_line4));
                break;
            // Any other view leaves the intent without a number.
            default:
                break;
        }

        // Without a ready SIM a toast is shown instead of starting the intent.
        if (InfoActivity.isSimReady(activity)) {
            activity.startActivityForResult(intent, 0);
        } else {
            activity.showMessage("Устройство не позволяет совершать звонки!");
        }
    }
}

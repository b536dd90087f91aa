/*
 * Click handler for the block status warning dialog. A tap closes the dialog, then passes the menu
 * activity and the download flag to MainMenuActivity.selectTerminal, which goes on with the
 * payment by choosing the terminal.
 */
package mpos.lib.app;

import android.app.Dialog;
import android.view.View;

import com.veldenia.mpos.MainMenuActivity;

/**
 * Closes the block status warning and goes on with the payment: terminal choice.
 */
public class ConfirmPaymentListener implements View.OnClickListener {
    public final MainMenuActivity activity;
    public final Dialog dialog;
    /**
     * Passed unchanged to selectTerminal; its meaning is set there.
     */
    public final boolean download;

    public ConfirmPaymentListener(MainMenuActivity activity, Dialog dialog, boolean download) {
        this.activity = activity;
        this.dialog = dialog;
        this.download = download;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        MainMenuActivity.selectTerminal(activity, download);
    }
}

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
    public final boolean flag;

    public ConfirmPaymentListener(MainMenuActivity activity, Dialog dialog, boolean flag) {
        this.activity = activity;
        this.dialog = dialog;
        this.flag = flag;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        MainMenuActivity.selectTerminal(activity, flag);
    }
}

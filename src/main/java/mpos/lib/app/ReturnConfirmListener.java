/*
 * Click handler for the block status warning dialog. A tap closes the dialog, then asks the menu
 * activity to open the return screen by its BaseActivity code.
 */
package mpos.lib.app;

import android.app.Dialog;
import android.view.View;

import app.ui.BaseActivity;

import com.veldenia.mpos.MainMenuActivity;

/**
 * Closes the block status warning and opens the return screen (11).
 */
public class ReturnConfirmListener implements View.OnClickListener {
    public final MainMenuActivity activity;
    public final Dialog dialog;

    public ReturnConfirmListener(MainMenuActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        activity.openActivity(BaseActivity.RETURN_ACTIVITY);
    }
}

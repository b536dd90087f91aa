package app.ui;

import android.app.Dialog;
import android.view.View;

import com.veldenia.mpos.DeviceActivity;

public class DialogDismissListener implements View.OnClickListener {

    public Dialog dialog;

    public DialogDismissListener(final DeviceActivity deviceActivity,
                                 final Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Any click closes the dialog.
        dialog.dismiss();
    }
}

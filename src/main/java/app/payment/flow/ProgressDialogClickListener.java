/*
 * Handles the OK button of the ReaderProgressTask result dialog: closes the dialog, resets the
 * reader only when the battery check passed, then releases the ReaderController.
 */
package app.payment.flow;

import android.app.Dialog;
import android.view.View;

import app.emv.flow.ReaderController;
import app.card.reader.util.CardReaderUtils;

public class ProgressDialogClickListener implements View.OnClickListener {
    public final ReaderProgressTask owner;
    public final Dialog dialog;

    public ProgressDialogClickListener(ReaderProgressTask task, Dialog dialog) {
        this.owner = task;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // A low-battery task never sent its data, so the reset is skipped; the release on the next
        // line runs in both cases.
        if (!ReaderProgressTask.isLowBattery(owner)) {
            ReaderController.getInstance().reset();
        }
        CardReaderUtils.release(ReaderController.getInstance());

    }
}

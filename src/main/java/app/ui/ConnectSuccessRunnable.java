/*
 * Runs on the UI thread after a connect succeeds. It closes the progress dialog and frees the
 * pinpad manager and the reader. It then starts a firmware update, else an application update,
 * else finishes the device screen with RESULT_OK.
 */
package app.ui;

import android.app.Activity;

import app.emv.flow.PinpadManager;
import app.emv.flow.ReaderController;
import app.settings.AppSettings;

import com.veldenia.mpos.DeviceActivity;

public class ConnectSuccessRunnable implements Runnable {

    public final ConnectRunnable task;

    public ConnectSuccessRunnable(final ConnectRunnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.dialog.dismiss();

        PinpadManager.getInstance().release();
        ReaderController.getInstance().close(); // the checks below read the reader just connected

        // Firmware is checked first; while either update runs the busy flag stays true, so the
        // next ConnectRunnable waits before connecting.
        if (DeviceActivity.needsFirmwareUpdate(task.activity)) {
            DeviceActivity.startFirmwareUpdate(task.activity);
            AppSettings.getInstance().busy = true;
        } else if (DeviceActivity.needsApplicationUpdate(task.activity)) {
            DeviceActivity.startApplicationUpdate(task.activity);
            AppSettings.getInstance().busy = true;
        } else {
            task.activity.setResult(Activity.RESULT_OK);
            AppSettings.getInstance().busy = false;
            task.activity.finish();
        }
    }
}

package app.ui;

import com.veldenia.mpos.DeviceActivity;

public class ConnectErrorRunnable implements Runnable {

    public final String message;
    public final ConnectRunnable task;

    public ConnectErrorRunnable(final ConnectRunnable task, final String message) {
        this.task = task;
        this.message = message;
    }

    @Override
    public void run() {
        // Runs on the UI thread after a failed connect. Like the success path, it closes the
        // attempt's own progress dialog, then shows the error and refreshes the device status.
        task.dialog.dismiss();
        DeviceActivity.showError(task.activity, message);
        DeviceActivity.refreshDeviceStatus(task.activity);
    }
}

/*
 * Connects to a chosen Bluetooth device off the UI thread and reports the outcome back on it.
 * Success posts ConnectSuccessRunnable, while an IOException posts ConnectErrorRunnable with a
 * message; both of those dismiss the dialog stored here. The shared busy flag, which
 * ConnectSuccessRunnable sets while an update runs, makes the next attempt wait first.
 */
package app.ui;

import android.app.Dialog;

import by.mtbank.mpos.R;

import app.bluetooth.PinpadSession;
import app.settings.AppSettings;

import com.veldenia.mpos.DeviceActivity;

import java.io.IOException;

public class ConnectRunnable implements Runnable {
    public final DeviceActivity activity;
    public final DeviceActivity.BluetoothDeviceItem device;
    public final Dialog dialog;
    public ConnectRunnable(final DeviceActivity activity,
                           final DeviceActivity.BluetoothDeviceItem device, final Dialog dialog) {
        this.activity = activity;
        this.device = device;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            try {
                // Waits four seconds while the busy flag is set before touching the device.
                if (AppSettings.getInstance().busy)
                    Thread.sleep(4000);
                // With printing enabled, any running pinpad session is stopped and a new one is
                // created for the activity's selected device before connecting.
                if (AppSettings.getInstance().printEnabled) {
                    if (PinpadSession.instance != null)
                        PinpadSession.instance.stop();
                    PinpadSession.create(activity.selectedDevice);
                }
                DeviceActivity.getConnectionManager(activity).connect(
                        DeviceActivity.getBluetoothAdapter(activity),
                        device.device, device.lowEnergy);
                activity.runOnUiThread(new ConnectSuccessRunnable(this));
            } catch (IOException exc) {
                exc.printStackTrace();
                // A failure tears down both the connection and the pinpad session, so a retry
                // starts from scratch.
                DeviceActivity.getConnectionManager(activity).disconnect();
                if (PinpadSession.instance != null)
                    PinpadSession.instance.stop();
                String errorMessage = activity.getString(R.string.msg_failed_to_connect_to_pinpad)
                        + ".\n"
                        + activity.getString(R.string.err_make_sure_pp_connected_and_try_again);
                activity.runOnUiThread(new ConnectErrorRunnable(this,
                        errorMessage));
            } catch (InterruptedException e1) {
                // An interrupted wait is only logged; no UI runnable is posted.
                e1.printStackTrace();
            }
        } finally {
        }
    }
}

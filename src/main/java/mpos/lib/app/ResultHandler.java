package mpos.lib.app;

import com.veldenia.mpos.DeviceActivity;
import com.veldenia.mpos.MainActivity;

import pinpad.device.AppFlags;

/**
 * Listens to the connected pinpad's reports. A lost link is marked for the device screen, which
 * shows the lost-connection alert when it next resumes.
 */
public class ResultHandler implements AppFlags.ResultListener {
    public final MainActivity activity;

    public ResultHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int statusCode) {
        if (statusCode == AppFlags.LINK_LOST) {
            DeviceActivity.setConnectionLost(true);
        }
    }
}

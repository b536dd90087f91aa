/*
 * Connects to the Bluetooth device the user taps in the device list: the item at the tapped
 * position is read from the activity's list adapter and handed to DeviceActivity.connectDevice.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.veldenia.mpos.DeviceActivity;

public class DeviceItemClickListener implements AdapterView.OnItemClickListener {

    public final DeviceActivity activity;

    public DeviceItemClickListener(final DeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
                            final int pos, final long id) {
        // The cast relies on the adapter holding BluetoothDeviceItem entries.
        DeviceActivity.BluetoothDeviceItem device = (DeviceActivity.BluetoothDeviceItem) DeviceActivity
                .getDeviceListAdapter(activity).getItem(pos);

        DeviceActivity.connectDevice(activity, device);
    }
}

/*
 * Serial-port link whose RFCOMM socket skips authentication and encryption. Opening, the streams
 * and closing are inherited from Transport, and only the creation of the socket differs.
 */
package app.net;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;

/**
 * RFCOMM socket without authentication or encryption.
 */
public class InsecureTransport extends Transport {

    public InsecureTransport(Context context, BluetoothAdapter adapter, BluetoothDevice device) {
        super(context, adapter, device);
    }

    @Override
    protected BluetoothSocket createSocket() throws IOException {
        return device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
    }
}

/*
 * Serial-port link whose RFCOMM socket needs an authenticated, encrypted channel, which may prompt
 * pairing. Everything except creating the socket is inherited from Transport.
 */
package app.net;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;

/**
 * Authenticated and encrypted RFCOMM socket.
 */
public class SecureTransport extends Transport {

    public SecureTransport(Context context, BluetoothAdapter adapter, BluetoothDevice device) {
        super(context, adapter, device);
    }

    @Override
    protected BluetoothSocket createSocket() throws IOException {
        return device.createRfcommSocketToServiceRecord(SPP_UUID);
    }
}

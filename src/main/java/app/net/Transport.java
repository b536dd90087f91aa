package app.net;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * RFCOMM link to a Bluetooth device over the serial port profile. The subclasses choose a secure
 * or an insecure socket.
 */
public abstract class Transport {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final Context context;
    public final BluetoothAdapter adapter;
    public BluetoothDevice device;
    public BluetoothSocket socket;

    public Transport(Context context, BluetoothAdapter adapter, BluetoothDevice device) {
        this.context = context;
        this.adapter = adapter;
        this.device = device;
    }

    /**
     * Creates the RFCOMM socket to the device.
     */
    protected abstract BluetoothSocket createSocket() throws IOException;

    /**
     * Discovery is cancelled first, since a running scan slows the connection down.
     */
    public void open() throws IOException {
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        socket = createSocket();
        socket.connect();
    }

    public InputStream getInputStream() throws IOException {
        if (socket == null) {
            throw new IOException("transport is not open");
        }
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        if (socket == null) {
            throw new IOException("transport is not open");
        }
        return socket.getOutputStream();
    }

    /**
     * Throws an IOException without declaring it, as the callers expect.
     */
    public void close() {
        BluetoothSocket current = socket;
        socket = null;
        if (current == null) {
            return;
        }
        try {
            current.close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

package app.bluetooth;

/**
 * The worker that serves a connected Bluetooth socket (BluetoothReader); closing it ends the link.
 */
public interface Worker {
    void close();
}

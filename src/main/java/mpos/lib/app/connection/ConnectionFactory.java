package mpos.lib.app.connection;

import android.bluetooth.BluetoothSocket;

import app.bluetooth.Worker;

/**
 * Makes the worker that serves a connected Bluetooth socket (PinpadSession).
 */
public interface ConnectionFactory {
    Worker createConnection(BluetoothSocket socket);
}

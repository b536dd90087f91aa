package app.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import mpos.lib.app.connection.ConnectionFactory;

import java.io.IOException;
import java.util.UUID;

/**
 * The link to the taximeter (the bonded SERIAL device): one thread connects the serial port
 * socket, has the factory make its worker and runs ReaderTask on it.
 * Kept over a Thread rather than extending it, since Thread.stop() is final and unsupported on
 * the platform.
 */
public class PinpadSession implements Runnable {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static PinpadSession instance;

    public final BluetoothDevice device;
    public final Thread thread;
    public BluetoothSocket socket;
    public ConnectionFactory factory;
    public Activity activity;
    public Context context;
    public volatile Worker worker;
    public volatile boolean stopped = false;

    public PinpadSession(BluetoothDevice device) throws IOException {
        this.device = device;
        this.socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        this.thread = new Thread(this, "PinpadSession");
    }

    /**
     * Makes the session for the device without starting it; the main menu starts it once it has
     * set the factory and the activity.
     */
    public static PinpadSession create(BluetoothDevice device) throws IOException {
        instance = new PinpadSession(device);
        return instance;
    }

    public void start() {
        thread.start();
    }

    public Thread.State getState() {
        return thread.getState();
    }

    public Worker getWorker() {
        return worker;
    }

    /**
     * Closes the worker (or the socket while none exists), which ends the reading thread.
     */
    public void stop() {
        stopped = true;
        Worker current = worker;
        if (current != null) {
            current.close();
        } else {
            closeSocket();
        }
        thread.interrupt();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void run() {
        if (context == null && activity != null) {
            context = activity.getApplicationContext();
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        try {
            socket.connect();
        } catch (IOException e) {
            e.printStackTrace();
            closeSocket();
            return;
        }
        if (stopped) {
            closeSocket();
            return;
        }
        worker = factory.createConnection(socket);
        try {
            new ReaderTask(this).run();
        } finally {
            worker.close();
        }
    }

    public void closeSocket() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

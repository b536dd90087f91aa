/*
 * Opens a Bluetooth link to a card reader and keeps the open transport and reader session for
 * later calls. connect builds a secure or insecure transport, opens it, wraps its streams in a
 * reader session and runs setup. The transport and reader fields are replaced only when every step
 * succeeds. The synchronized methods share the instance lock, so connect, disconnect and the
 * getters do not interleave.
 */
package app.emv.flow;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;

import app.net.InsecureTransport;
import app.net.SecureTransport;
import app.net.Transport;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import pinpad.device.AppFlags;

public class BluetoothLink {
    public static BluetoothLink instance;
    public Context context;
    public Transport transport;
    public AppFlags reader;

    public BluetoothLink(Context context) {
        this.context = context;
    }

    public synchronized BluetoothDevice getConnectedDevice() {
        // instanceof is false for null, so this returns null until a connect has succeeded.
        if (transport instanceof Transport) {
            return transport.device;
        }
        return null;
    }

    public synchronized void connect(BluetoothAdapter adapter, BluetoothDevice device, boolean secure) {
        AppFlags session;
        Transport target;

        if (secure) {
            target = new SecureTransport(context, adapter, device);
        } else {
            target = new InsecureTransport(context, adapter, device);
        }
        try {
            target.open();
            InputStream in = target.getInputStream();
            OutputStream out = target.getOutputStream();
            session = new AppFlags(in, out);
            try {
                // Setup uses the same values as configure. On an IOException the session is closed
                // here and the transport is closed in the outer catch.
                session.setup(4096, 256, 50);
            } catch (Exception e) {
                // the reader library throws IOException without declaring it
                if (e instanceof IOException) {
                    session.close();
                }
                throw e;
            }
        } catch (Exception e) {
            if (e instanceof IOException) {
                target.close();
            }
            // sneakyThrow lets the checked exception leave a method that declares none. The
            // leading throw satisfies the compiler, since the call itself never returns.
            throw sneakyThrow(e);
        }
        transport = target;
        reader = session;
    }

    public synchronized void disconnect() {
        if (reader != null) {
            reader.close();
        }
        if (transport != null) {
            try {
                transport.close();
            } catch (Exception e) {
                if (!(e instanceof IOException)) {
                    throw e;
                }
                e.printStackTrace();
            }
        }
    }

    public synchronized AppFlags getReader() {
        return reader;
    }

    /**
     * Static and unsynchronized: it repeats the setup call on the given reader, then pauses 250
     * ms.
     */
    public static void configure(AppFlags reader) {
        reader.setup(4096, 256, 50);
        SystemClock.sleep(250);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

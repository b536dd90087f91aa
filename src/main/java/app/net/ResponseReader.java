/*
 * Background thread that reads only the 4-byte little-endian length prefix of a bank response and
 * publishes it through AppSettings.responseLength, or sets responseFailed.
 * BankConnection.receiveResponse polls these fields and reads the body itself; the static instance
 * holds the current reader and cancel clears it.
 */
package app.net;

import app.settings.AppSettings;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ResponseReader extends Thread {
    public InputStream input;
    public static ResponseReader instance = null;

    public ResponseReader(InputStream inp) {
        input = inp;
    }

    @Override
    public void run() {
        int length;

        try {
            ByteBuffer buf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            // Blocks until all four prefix bytes arrive. Example: bytes E8 03 00 00 decode to a
            // length of 1000.
            new DataInputStream(input).readFully(buf.array(), 0, 4);
            length = buf.getInt();
            // A zero or negative length is treated like a read error, so the polling loop stops on
            // the failure flag instead of timing out.
            if (0 >= length) {
                throw new IOException("IOException");
            }
            AppSettings.getInstance().responseLength = length;
        }
        catch (IOException e) {
            AppSettings.getInstance().responseFailed = true;
            e.printStackTrace();
        }

    }
    public void cancel() {
        // The static field is cleared before interrupting, so the next receiveResponse constructs
        // a new thread, since a Thread can be started only once.
        Thread tmp = instance;
        if (tmp != null) {
            instance = null;
            tmp.interrupt();
        }
    }
}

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
        int chunkSize;

        try {
            ByteBuffer buf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            new DataInputStream(input).readFully(buf.array(), 0, 4);
            chunkSize = buf.getInt();
            if (0 >= chunkSize) {
                throw new IOException("IOException");
            }
            AppSettings.getInstance().retryCount = chunkSize;
            String s = "ResponseLength read " + String.valueOf(chunkSize);
        }
        catch (IOException e) {
            AppSettings.getInstance().verified = true;
            e.printStackTrace();
        }

    }
    public void cancel() {
        Thread tmp = instance;
        if (tmp != null) {
            instance = null;
            tmp.interrupt();
        }
    }
}

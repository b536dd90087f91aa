/*
 * Wraps the reader session held by PinpadManager behind a lazily created shared instance, and
 * derives reader type, battery level and firmware checks from its info and status. Most device
 * calls catch IOException, print it, and fall back to -1 or do nothing, while other exceptions
 * pass through. The version checks build on getReaderType and Version.compareTo.
 */
package app.emv.flow;

import java.io.Closeable;
import java.io.IOException;
import pinpad.device.AppFlags;
import pinpad.device.ReaderInfo;

public class ReaderController implements Closeable {
    public static ReaderController instance;
    public AppFlags device = null;

    public static ReaderController getInstance() {
        if (instance == null) {
            instance = new ReaderController();
            // The device is copied once at creation; a later reader in PinpadManager is picked up
            // only after close clears the instance.
            instance.device = PinpadManager.getInstance().reader;
        }
        return instance;
    }

    public Version getVersion() {
        String firmware = device.getInfo().firmwareVersion;
        return Version.parse(firmware);
    }

    public int readBatteryLevel() {
        try {
            return device.getStatus().code;
        } catch (Exception e) {
            // the reader library throws IOException without declaring it
            if (!(e instanceof IOException)) {
                throw e;
            }
            e.printStackTrace();
            return -1;
        }
    }

    public int getReaderType() {
        try {
            ReaderInfo info = device.getInfo();
            // The type comes from the first serial character for the expected model: '2' gives 1
            // and '3' gives 2. Any other model or character gives -1.
            if (info.model.equalsIgnoreCase("LD BLUPAD")) {
                if (info.serialNumber.charAt(0) == '2')
                    return 1;
                else if (info.serialNumber.charAt(0) == '3')
                    return 2;
            }
            return -1;
        } catch (Exception e) {
            if (!(e instanceof IOException)) {
                throw e;
            }
            e.printStackTrace();
            return -1;
        }
    }

    public boolean needsFirmwareUpdate() throws IOException {
        Version neededVersion = Version.parse("2.4.44.0");
        Version currentVersion = Version.parse("");

        if (getReaderType() == 1) {
            currentVersion = Version.parse(device.getInfo().appVersion);
            if (neededVersion.compareTo(currentVersion) > 0) {
                return true;
            }
        } else if (getReaderType() == 2) {
            return false;
        }

        return false;
    }

    public void send(byte[] data) {
        try {
            device.send(data);
        } catch (Exception e) {
            if (!(e instanceof IOException)) {
                throw e;
            }
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        // Only drops the shared instance; the reader session itself stays open.
        instance = null;
    }

    public boolean needsFirmwareFix() throws IOException {
        Version minVersionType1 = Version.parse("2.4.41.48");
        Version minVersionType2 = Version.parse("2.4.41.16");
        if (getReaderType() == 1) {
            if (minVersionType1.compareTo(getVersion()) > 0) {
                return true;
            }
        } else if (getReaderType() == 2) {
            if (minVersionType2.compareTo(getVersion()) > 0) {
                return true;
            }
        }
        return false;
    }

    public void reset() {
        try {
            device.reset();
        } catch (Exception e) {
            if (!(e instanceof IOException)) {
                throw e;
            }
            e.printStackTrace();
        }
    }
}

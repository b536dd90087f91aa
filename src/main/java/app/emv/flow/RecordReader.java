/*
 * Reads one tag from the current reader session of PinpadManager and wraps the bytes as IccData,
 * turning missing-device and I/O failures into CodedException.
 */
package app.emv.flow;

import app.data.IccData;
import app.data.IccTag;
import app.error.CodedException;
import java.io.IOException;
import pinpad.device.AppFlags;

public class RecordReader {

    public final PinpadManager manager;

    public RecordReader(PinpadManager flow) {
        this.manager = flow;
    }

	public IccData readRecord(int tag) throws CodedException {
        return readRecord(tag, null);
    }

	public IccData readRecord(int tag, byte[] fallback) throws CodedException {
        // The reader is fetched from the manager on each call, so a reconnect is seen without
        // rebuilding this object.
        AppFlags reader = this.manager.reader;
        if (reader == null) {
            throw new CodedException(PinpadManager.ERROR_NO_DEVICE);
        }
        try {
            byte[] data = reader.readTag(tag);
            if (data == null) {
                throw new CodedException(131078);
            } else if (data.length == 0) {
                if (fallback != null) {
                    return new IccData(new IccTag(tag), fallback);
                }
                return null;
            } else {
                return new IccData(new IccTag(tag), data);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new CodedException(PinpadManager.ERROR_NO_DEVICE);
        }
    }
}

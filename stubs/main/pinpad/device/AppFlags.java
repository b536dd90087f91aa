// Stand-in for the pinpad vendor's device library: the device over the Bluetooth streams (pinpad state in SimulatedPinpad).
package pinpad.device;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The pinpad as the app sees it. Like the vendor's library, the calls the app makes without a
 * try (setup, close, getInfo, getStatus, send, reset) throw IOException without declaring it.
 * The device answering is the in-process SimulatedPinpad: nothing answers on the Bluetooth
 * streams under test, so they are only held and closed with the link.
 */
public class AppFlags implements Closeable {

    /** Results of device operations (and link reports) reach resultListener. */
    public interface ResultListener {
        void onResult(int statusCode);
    }

    /** Data the reader sends while an EMV command runs reaches listener, on the library's thread. */
    public interface DataListener {
        void receive(byte[] data);
    }

    /** Status reported to resultListener when the link to the pinpad is lost. */
    public static final int LINK_LOST = -1;

    public ResultListener resultListener;
    public DataListener listener;

    private final InputStream in;
    private final OutputStream out;
    private final SimulatedPinpad device = SimulatedPinpad.getInstance();
    private boolean closed;

    public AppFlags(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    // ---- link ------------------------------------------------------------------------------------

    /** Sets the link up (buffer size, packet size, timeout); a refused link throws IOException. */
    public void setup(int bufferSize, int packetSize, int timeout) {
        try {
            if (in == null || out == null) {
                throw new IOException("no streams");
            }
            synchronized (this) {
                if (closed) {
                    throw new IOException("link closed");
                }
            }
            device.link(this, bufferSize, packetSize, timeout);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        device.unlink(this);
        closeQuietly(in);
        closeQuietly(out);
    }

    public void setTimeouts(int first, int second, int third) throws IOException {
        linked();
        device.setTimeouts(first, second, third);
    }

    // ---- identity and status ---------------------------------------------------------------------

    public ReaderInfo getInfo() {
        try {
            linked();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return device.info();
    }

    /** Its code is the battery charge in percent. */
    public ReaderStatus getStatus() {
        try {
            linked();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return device.status();
    }

    /** Sends an image (firmware or application) to the pinpad. */
    public void send(byte[] data) {
        try {
            linked();
            device.receiveImage(data);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /** Back to idle: screen cleared, card channel closed, unfinished key or table loads dropped. */
    public void reset() {
        try {
            linked();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        device.reset();
    }

    // ---- screen and card channel -----------------------------------------------------------------

    /** Shows text (ISO-8859-5; a leading 0x01 clears the screen first). */
    public void write(byte[] text) throws IOException {
        linked();
        if (text == null) {
            throw new IOException("no text");
        }
        device.display(text);
    }

    public void open() throws IOException {
        linked();
        device.openChannel();
    }

    /** Clears the screen and ends the card reader session. */
    public void clear() throws IOException {
        linked();
        device.clear();
    }

    public void connect() throws IOException {
        linked();
        device.connectReader();
    }

    public void setActive(boolean active) throws IOException {
        linked();
        device.setActive(active);
    }

    // ---- keys and EMV tables ---------------------------------------------------------------------

    public void select(int slot) throws IOException {
        linked();
        device.select(slot);
    }

    public void loadKey(int type, int slot, int size, int groupId, byte[] data) throws IOException {
        linked();
        device.loadKey(type, slot, size, groupId, data);
    }

    public void commit() throws IOException {
        linked();
        device.commit();
    }

    public void begin() throws IOException {
        linked();
        device.begin();
    }

    public void setTable(int table) throws IOException {
        linked();
        device.setTable(table);
    }

    public void loadData(int type, byte[] data) throws IOException {
        linked();
        device.loadData(type, data);
    }

    public void end() throws IOException {
        linked();
        device.end();
    }

    // ---- EMV -------------------------------------------------------------------------------------

    /** Starts an EMV command; results reach listener on the library's own thread. */
    public void sendCommand(int command, int flags, byte[] data, int timeoutSeconds) throws IOException {
        linked();
        device.startTransaction(this, command, data, timeoutSeconds);
    }

    /** Asks the card for data objects: one track tag gives the track, a list of tags their TLVs. */
    public byte[] transceive(byte[] data) throws IOException {
        linked();
        return device.transceive(data);
    }

    /** The TLVs of those of the tags the card and the transaction have. */
    public byte[] readTags(int[] tags) throws IOException {
        linked();
        return device.readTags(tags);
    }

    /** True while a card is presented: the card file named by pinpad.card exists. */
    public boolean isCardPresent() throws IOException {
        linked();
        String card = System.getProperty("pinpad.card");
        return card != null && new java.io.File(card).isFile();
    }

    /**
     * Reads one data object of the card in the reader (TAG_ENCRYPTED_TRACK2: its track 2 under the
     * data key); empty when there is none.
     */
    public byte[] readTag(int tag) throws IOException {
        linked();
        return device.readTag(tag);
    }

    /** The PIN block (ISO 9564 format 0) under the key in keySlot; CardException when refused. */
    public byte[] encryptPin(int minLength, int maxLength, byte[] block, int keySlot, byte[] pan) throws IOException {
        linked();
        return device.encryptPin(minLength, maxLength, keySlot);
    }

    /** Starts PIN entry on the pinpad's keys; PIN_ENTERED or PIN_CANCELLED reach resultListener. */
    public void startPinEntry(int minLength, int maxLength, int timeoutSeconds) throws IOException {
        linked();
        device.startPinEntry(this, minLength, maxLength, timeoutSeconds);
    }

    /** The check value (3 bytes) of the key in a slot; IOException when the slot is empty. */
    public byte[] getKeyCheckValue(int slot) throws IOException {
        linked();
        return device.keyCheckValue(slot);
    }

    public static final int TAG_ENCRYPTED_TRACK2 = SimulatedPinpad.TAG_ENCRYPTED_TRACK2;
    public static final int PIN_ENTERED = SimulatedPinpad.PIN_ENTERED;

    // ---- internals -------------------------------------------------------------------------------

    private void linked() throws IOException {
        synchronized (this) {
            if (closed) {
                throw new IOException("link closed");
            }
        }
        device.check(this);
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // the link is going away anyway
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

package app.emv.flow;

import app.data.ErrorReporter;

import java.io.IOException;

import pinpad.device.AppFlags;

/**
 * One manager over the connected pinpad (BluetoothLink.instance.getReader()). The fields reader,
 * flags, output, device, cardChannel, channel and controller are views of that same device;
 * getInstance() points them at the current one, so they follow a reconnect.
 */
public class PinpadManager {
    public static PinpadManager instance;

    /** Set again through setEnabled(true) on the way back to the device screen. */
    public static boolean enabled = false;
    /** Set by the device screen once it has reset the link; setEnabled(true) clears it. */
    public static boolean reconnectPending = false;

    /** Code of a missing pinpad or a failed exchange with it. */
    public static final int ERROR_NO_DEVICE = 131075;

    public AppFlags reader;
    public AppFlags flags;
    public AppFlags output;
    public AppFlags device;
    public AppFlags cardChannel;
    public AppFlags channel;
    public AppFlags controller;

    public static synchronized PinpadManager getInstance() {
        if (instance == null) {
            instance = new PinpadManager();
        }
        BluetoothLink link = BluetoothLink.instance;
        AppFlags current = link == null ? null : link.getReader();
        if (current != instance.reader) {
            instance.attach(current);
            // a newly connected pinpad: its id (57090) is known before the login screen reads it
            if (current != null) {
                instance.getId();
            }
        }
        return instance;
    }

    public final void attach(AppFlags current) {
        reader = current;
        flags = current;
        output = current;
        device = current;
        cardChannel = current;
        channel = current;
        controller = current;
    }

    // ---- device side -------------------------------------------------------------------------

    /**
     * The pinpad's serial number, also kept as field 57090. Without an answering pinpad the id
     * kept last is returned.
     */
    public String getId() {
        if (reader != null) {
            try {
                String serial = reader.getInfo().serialNumber;
                ErrorReporter.getInstance().set(57090, serial);
                return serial;
            } catch (Exception e) {
                // the reader library throws IOException without declaring it
                if (!(e instanceof IOException)) {
                    throw e;
                }
                e.printStackTrace();
            }
        }
        return ErrorReporter.getInstance().get(57090);
    }

    /**
     * 0 when the pinpad answers its status request, ERROR_NO_DEVICE otherwise.
     */
    public int getStatus() {
        if (reader == null) {
            return ERROR_NO_DEVICE;
        }
        try {
            // its code is the battery charge; an answer is all that is checked
            reader.getStatus();
            return 0;
        } catch (Exception e) {
            if (!(e instanceof IOException)) {
                throw e;
            }
            e.printStackTrace();
            return ERROR_NO_DEVICE;
        }
    }

    /**
     * Back to idle: screen cleared, card channel closed, unfinished loads dropped.
     */
    public void reset() {
        if (reader == null) {
            return;
        }
        try {
            reader.reset();
        } catch (Exception e) {
            if (!(e instanceof IOException)) {
                throw e;
            }
            e.printStackTrace();
        }
    }

    /**
     * Clears the screen and ends the card reader session, leaving the link up.
     */
    public void release() {
        if (reader == null) {
            return;
        }
        try {
            reader.clear();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the card channel.
     */
    public void open() throws IOException {
        connected().open();
    }

    /**
     * Connects the card reader.
     */
    public void connect() throws IOException {
        connected().connect();
    }

    /**
     * A payment cancelled by the user: the reader is made inactive and its session ended.
     */
    public void stop() {
        if (reader == null) {
            return;
        }
        try {
            reader.setActive(false);
            reader.clear();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables the manager; enabling also lets the next device screen reset the link again.
     */
    public void setEnabled(boolean value) {
        enabled = value;
        if (value) {
            reconnectPending = false;
        }
    }

    public void setActive(boolean active) {
        if (reader == null) {
            return;
        }
        try {
            reader.setActive(active);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the card reader on the card still presented; the card gone meanwhile gives
     * ReaderStatusException.
     */
    public void startReader() throws IOException, ReaderCommandException, ReaderStatusException {
        AppFlags current = connected();
        current.open();
        current.connect();
        current.setActive(true);
        if (!current.isCardPresent()) {
            throw new ReaderStatusException("card not found");
        }
    }

    /**
     * Stops the card reader: inactive, session ended.
     */
    public void stopReader() throws IOException, ReaderCommandException, ReaderStatusException {
        AppFlags current = connected();
        current.setActive(false);
        current.clear();
    }

    /**
     * Ends a card step that failed: the pinpad goes back to idle.
     */
    public void finish() {
        reset();
    }

    /** The connected pinpad, or IOException when there is none. */
    public final AppFlags connected() throws IOException {
        if (reader == null) {
            throw new IOException("pinpad is not connected");
        }
        return reader;
    }

    // ---- card payment ------------------------------------------------------------------------

    public void beginTransaction() {
        throw new UnsupportedOperationException("pending: Card payment with bank authorisation");
    }

    public void endTransaction() {
        throw new UnsupportedOperationException("pending: Card payment with bank authorisation");
    }

    public byte[] getTerminalKey() {
        throw new UnsupportedOperationException("pending: Card payment with bank authorisation");
    }

    public String getKeyCheckValue(int slot) {
        throw new UnsupportedOperationException("pending: Card payment with bank authorisation");
    }

    public void signOnDevice() {
        throw new UnsupportedOperationException("pending: Card payment with bank authorisation");
    }

    public void prepareCard() {
        throw new UnsupportedOperationException("pending: Card payment with bank authorisation");
    }

    public void confirmCard() {
        throw new UnsupportedOperationException("pending: Card payment with bank authorisation");
    }

    public void completeTransaction() {
        throw new UnsupportedOperationException("pending: Card payment with bank authorisation");
    }

    public void cancelTransaction(int operation) {
        throw new UnsupportedOperationException("pending: Card payment with bank authorisation");
    }

    public int getAutoreversalData() {
        throw new UnsupportedOperationException("pending: Card payment with bank authorisation");
    }

    // ---- history, receipt, close of day --------------------------------------------------------

    public int getResultCode() {
        throw new UnsupportedOperationException("pending: Receipt, history and operation info");
    }

    public void resetSession() {
        throw new UnsupportedOperationException("pending: Receipt, history and operation info");
    }

    public int getResult() {
        throw new UnsupportedOperationException("pending: Close of day");
    }

    // ---- taximeter -----------------------------------------------------------------------------

    public void handleAck() {
        throw new UnsupportedOperationException("pending: Payments asked by another app or by a taximeter");
    }
}

// Stand-in for the pinpad itself (the device at the far end of the Bluetooth link), in process; set by system properties.
package pinpad.device;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * One pinpad per process, so its memory (keys, tables, images) outlives a reconnect the way a real
 * device's does. Identity is read from system properties each time a link is set up:
 * pinpad.model (default "LD BLUPAD"), pinpad.serial (default "210000001"), pinpad.firmware
 * (default "2.4.41.48"), pinpad.app (default "2.4.44.0"), pinpad.battery (percent, default 80),
 * pinpad.refuse=true (the link setup is refused), pinpad.linkLostAfterMs (the link drops that long
 * after each setup and the loss is reported to the link's resultListener). pinpad.card names the
 * card file the EMV flow presents (card payment issue).
 * <p>
 * An image sent (firmware or application) is checked and kept; the next reset installs it, and
 * the version it carries then stands while pinpad.serial and the version's property stay as set.
 */
public final class SimulatedPinpad {

    public static final String DEFAULT_MODEL = "LD BLUPAD";
    public static final String DEFAULT_SERIAL = "210000001";
    public static final String DEFAULT_FIRMWARE = "2.4.41.48";
    public static final String DEFAULT_APP = "2.4.44.0";
    public static final int DEFAULT_BATTERY = 80;

    private static SimulatedPinpad instance;

    public static synchronized SimulatedPinpad getInstance() {
        if (instance == null) {
            instance = new SimulatedPinpad();
        }
        return instance;
    }

    /** A stored key, as loadKey received it. */
    public static final class Key {
        public final int type;
        public final int slot;
        public final int size;
        public final int groupId;
        public final byte[] data;

        Key(int type, int slot, int size, int groupId, byte[] data) {
            this.type = type;
            this.slot = slot;
            this.size = size;
            this.groupId = groupId;
            this.data = data;
        }
    }

    private String model = DEFAULT_MODEL;
    private String serialNumber = DEFAULT_SERIAL;
    private String firmwareVersion = DEFAULT_FIRMWARE;
    private String appVersion = DEFAULT_APP;
    private int battery = DEFAULT_BATTERY;

    // link
    private Object owner;
    private int bufferSize;
    private int packetSize;
    private int linkTimeout;
    private int[] timeouts = new int[3];

    // screen and card channel
    private byte[] displayBytes = new byte[0];
    private String displayText = "";
    private boolean channelOpen;
    private boolean readerConnected;
    private boolean active;

    // keys: written by loadKey into the selected slot, kept after commit
    private int selectedSlot = -1;
    private final Map<Integer, Key> pendingKeys = new HashMap<Integer, Key>();
    private final Map<Integer, Key> keys = new HashMap<Integer, Key>();

    // EMV tables: set index -> data type -> bytes; a load runs between begin and end
    private boolean loading;
    private int table;
    private final Map<Integer, Map<Integer, byte[]>> pendingTables = new HashMap<Integer, Map<Integer, byte[]>>();
    private final Map<Integer, Map<Integer, byte[]>> tables = new HashMap<Integer, Map<Integer, byte[]>>();

    // firmware / application images received through send
    private final List<byte[]> images = new ArrayList<byte[]>();
    private Image pendingFirmware;
    private Image pendingApplication;
    // installed versions, with the serial and property value each one replaced
    private String flashedFirmware;
    private String flashedFirmwareOver;
    private String flashedApp;
    private String flashedAppOver;

    // link loss: a link set up later makes an earlier loss timer stale
    private int linkGeneration;

    private SimulatedPinpad() {
    }

    // ---- link ------------------------------------------------------------------------------------

    /** Sets the link up for the given owner; the pinpad answers one link at a time. */
    synchronized void link(Object owner, int bufferSize, int packetSize, int timeout) throws IOException {
        if (Boolean.parseBoolean(System.getProperty("pinpad.refuse", "false"))) {
            throw new IOException("connection refused");
        }
        boolean newLink = this.owner != owner;
        if (newLink) {
            powerOn();
        }
        this.owner = owner;
        if (newLink) {
            scheduleLinkLoss(owner);
        }
        this.bufferSize = bufferSize;
        this.packetSize = packetSize;
        this.linkTimeout = timeout;
    }

    synchronized void unlink(Object owner) {
        if (this.owner == owner) {
            this.owner = null;
            channelOpen = false;
            readerConnected = false;
            active = false;
            linkGeneration++;
        }
    }

    /** With pinpad.linkLostAfterMs set, drops this link that long from now and reports it. */
    private void scheduleLinkLoss(final Object linkOwner) {
        final long after;
        try {
            after = Long.parseLong(System.getProperty("pinpad.linkLostAfterMs", "-1").trim());
        } catch (NumberFormatException e) {
            return;
        }
        if (after < 0) {
            return;
        }
        final int generation = ++linkGeneration;
        Thread timer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(after);
                } catch (InterruptedException e) {
                    return;
                }
                loseLink(linkOwner, generation);
            }
        }, "pinpad-link");
        timer.setDaemon(true);
        timer.start();
    }

    /** The link drops (the pinpad is gone); the loss reaches the owner's resultListener. */
    void loseLink(Object linkOwner, int generation) {
        synchronized (this) {
            if (owner != linkOwner || generation != linkGeneration) {
                return;
            }
            unlink(linkOwner);
        }
        AppFlags.ResultListener listener = linkOwner instanceof AppFlags ? ((AppFlags) linkOwner).resultListener : null;
        if (listener != null) {
            listener.onResult(AppFlags.LINK_LOST);
        }
    }

    /** Fails unless the owner holds the link. */
    synchronized void check(Object owner) throws IOException {
        if (this.owner == null || this.owner != owner) {
            throw new IOException("pinpad link is not set up");
        }
    }

    private void powerOn() {
        model = System.getProperty("pinpad.model", DEFAULT_MODEL);
        serialNumber = System.getProperty("pinpad.serial", DEFAULT_SERIAL);
        firmwareVersion = System.getProperty("pinpad.firmware", DEFAULT_FIRMWARE);
        appVersion = System.getProperty("pinpad.app", DEFAULT_APP);
        if (flashedFirmware != null && (serialNumber + "|" + firmwareVersion).equals(flashedFirmwareOver)) {
            firmwareVersion = flashedFirmware;
        }
        if (flashedApp != null && (serialNumber + "|" + appVersion).equals(flashedAppOver)) {
            appVersion = flashedApp;
        }
        try {
            battery = Integer.parseInt(System.getProperty("pinpad.battery", Integer.toString(DEFAULT_BATTERY)).trim());
        } catch (NumberFormatException e) {
            battery = DEFAULT_BATTERY;
        }
        displayBytes = new byte[0];
        displayText = "";
        selectedSlot = -1;
        pendingKeys.clear();
        loading = false;
        pendingTables.clear();
    }

    public synchronized boolean isLinked() {
        return owner != null;
    }

    public synchronized int[] getLinkParameters() {
        return new int[] { bufferSize, packetSize, linkTimeout };
    }

    synchronized void setTimeouts(int first, int second, int third) {
        timeouts = new int[] { first, second, third };
    }

    public synchronized int[] getTimeouts() {
        return timeouts.clone();
    }

    // ---- identity and status ---------------------------------------------------------------------

    synchronized ReaderInfo info() {
        return new ReaderInfo(model, serialNumber, firmwareVersion, appVersion);
    }

    synchronized ReaderStatus status() {
        return new ReaderStatus(battery);
    }

    // ---- screen and card channel -----------------------------------------------------------------

    /** Shows text sent in ISO-8859-5; a leading 0x01 control byte is not shown. */
    synchronized void display(byte[] text) {
        displayBytes = text.clone();
        int start = text.length > 0 && text[0] == 0x01 ? 1 : 0;
        try {
            displayText = new String(text, start, text.length - start, "ISO-8859-5");
        } catch (UnsupportedEncodingException e) {
            displayText = new String(text, start, text.length - start);
        }
    }

    public synchronized String getDisplayText() {
        return displayText;
    }

    public synchronized byte[] getDisplayBytes() {
        return displayBytes.clone();
    }

    synchronized void openChannel() {
        channelOpen = true;
    }

    synchronized void connectReader() {
        readerConnected = true;
    }

    synchronized void setActive(boolean active) {
        this.active = active;
    }

    public synchronized boolean isChannelOpen() {
        return channelOpen;
    }

    public synchronized boolean isReaderConnected() {
        return readerConnected;
    }

    public synchronized boolean isActive() {
        return active;
    }

    /** Clears the screen and ends the card reader session. */
    synchronized void clear() {
        displayBytes = new byte[0];
        displayText = "";
        readerConnected = false;
    }

    /**
     * Back to the idle state: screen, card channel, key selection and an open table load. An image
     * received since the last reset is installed: its version is reported from now on.
     */
    synchronized void reset() {
        if (pendingFirmware != null) {
            flashedFirmwareOver = serialNumber + "|" + System.getProperty("pinpad.firmware", DEFAULT_FIRMWARE);
            flashedFirmware = firmwareVersion = pendingFirmware.version;
        }
        if (pendingApplication != null) {
            flashedAppOver = serialNumber + "|" + System.getProperty("pinpad.app", DEFAULT_APP);
            flashedApp = appVersion = pendingApplication.version;
        }
        pendingFirmware = null;
        pendingApplication = null;
        clear();
        channelOpen = false;
        active = false;
        selectedSlot = -1;
        pendingKeys.clear();
        loading = false;
        pendingTables.clear();
    }

    // ---- keys ------------------------------------------------------------------------------------

    synchronized void select(int slot) throws IOException {
        if (slot < 0) {
            throw new IOException("bad key slot " + slot);
        }
        selectedSlot = slot;
    }

    synchronized void loadKey(int type, int slot, int size, int groupId, byte[] data) throws IOException {
        if (slot != selectedSlot) {
            throw new IOException("key slot " + slot + " is not selected");
        }
        if (data == null || data.length == 0) {
            throw new IOException("no key data for slot " + slot);
        }
        pendingKeys.put(slot, new Key(type, slot, size, groupId, data.clone()));
    }

    synchronized void commit() throws IOException {
        if (pendingKeys.isEmpty()) {
            throw new IOException("no keys to commit");
        }
        keys.putAll(pendingKeys);
        pendingKeys.clear();
    }

    public synchronized Key getKey(int slot) {
        return keys.get(slot);
    }

    // ---- EMV tables ------------------------------------------------------------------------------

    synchronized void begin() {
        loading = true;
        table = 0;
        pendingTables.clear();
    }

    synchronized void setTable(int table) throws IOException {
        if (!loading) {
            throw new IOException("no table load in progress");
        }
        this.table = table;
    }

    synchronized void loadData(int type, byte[] data) throws IOException {
        if (!loading) {
            throw new IOException("no table load in progress");
        }
        if (data == null) {
            throw new IOException("no table data of type " + type);
        }
        Map<Integer, byte[]> set = pendingTables.get(table);
        if (set == null) {
            set = new HashMap<Integer, byte[]>();
            pendingTables.put(table, set);
        }
        set.put(type, data.clone());
    }

    /** Keeps what was loaded since begin; loads that failed midway keep the part that arrived. */
    synchronized void end() throws IOException {
        if (!loading) {
            throw new IOException("no table load in progress");
        }
        for (Map.Entry<Integer, Map<Integer, byte[]>> entry : pendingTables.entrySet()) {
            Map<Integer, byte[]> set = tables.get(entry.getKey());
            if (set == null) {
                set = new HashMap<Integer, byte[]>();
                tables.put(entry.getKey(), set);
            }
            set.putAll(entry.getValue());
        }
        pendingTables.clear();
        loading = false;
    }

    public synchronized byte[] getTableData(int table, int type) {
        Map<Integer, byte[]> set = tables.get(table);
        byte[] data = set == null ? null : set.get(type);
        return data == null ? null : data.clone();
    }

    // ---- images ----------------------------------------------------------------------------------

    /** A parsed image: 64-byte header (magic, version, device type, length, CRC32), then payload. */
    static final class Image {
        static final int HEADER = 64;
        final boolean firmware;
        final String version;
        final int deviceType;

        Image(boolean firmware, String version, int deviceType) {
            this.firmware = firmware;
            this.version = version;
            this.deviceType = deviceType;
        }

        static Image parse(byte[] data) throws IOException {
            if (data == null || data.length < HEADER) {
                throw new IOException("image shorter than its header");
            }
            String magic = new String(data, 0, 8, StandardCharsets.US_ASCII);
            if (!magic.equals("BLUPADFW") && !magic.equals("BLUPADAP")) {
                throw new IOException("not an image: " + magic);
            }
            int end = 8;
            while (end < 32 && data[end] != 0) {
                end++;
            }
            String version = new String(data, 8, end - 8, StandardCharsets.US_ASCII).trim();
            if (!version.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
                throw new IOException("bad image version: " + version);
            }
            int deviceType = u32(data, 32);
            long length = u32(data, 36) & 0xffffffffL;
            long crc = u32(data, 40) & 0xffffffffL;
            if (length != data.length - HEADER) {
                throw new IOException("image length " + (data.length - HEADER) + ", header says " + length);
            }
            CRC32 check = new CRC32();
            check.update(data, HEADER, (int) length);
            if (check.getValue() != crc) {
                throw new IOException("image CRC mismatch");
            }
            return new Image(magic.equals("BLUPADFW"), version, deviceType);
        }

        private static int u32(byte[] b, int at) {
            return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
        }
    }

    /** This pinpad's device type: a serial starting with '2' is type 1, with '3' type 2. */
    private int deviceType() {
        char first = serialNumber.isEmpty() ? ' ' : serialNumber.charAt(0);
        return first == '2' ? 1 : first == '3' ? 2 : 0;
    }

    /** Receives an image; one that is broken or made for another device type is refused. */
    synchronized void receiveImage(byte[] data) throws IOException {
        if (data == null || data.length == 0) {
            throw new IOException("empty image");
        }
        Image image = Image.parse(data);
        if (image.deviceType != deviceType()) {
            throw new IOException("image for device type " + image.deviceType + ", this pinpad is type " + deviceType());
        }
        images.add(data.clone());
        if (image.firmware) {
            pendingFirmware = image;
        } else {
            pendingApplication = image;
        }
    }

    public synchronized List<byte[]> getImages() {
        List<byte[]> copy = new ArrayList<byte[]>();
        for (byte[] image : images) {
            copy.add(Arrays.copyOf(image, image.length));
        }
        return copy;
    }
}

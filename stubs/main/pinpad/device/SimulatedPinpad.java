// Stand-in for the pinpad itself (the device at the far end of the Bluetooth link), in process; set by system properties.
package pinpad.device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import emv.tlv.TlvTag;
import emv.tlv.TlvTagId;
import reader.emv.io.CardException;

/**
 * One pinpad per process, so its memory (keys, tables, images) outlives a reconnect the way a real
 * device's does. Identity is read from system properties each time a link is set up:
 * pinpad.model (default "LD BLUPAD"), pinpad.serial (default "210000001"), pinpad.firmware
 * (default "2.4.41.48"), pinpad.app (default "2.4.44.0"), pinpad.battery (percent, default 80),
 * pinpad.refuse=true (the link setup is refused), pinpad.linkLostAfterMs (the link drops that long
 * after each setup and the loss is reported to the link's resultListener). pinpad.card names the
 * card file the EMV flow presents (read again on every EMV command, see Card); pinpad.cardwait
 * (seconds) is how long a command waits for a card when none is named.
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
    private final List<String> shown = new ArrayList<String>();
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
        presentations.clear();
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
        shown.add(displayText);
    }

    /** Every text shown since the process started, oldest first. */
    public synchronized List<String> getShownTexts() {
        return new ArrayList<String>(shown);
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
        card = null;
        presentedAs = 0;
        cardTags.clear();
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

    // ---- card and EMV ----------------------------------------------------------------------------

    /** Data object of the encrypted track 2 (under the data key in slot 11), read through readTag. */
    public static final int TAG_ENCRYPTED_TRACK2 = 0xDF8101;
    /** Key slots: the data (track) key and the PIN key, as the login loads them. */
    public static final int DATA_KEY_SLOT = 11;
    public static final int PIN_KEY_SLOT = 12;
    /** Status reported to resultListener after a PIN entry: entered, cancelled by the cardholder. */
    public static final int PIN_ENTERED = 0;
    public static final int PIN_CANCELLED = 2;

    /**
     * A card file (java properties, UTF-8): track2 (";PAN=YYMM" + service code + discretionary
     * data), name, interface (chip, contactless, magstripe), cvm (online_pin, offline_pin,
     * signature, none), pin (the digits the cardholder types, or "cancel"), and optional aid,
     * label, fails (presentations that fail before the card reads), fail (how they fail: read, the
     * chip does not answer; interface, the kernel asks for another interface (C1 256); again, it
     * asks to present the card again (C1 4096)), then (how the card is presented after its failed
     * reads: chip or magstripe), final (the chip's own decision after the host
     * approved: approve or decline), cless (contactless kernel mode: emv or magstripe).
     */
    public static final class Card {
        public final String path;
        public final String track2;
        public final String pan;
        public final String expiry;
        public final String serviceCode;
        public final String name;
        public final String iface;
        public final String cvm;
        public final String pin;
        public final String aid;
        public final String label;
        public final int fails;
        public final String fail;
        public final String then;
        public final boolean declinesAfterOnline;
        public final boolean clessMagstripe;

        Card(String path, Properties p) throws IOException {
            this.path = path;
            track2 = p.getProperty("track2", "").trim();
            int start = track2.indexOf(';');
            int eq = track2.indexOf('=');
            if (start < 0 || eq < start || eq + 8 > track2.length()) {
                throw new IOException("card " + path + ": track2 needs ;PAN=YYMM and a service code");
            }
            pan = track2.substring(start + 1, eq);
            expiry = track2.substring(eq + 1, eq + 5);
            serviceCode = track2.substring(eq + 5, eq + 8);
            name = p.getProperty("name", "").trim();
            iface = p.getProperty("interface", "chip").trim();
            cvm = p.getProperty("cvm", "online_pin").trim();
            pin = p.getProperty("pin", "1234").trim();
            aid = p.getProperty("aid", pan.startsWith("5") ? "A0000000041010" : "A0000000031010").trim();
            label = p.getProperty("label", pan.startsWith("5") ? "MASTERCARD" : "VISA").trim();
            fails = Integer.parseInt(p.getProperty("fails", "0").trim());
            fail = p.getProperty("fail", "read").trim();
            then = p.getProperty("then", iface).trim();
            declinesAfterOnline = "decline".equals(p.getProperty("final", "approve").trim());
            clessMagstripe = "magstripe".equals(p.getProperty("cless", "emv").trim());
        }

        static Card load(String path) throws IOException {
            Properties p = new Properties();
            InputStreamReader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8);
            try {
                p.load(in);
            } finally {
                in.close();
            }
            return new Card(path, p);
        }

        /** Track 1: %B PAN ^ NAME ^ YYMM service code and discretionary data ?. */
        String track1() {
            String rest = track2.substring(track2.indexOf('=') + 1).replace("?", "");
            return "%B" + pan + "^" + name + "^" + rest + "?";
        }

        /** The PAN with all but the first six and the last four digits masked. */
        String maskedPan() {
            StringBuilder b = new StringBuilder(pan);
            for (int i = 6; i < pan.length() - 4; i++) {
                b.setCharAt(i, '*');
            }
            return b.toString();
        }

        /** CVM result (C2) as the kernel reports it: 1 online PIN, 2 offline PIN or none, 3 signature. */
        int cvmResult() {
            if ("online_pin".equals(cvm)) {
                return 1;
            }
            return "signature".equals(cvm) ? 3 : 2;
        }

        /** 9F34 as the card gives it for its CVM. */
        String cvmResults() {
            if ("online_pin".equals(cvm)) {
                return "420300";
            }
            if ("offline_pin".equals(cvm)) {
                return "410302";
            }
            return "signature".equals(cvm) ? "5E0300" : "1F0302";
        }
    }

    // the running EMV command: the card as presented (null: none), how, the command's values
    private Card card;
    private int presentedAs;
    private boolean refund;
    private final Map<Integer, byte[]> cardTags = new LinkedHashMap<Integer, byte[]>();
    private final Map<String, Integer> presentations = new HashMap<String, Integer>();
    private String lastCardPath;
    private int atc = 1;
    private final SecureRandom random = new SecureRandom();

    /** The card file named now, null when none is named or it can't be read. */
    public synchronized Card currentCard() {
        String path = System.getProperty("pinpad.card");
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            return Card.load(path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** How many EMV commands the card file has been presented to since this process started. */
    public synchronized int getPresentations(String path) {
        Integer n = presentations.get(path);
        return n == null ? 0 : n;
    }

    /**
     * Starts an EMV transaction (command 7) for the card named now. The result reaches the link's
     * listener on a thread of the pinpad once the caller waits for it, as the device answers after
     * the card is presented and read.
     */
    void startTransaction(final AppFlags link, int command, byte[] data, int timeoutSeconds) throws IOException {
        if (command != 7) {
            throw new IOException("unknown EMV command " + command);
        }
        final byte[] message;
        final long delay;
        synchronized (this) {
            cardTags.clear();
            Card presented = currentCard();
            TlvTag type = TlvTag.find(data, 0x9C);
            refund = type != null && type.getIntValue() == 0x20;
            showPrompt(data);
            card = presented;
            if (presented == null) {
                presentedAs = 0;
                // nothing presented within the wait: a timeout result
                message = TlvTag.encodeAll(Arrays.asList(new TlvTag(0xC1, "0000"), new TlvTag(0xC3, "01"),
                        new TlvTag(0xC4, "0100")));
                delay = 1000L * Math.min(timeoutSeconds,
                        Integer.parseInt(System.getProperty("pinpad.cardwait", Integer.toString(timeoutSeconds))));
            } else {
                // another card named: the count of failed reads starts again
                if (!presented.path.equals(lastCardPath)) {
                    presentations.clear();
                    lastCardPath = presented.path;
                }
                int n = getPresentations(presented.path) + 1;
                presentations.put(presented.path, n);
                if (n <= presented.fails) {
                    presentedAs = 0;
                    // the chip does not answer, or the kernel asks for another interface / a retry
                    String result = "interface".equals(presented.fail) ? "0100" : "again".equals(presented.fail) ? "1000" : "0000";
                    message = TlvTag.encodeAll(Arrays.asList(new TlvTag(0xC1, result),
                            new TlvTag(0xC3, "again".equals(presented.fail) ? "02" : "01"), new TlvTag(0xC4, "0000")));
                } else {
                    String how = presented.fails > 0 ? presented.then : presented.iface;
                    presentedAs = "magstripe".equals(how) ? 4 : "contactless".equals(how) ? 2 : 1;
                    fillCardTags(presented, data);
                    message = resultMessage(presented);
                }
                delay = 300;
            }
        }
        final Thread caller = Thread.currentThread();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // the result comes once the caller waits for it, as a card takes its time
                long end = System.currentTimeMillis() + 5000;
                while (System.currentTimeMillis() < end && caller.getState() != Thread.State.WAITING
                        && caller.getState() != Thread.State.TIMED_WAITING && caller.isAlive()) {
                    pause(10);
                }
                pause(delay);
                AppFlags.DataListener listener = link.listener;
                if (listener != null) {
                    listener.receive(message);
                }
            }
        }, "pinpad-emv");
        worker.setDaemon(true);
        worker.start();
    }

    // The kernel's result message: C1 result, C2 CVM result, C3 interface, C4 failure reason,
    // C5 contactless mode, D4 / D3 masked tracks.
    private byte[] resultMessage(Card c) {
        List<TlvTag> tags = new ArrayList<TlvTag>();
        // a refund ends offline with the card's refusal and goes online with its data
        String result = refund ? "0000" : c.declinesAfterOnline ? "0400" : "0800";
        tags.add(new TlvTag(0xC1, result));
        tags.add(new TlvTag(0xC2, String.format("%02X", c.cvmResult())));
        tags.add(new TlvTag(0xC3, String.format("%02X", presentedAs)));
        tags.add(new TlvTag(0xC4, "0000"));
        if (presentedAs == 2) {
            tags.add(new TlvTag(0xC5, c.clessMagstripe ? "0001" : "0000"));
        }
        String masked = ";" + c.maskedPan() + "=" + c.expiry + "?";
        tags.add(new TlvTag(0xD4, masked.getBytes(StandardCharsets.ISO_8859_1)));
        if (presentedAs == 4) {
            String track1 = "%B" + c.maskedPan() + "^" + c.name + "^" + c.expiry + "?";
            tags.add(new TlvTag(0xD3, track1.getBytes(StandardCharsets.ISO_8859_1)));
        }
        return TlvTag.encodeAll(tags);
    }

    private void fillCardTags(Card c, byte[] command) {
        put(0xD4, ascii(c.track2));
        put(0xD3, ascii(c.track1()));
        TlvTag amount = TlvTag.find(command, 0x9F02);
        put(0x9F02, amount == null ? hex("000000000000") : amount.value);
        put(0x9F03, hex("000000000000"));
        copy(command, 0x5F2A);
        copy(command, 0x5F36);
        copy(command, 0x9C);
        copy(command, 0x9F33);
        Date now = new Date();
        put(0x9A, hex(new SimpleDateFormat("yyMMdd").format(now)));
        put(0x9F21, hex(new SimpleDateFormat("HHmmss").format(now)));
        byte[] unpredictable = new byte[4];
        random.nextBytes(unpredictable);
        put(0x9F37, unpredictable);
        put(0x9F35, hex("22"));
        byte[] country = tableValue(0x9F1A);
        if (country != null) {
            put(0x9F1A, country);
        }
        if (presentedAs == 4) {
            return;
        }
        // the chip's own data objects
        String panDigits = c.pan.length() % 2 == 0 ? c.pan : c.pan + "F";
        put(0x5A, hex(panDigits));
        String equivalent = c.pan + "D" + c.expiry + c.serviceCode + "00000";
        put(0x57, hex(equivalent.length() % 2 == 0 ? equivalent : equivalent + "F"));
        put(0x5F20, ascii(c.name));
        put(0x5F24, hex(lastDayOf(c.expiry)));
        put(0x5F34, hex("01"));
        put(0x50, ascii(c.label));
        put(0x9F12, ascii(c.label));
        put(0x9F11, hex("01"));
        put(0x4F, hex(c.aid));
        put(0x84, hex(c.aid));
        put(0x9F06, hex(c.aid));
        put(0x82, hex(presentedAs == 2 ? "1980" : "3C00"));
        put(0x95, hex("0000000000"));
        put(0x9B, hex("E800"));
        put(0x9F10, hex("06010A03A00000"));
        byte[] cryptogram = new byte[8];
        random.nextBytes(cryptogram);
        put(0x9F26, cryptogram);
        put(0x9F27, hex("80"));
        put(0x9F36, hex(String.format("%04X", atc++ & 0xFFFF)));
        put(0x9F34, hex(c.cvmResults()));
        // CDOL1: what the card asks for its first cryptogram
        put(0x8C, hex("9F02069F03069F1A0295055F2A029A039C019F37049F35019F3403"));
    }

    private void put(int tag, byte[] value) {
        cardTags.put(tag, value);
    }

    private void copy(byte[] command, int tag) {
        TlvTag t = TlvTag.find(command, tag);
        if (t != null) {
            cardTags.put(tag, t.value);
        }
    }

    private byte[] tableValue(int tag) {
        for (Map<Integer, byte[]> set : tables.values()) {
            for (byte[] data : set.values()) {
                TlvTag t = TlvTag.find(data, tag);
                if (t != null) {
                    return t.value;
                }
            }
        }
        return null;
    }

    // yyMM -> yyMMdd of the month's last day
    private static String lastDayOf(String yymm) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000 + Integer.parseInt(yymm.substring(0, 2)), Integer.parseInt(yymm.substring(2, 4)) - 1, 1);
        return yymm + String.format("%02d", c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    // The kernel's prompt (first UI text of E6): '@' stands for the amount.
    private void showPrompt(byte[] command) {
        TlvTag ui = TlvTag.find(command, 0xE6);
        TlvTag text = ui == null ? null : TlvTag.find(ui.value, 0xC0);
        if (text == null || text.value.length < 4) {
            return;
        }
        String prompt = new String(text.value, 3, text.value.length - 3, java.nio.charset.Charset.forName("ISO-8859-5"))
                .replace("\u0000", "");
        TlvTag amount = TlvTag.find(command, 0x9F02);
        TlvTag exponent = TlvTag.find(command, 0x5F36);
        if (amount != null) {
            int exp = exponent == null ? 2 : exponent.getIntValue();
            String digits = amount.getValueHex().replaceFirst("^0+(?=.)", "");
            while (digits.length() <= exp) {
                digits = "0" + digits;
            }
            String shown = exp == 0 ? digits : digits.substring(0, digits.length() - exp) + "." + digits.substring(digits.length() - exp);
            prompt = prompt.replace("@", " " + shown);
        }
        displayText = prompt;
        this.shown.add(prompt);
    }

    /** A request for one track tag (D3, D4) gives the track; a list of tags gives their TLVs. */
    synchronized byte[] transceive(byte[] request) throws IOException {
        if (card == null || presentedAs == 0) {
            throw new CardException("no card in the reader");
        }
        List<TlvTagId> ids = new ArrayList<TlvTagId>();
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(request);
        while (buffer.hasRemaining()) {
            ids.add(TlvTagId.read(buffer));
        }
        if (ids.size() == 1 && (ids.get(0).toInt() == 0xD3 || ids.get(0).toInt() == 0xD4)) {
            byte[] track = cardTags.get(ids.get(0).toInt());
            return track == null ? new byte[0] : track.clone();
        }
        List<TlvTag> found = new ArrayList<TlvTag>();
        for (TlvTagId id : ids) {
            byte[] value = cardTags.get(id.toInt());
            if (value != null) {
                found.add(new TlvTag(id, value));
            }
        }
        return TlvTag.encodeAll(found);
    }

    synchronized byte[] readTags(int[] tags) throws IOException {
        if (card == null || presentedAs == 0) {
            throw new CardException("no card in the reader");
        }
        List<TlvTag> found = new ArrayList<TlvTag>();
        for (int tag : tags) {
            byte[] value = cardTags.get(tag);
            if (value != null) {
                found.add(new TlvTag(tag, value));
            }
        }
        return TlvTag.encodeAll(found);
    }

    /** One data object of the card in the reader (or the encrypted track 2); empty when none. */
    synchronized byte[] readTag(int tag) throws IOException {
        if (tag == TAG_ENCRYPTED_TRACK2) {
            Key key = keys.get(DATA_KEY_SLOT);
            if (card == null || presentedAs == 0 || key == null) {
                return new byte[0];
            }
            byte[] track = ascii(card.track2);
            byte[] padded = Arrays.copyOf(track, (track.length + 7) / 8 * 8);
            return tripleDes(key.data, padded);
        }
        byte[] value = cardTags.get(tag);
        return value == null ? new byte[0] : value.clone();
    }

    /** Starts PIN entry on the keys; its outcome reaches the link's resultListener. */
    void startPinEntry(final AppFlags link, int minLength, int maxLength, int timeoutSeconds) throws IOException {
        final Card c;
        synchronized (this) {
            c = card;
            if (c == null) {
                throw new CardException("no card in the reader");
            }
            displayText = "Введите ПИН";
            shown.add(displayText);
        }
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                pause(300);
                AppFlags.ResultListener listener = link.resultListener;
                if (listener != null) {
                    listener.onResult("cancel".equals(c.pin) ? PIN_CANCELLED : PIN_ENTERED);
                }
            }
        }, "pinpad-pin");
        worker.setDaemon(true);
        worker.start();
    }

    /** ISO 9564 format 0 PIN block of the card's PIN, under the key in keySlot. */
    synchronized byte[] encryptPin(int minLength, int maxLength, int keySlot) throws IOException {
        if (card == null || presentedAs == 0) {
            throw new CardException("no card in the reader");
        }
        if ("cancel".equals(card.pin)) {
            throw new CardException("PIN entry cancelled");
        }
        if (card.pin.length() < minLength || card.pin.length() > Math.max(maxLength, 12)) {
            throw new CardException("PIN length");
        }
        Key key = keys.get(keySlot);
        if (key == null) {
            throw new IOException("no key in slot " + keySlot);
        }
        StringBuilder pinField = new StringBuilder(String.format("0%X", card.pin.length())).append(card.pin);
        while (pinField.length() < 16) {
            pinField.append('F');
        }
        String digits = card.pan.substring(0, card.pan.length() - 1);
        String panField = "0000" + digits.substring(Math.max(0, digits.length() - 12));
        byte[] block = hex(pinField.toString());
        byte[] panBlock = hex(panField);
        for (int i = 0; i < 8; i++) {
            block[i] ^= panBlock[i];
        }
        return tripleDes(key.data, block);
    }

    /** Key check value: the first three bytes of zeros encrypted under the key. */
    synchronized byte[] keyCheckValue(int slot) throws IOException {
        Key key = keys.get(slot);
        if (key == null) {
            throw new IOException("no key in slot " + slot);
        }
        return Arrays.copyOf(tripleDes(key.data, new byte[8]), 3);
    }

    // 3DES (ECB) with the first 16 bytes of the stored key (K1 K2 K1)
    private static byte[] tripleDes(byte[] keyData, byte[] data) throws IOException {
        byte[] k = Arrays.copyOf(keyData, 16);
        byte[] k3 = new byte[24];
        System.arraycopy(k, 0, k3, 0, 16);
        System.arraycopy(k, 0, k3, 16, 8);
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k3, "DESede"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] hex(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < s.length(); i += 2) {
            out.write(Integer.parseInt(s.substring(i, i + 2), 16));
        }
        return out.toByteArray();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

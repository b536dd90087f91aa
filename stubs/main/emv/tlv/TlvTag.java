// Stand-in for the pinpad vendor's TLV library: one BER-TLV element (multi-byte tags, long-form lengths), with encode and search.
package emv.tlv;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * One BER-TLV element whose value is cloned on construction (null becomes empty). encode writes
 * the tag, the BER length and the value. findById walks a buffer depth-first into constructed
 * elements, skipping 0x00 and 0xFF padding bytes, and returns null rather than throwing on
 * malformed data.
 */
public class TlvTag {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public final TlvTagId tag;
    public final byte[] value;

    /** The value given as hex, e.g. new TlvTag(0x9F02, "000000001050"). */
    public TlvTag(int tag, String hexValue) {
        this(new TlvTagId(tag), hexToBytes(hexValue));
    }

    public TlvTag(int tag, byte[] value) {
        this(new TlvTagId(tag), value);
    }

    public TlvTag(TlvTagId tag, byte[] value) {
        this.tag = tag;
        this.value = value == null ? new byte[0] : value.clone();
    }

    // ---- encoding --------------------------------------------------------------------------------

    /** Tag, BER length (short form below 128, else 0x81..0x84 and the length bytes), value. */
    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream(tag.bytes.length + 5 + value.length);
        out.write(tag.bytes, 0, tag.bytes.length);
        writeLength(out, value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    public byte[] toBytes() {
        return encode();
    }

    public byte[] toByteArray() {
        return encode();
    }

    /** The elements one after another, in list order. */
    public static byte[] encodeAll(List<? extends TlvTag> tags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (TlvTag t : tags) {
            byte[] bytes = t.encode();
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    /** Each map entry as one element, in tag order. */
    public static byte[] toTlv(Map<TlvTagId, byte[]> values) {
        List<TlvTag> tags = new ArrayList<TlvTag>();
        for (Map.Entry<TlvTagId, byte[]> entry : values.entrySet()) {
            tags.add(new TlvTag(entry.getKey(), entry.getValue()));
        }
        Collections.sort(tags, new Comparator<TlvTag>() {
            @Override
            public int compare(TlvTag a, TlvTag b) {
                return Long.compare(a.tag.toInt() & 0xFFFFFFFFL, b.tag.toInt() & 0xFFFFFFFFL);
            }
        });
        return encodeAll(tags);
    }

    private static void writeLength(ByteArrayOutputStream out, int length) {
        if (length < 0x80) {
            out.write(length);
            return;
        }
        int count = 1;
        while (count < 4 && (length >>> (8 * count)) != 0) {
            count++;
        }
        out.write(0x80 | count);
        for (int i = count - 1; i >= 0; i--) {
            out.write(length >>> (8 * i));
        }
    }

    // ---- decoding --------------------------------------------------------------------------------

    /** Reads one BER length at the buffer's position. */
    public static int read(ByteBuffer buffer) {
        int first = buffer.get() & 0xFF;
        if (first < 0x80) {
            return first;
        }
        int count = first & 0x7F;
        if (count == 0 || count > 4) {
            throw new IllegalArgumentException("bad BER length 0x" + Integer.toHexString(first));
        }
        int length = 0;
        for (int i = 0; i < count; i++) {
            length = (length << 8) | (buffer.get() & 0xFF);
        }
        if (length < 0) {
            throw new IllegalArgumentException("BER length too large");
        }
        return length;
    }

    /** The first element with this tag, looking inside constructed elements too; null if none. */
    public static TlvTag find(byte[] data, int tag) {
        if (data == null) {
            return null;
        }
        return findById(ByteBuffer.wrap(data), new TlvTagId(tag));
    }

    /** Searches from the buffer's position to its limit; null if absent or the data is malformed. */
    public static TlvTag findById(ByteBuffer buffer, TlvTagId id) {
        try {
            while (buffer.hasRemaining()) {
                byte next = buffer.get(buffer.position());
                // padding between elements
                if (next == 0x00 || next == (byte) 0xFF) {
                    buffer.get();
                    continue;
                }
                TlvTagId current = TlvTagId.read(buffer);
                int length = read(buffer);
                if (length > buffer.remaining()) {
                    return null;
                }
                byte[] content = new byte[length];
                buffer.get(content);
                if (current.equals(id)) {
                    return new TlvTag(current, content);
                }
                if (current.isConstructed()) {
                    TlvTag inner = findById(ByteBuffer.wrap(content), id);
                    if (inner != null) {
                        return inner;
                    }
                }
            }
        } catch (BufferUnderflowException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
        return null;
    }

    // ---- value -----------------------------------------------------------------------------------

    /** The value as an unsigned big-endian number of at most four bytes. */
    public int getIntValue() {
        if (value.length > 4) {
            throw new NumberFormatException("value of " + tag + " has " + value.length + " bytes");
        }
        int result = 0;
        for (byte b : value) {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    public int intValue() {
        return getIntValue();
    }

    public int valueAsInt() {
        return getIntValue();
    }

    /** The value as upper-case hex without spaces. */
    public String getValueHex() {
        return toHex(value);
    }

    public String valueAsHex() {
        return toHex(value);
    }

    /** The value as text: its hex digits, as numeric (BCD) EMV values such as 5F24 read. */
    public String getText() {
        return toHex(value);
    }

    @Override
    public String toString() {
        return "TlvTag [" + tag + " = " + toHex(value) + "]";
    }

    // ---- hex -------------------------------------------------------------------------------------

    static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        String digits = hex.replace(" ", "");
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex);
        }
        byte[] out = new byte[digits.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(digits.charAt(2 * i), 16);
            int low = Character.digit(digits.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0x0F];
            out[2 * i + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(out);
    }
}

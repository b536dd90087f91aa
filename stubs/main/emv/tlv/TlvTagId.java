// Stand-in for the pinpad vendor's TLV library: a BER-TLV tag (one or more bytes), usable as a map key.
package emv.tlv;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class TlvTagId {

    public final byte[] bytes;

    /** From the tag's number as written, e.g. 0x9F02 or 0xDF811A. */
    public TlvTagId(int tag) {
        this.bytes = toBytes(tag);
    }

    /** From the tag's hex, e.g. "9F34". */
    public TlvTagId(String hex) {
        this(TlvTag.hexToBytes(hex));
    }

    public TlvTagId(byte[] bytes) {
        if (bytes == null || bytes.length == 0 || bytes.length > 4) {
            throw new IllegalArgumentException("bad tag");
        }
        this.bytes = bytes.clone();
    }

    /**
     * Reads one tag at the buffer's position: a low five bits of 11111 in the first byte means more
     * bytes follow, each with bit 8 set but the last.
     */
    public static TlvTagId read(ByteBuffer buffer) {
        int start = buffer.position();
        byte first = buffer.get();
        if ((first & 0x1F) == 0x1F) {
            byte next;
            do {
                next = buffer.get();
            } while ((next & 0x80) != 0);
        }
        int length = buffer.position() - start;
        if (length > 4) {
            throw new IllegalArgumentException("tag longer than four bytes");
        }
        byte[] tag = new byte[length];
        buffer.position(start);
        buffer.get(tag);
        return new TlvTagId(tag);
    }

    public int toInt() {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /** Bit 6 of the first byte: the value holds more TLVs. */
    public boolean isConstructed() {
        return (bytes[0] & 0x20) != 0;
    }

    static byte[] toBytes(int tag) {
        int length = 1;
        while (length < 4 && (tag >>> (8 * length)) != 0) {
            length++;
        }
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[i] = (byte) (tag >>> (8 * (length - 1 - i)));
        }
        return out;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TlvTagId && Arrays.equals(bytes, ((TlvTagId) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return TlvTag.toHex(bytes);
    }
}

/*
 * A single shared 1024-byte accumulator: length counts the valid bytes, and clear zeroes the array
 * and resets length.
 */
package app.bluetooth;

import java.util.Arrays;

public class PacketBuffer {

    private static final int BUFFER_SIZE = 1024;

    public static final PacketBuffer INSTANCE = new PacketBuffer();

    public byte[] data = new byte[BUFFER_SIZE];
    public int length = 0;

    public void clear() {
        Arrays.fill(this.data, (byte)0);
        this.length = 0;
    }

}

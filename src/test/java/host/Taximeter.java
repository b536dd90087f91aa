package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import app.bluetooth.PinpadSession;
import app.bluetooth.ProtocolCodec;

/**
 * The taximeter: a bonded device named SERIAL. The host plays it through the other end of the
 * app's RFCOMM socket (Robolectric's piped streams: what it writes the app reads, what the app
 * writes it reads), building packets as ProtocolCodec reads them: STX, length (data + 1), key
 * index, the data (op 2, amount in minor units 12, currency 3, UNP 9) XORed with its position and
 * KEY_TABLE[key], ETX, CRC-16 of all before it.
 */
public class Taximeter {

    public final BluetoothDevice device;
    private final ProtocolCodec codec = new ProtocolCodec();
    private ShadowBluetoothSocket socket;

    public Taximeter(BluetoothAdapter adapter) {
        device = adapter.getRemoteDevice("00:11:22:33:55:01");
        shadowOf(device).setName("SERIAL");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    }

    private ShadowBluetoothSocket socket() throws IOException {
        // Robolectric gives every device one and the same socket: the app's is this one
        if (socket == null)
            socket = shadowOf(device.createRfcommSocketToServiceRecord(PinpadSession.SPP_UUID));
        return socket;
    }

    /** A packet as the taximeter sends it; {@code badCrc} spoils its CRC. */
    public static byte[] packet(String op, long minor, String currency, String unp, int key, boolean badCrc) {
        byte[] data = String.format("%s%012d%s%s", op, minor, currency, unp).getBytes(Charset.forName("US-ASCII"));
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(0x02);
        p.write((data.length + 1) >> 8);
        p.write(data.length + 1);
        p.write(key);
        for (int i = 0; i < data.length; i++)
            p.write(data[i] ^ i ^ ProtocolCodec.KEY_TABLE[key & 15][i % 8]);
        p.write(0x03);
        byte[] crc = new ProtocolCodec().computeCrc16(p.toByteArray(), p.size(), 0);
        p.write(crc[0] ^ (badCrc ? 0x5A : 0));
        p.write(crc[1]);
        return p.toByteArray();
    }

    /**
     * One action: {@code <op> [amount in minor units] [key=N] [crc=bad]} (currency 933, UNP
     * 190000001), or {@code raw <hex>} (e.g. {@code raw 06} for an ACK, {@code raw 313131}).
     */
    public String send(String args) throws IOException {
        String[] a = args.trim().split("\\s+");
        byte[] bytes;
        if (a[0].equals("raw")) {
            String hex = args.trim().substring(3).replace(" ", "");
            bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        } else {
            long minor = a.length > 1 && a[1].matches("\\d+") ? Long.parseLong(a[1]) : 0;
            int key = 3;
            boolean bad = false;
            for (String s : a) {
                key = s.startsWith("key=") ? Integer.parseInt(s.substring(4)) : key;
                bad |= s.equals("crc=bad");
            }
            bytes = packet(a[0], minor, "933", "190000001", key, bad);
        }
        socket().getInputStreamFeeder().write(bytes);
        socket().getInputStreamFeeder().flush();
        return hex(bytes, 0, bytes.length);
    }

    /** What the app wrote since the last call, one line each: a control byte, or a packet decoded. */
    public String received() throws IOException {
        if (socket == null || socket.getOutputStreamSink().available() == 0)
            return "";
        byte[] b = new byte[socket.getOutputStreamSink().available()];
        int n = socket.getOutputStreamSink().read(b);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; ) {
            if (b[i] != 0x02 || n - i < 7) {
                sb.append(b[i] == 0x06 ? "06 (ACK)" : b[i] == 0x15 ? "15 (NACK)" : hex(b, i, 1)).append('\n');
                i++;
                continue;
            }
            int len = ((b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF)) - 1, key = b[i + 3] & 15;
            len = Math.max(0, Math.min(len, n - i - 7));
            byte[] data = new byte[len];
            for (int k = 0; k < len; k++)
                data[k] = (byte) (b[i + 4 + k] ^ k ^ ProtocolCodec.KEY_TABLE[key][k % 8]);
            boolean crc = codec.verifyCrc(java.util.Arrays.copyOfRange(b, i, i + len + 7), len + 7);
            sb.append("packet (CRC ").append(crc ? "ok" : "bad").append("): ")
                    .append(new String(data, Charset.forName("windows-1251")).replace("\n", "\\n")).append('\n');
            i += len + 7;
        }
        return sb.toString();
    }

    static String hex(byte[] b, int from, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < from + count; i++)
            sb.append(String.format("%02X", b[i] & 0xFF));
        return sb.toString();
    }
}

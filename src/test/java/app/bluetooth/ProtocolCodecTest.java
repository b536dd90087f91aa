/*
 * Unit tests of ProtocolCodec on packets built by Taximeter.packet. They cover the CRC check on
 * good, bit-flipped and bad-CRC packets, and decodeRequest accepting or refusing a packet by its
 * length bytes. A reply built from value-store entries is checked to decode back into the codec's
 * request fields. Each test's codec keeps the fields from its last decode.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

import app.data.ErrorReporter;
import host.Taximeter;

/** ProtocolCodec's rules: the CRC, decodeRequest's bounds, a reply decoded back. */
public class ProtocolCodecTest {

    private final ProtocolCodec codec = new ProtocolCodec();

    @Test
    public void crcOfGoodAndCorruptedPackets() {
        byte[] p = Taximeter.packet("01", 1500, "933", "190000001", 3, false);
        assertTrue(codec.verifyCrc(p, p.length));
        // With its last argument true, Taximeter.packet makes a packet whose CRC fails, even when
        // checked over the good packet's length.
        assertFalse(codec.verifyCrc(Taximeter.packet("01", 1500, "933", "190000001", 3, true), p.length));
        // One flipped bit in a body byte is enough to fail the CRC.
        p[10] ^= 1;
        assertFalse(codec.verifyCrc(p, p.length));
    }

    @Test
    public void decodeRequestBounds() throws Exception {
        byte[] p = Taximeter.packet("01", 1500, "933", "190000001", 7, false);
        assertTrue(codec.decodeRequest(p));
        assertEquals("01|000000001500|933|190000001", String.join("|", codec.operationType, codec.amount, codec.currency, codec.unp));
        // The same packet built with 16 instead of 7 as its fifth argument is refused.
        assertFalse(codec.decodeRequest(Taximeter.packet("01", 1500, "933", "190000001", 16, false)));
        byte[] none = p.clone();
        none[1] = 0;
        none[2] = 0; // length 0: no data
        assertFalse(codec.decodeRequest(none));
        byte[] past = p.clone();
        past[2] = (byte) (p.length - 2); // more data than the packet holds
        assertFalse(codec.decodeRequest(past));
        past[2] = (byte) (p.length - 3); // all of it up to the end
        assertTrue(codec.decodeRequest(past));
    }

    @Test
    public void encodedReplyDecodesBack() throws Exception {
        // Clearing the singleton gives this test an empty value store, so entries left by other
        // tests can't reach the reply.
        ErrorReporter.instance = null;
        ErrorReporter.getInstance().set(57171, "0");
        ErrorReporter.getInstance().set(57176, "263500000001");
        codec.decodeRequest(Taximeter.packet("01", 2500, "933", "190000001", 5, false));
        byte[] message = codec.buildMessage("01");
        byte[] reply = codec.encodeReply("01");
        assertTrue(codec.verifyCrc(reply, reply.length));
        assertEquals(0x02, reply[0]);
        assertEquals(0x03, reply[reply.length - 3]);
        assertTrue(codec.decodeRequest(reply));
        // After the reply is decoded, the codec's fields hold what the reply carried: 2 + 12 + 3 +
        // 9 = 26 characters, which must be the start of the built message.
        assertEquals(new String(Arrays.copyOf(message, 26), "ASCII"), codec.operationType + codec.amount + codec.currency + codec.unp);
        assertEquals("000000000002500263500000190000001", new String(message, "ASCII"));
    }
}

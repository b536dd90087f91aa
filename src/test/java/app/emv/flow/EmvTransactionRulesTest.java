package app.emv.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.card.reader.util.CardReaderUtils;
import app.data.ErrorReporter;
import emv.tlv.TlvTag;
import pinpad.device.AppFlags;

/** EmvTransaction's track parsing and its CVM results, on a reader that answers given data. */
@RunWith(RobolectricTestRunner.class)
public class EmvTransactionRulesTest {

    ErrorReporter values;

    /** A reader that gives the tracks and card tags it is made with. */
    static AppFlags reader(final String track1, final String track2, final byte[] tags) {
        return new AppFlags(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream()) {
            @Override
            public byte[] transceive(byte[] data) {
                if (data.length == 1 && data[0] == (byte) 0xD3) {
                    return track1.getBytes(StandardCharsets.ISO_8859_1);
                }
                if (data.length == 1 && data[0] == (byte) 0xD4) {
                    return track2.getBytes(StandardCharsets.ISO_8859_1);
                }
                return tags;
            }

            @Override
            public byte[] readTags(int[] wanted) {
                return tags;
            }
        };
    }

    static byte[] message(String flow) {
        return TlvTag.encodeAll(Arrays.asList(new TlvTag(0xC1, "0800"), new TlvTag(0xC2, "01"), new TlvTag(0xC3, flow),
                new TlvTag(0xC4, "0000")));
    }

    EmvTransaction transaction(AppFlags reader) {
        BluetoothLink.instance = null;
        EmvTransaction t = new EmvTransaction();
        t.cardChannel = reader;
        return t;
    }

    @Before
    public void setUp() {
        values = ErrorReporter.getInstance();
        values.clear();
        CardReaderUtils.resetReader();
    }

    @Test
    public void trackParsing() {
        EmvTransaction t = transaction(reader("%B4255190000001234^IVANOV/IVAN^2402201?",
                ";4255190000001234=24022010000000000000?", new byte[0]));
        t.readCardData(message("04"));
        assertEquals("************1234", values.get(57160));
        // YYMM to the month's last day, a leap year's February too
        assertEquals("240229", values.get(57161));
        assertEquals("IVANOV/IVAN", values.get(57162));
        // service code 201: a chip card read from its stripe, signature ("03"), no PIN asked
        assertEquals("ICCCard", values.get(57154));
        assertEquals("MagStripe", values.get(57155));
        assertEquals("03", values.getHexString(57199));
        assertFalse(t.pinRequested);

        t = transaction(reader("%B6011000000005555^A^2506120?", ";6011000000005555=25061200000000000000?", new byte[0]));
        t.readCardData(message("04"));
        assertEquals("250630", values.get(57161));
        assertEquals("MagStripeCard", values.get(57154));
        // service code x20: PIN, online PIN flags
        assertTrue(t.pinRequested);
        assertEquals("01", values.getHexString(57199));
    }

    private String iccCvm(String cvmResults) throws Exception {
        CardReaderUtils.resetReader();
        values.remove(57194);
        byte[] tags = TlvTag.encodeAll(Arrays.asList(new TlvTag(0x5F24, "281231"), new TlvTag(0x8C, "9F3403"),
                new TlvTag(0x9F34, cvmResults)));
        transaction(reader("", ";4255190000001234=28122010000?", tags)).processIccCvm(message("01"));
        return values.get(57156) + "/" + values.get(57157) + "/" + values.get(57194);
    }

    @Test
    public void processIccCvmResults() throws Exception {
        // plaintext or enciphered PIN checked by the card: verified
        assertEquals("OfflinePIN/ICC/8", iccCvm("010002"));
        assertEquals("OfflinePIN/ICC/8", iccCvm("410302"));
        assertEquals("OfflinePIN/ICC/8", iccCvm("040002"));
        // online PIN (as signature or no CVM): not verified by the card
        assertEquals("None/NotAuthenticated/4", iccCvm("420300"));
        // CVM failed (00): the card is to be presented again
        try {
            iccCvm("000000");
            fail();
        } catch (EmvTransaction.TransactionException e) {
            assertEquals(EmvTransaction.TransactionState.TryAgain, e.state);
        }
        // no 9F34 at all
        CardReaderUtils.resetReader();
        transaction(reader("", ";4255190000001234=28122010000?", new TlvTag(0x5F24, "281231").encode()))
                .processIccCvm(message("01"));
        assertEquals("None", values.get(57156));
    }

    @Test
    public void failedTagReadKeepsNoEarlierCard() {
        EmvTransaction t = transaction(reader("", ";4255190000001234=28122010000?",
                TlvTag.encodeAll(Arrays.asList(new TlvTag(0x8C, "9F3403"), new TlvTag(0x9F34, "010002")))));
        t.readCardData(message("01"));
        // the next read finds the pinpad link gone
        t.cardChannel = new AppFlags(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream());
        t.readCardData(message("01"));
        assertNull(t.cvmResults);
        assertFalse(values.contains(57168));
    }
}

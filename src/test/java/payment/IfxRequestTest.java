/*
 * Checks the IFX purchase request IfxMessageBuilder.buildIfx makes from the value store and the
 * card state in CardReaderUtils, one test per read and verify method, plus the TLV
 * Emv2ConfigAdapter builds from the configuration and one XmlElement.parse case. setUp logs in
 * without screens, drops the pinpad link and fills the order, a masked number and two bytes of key
 * 57163; purchase sets the four card fields, parses the message and asserts what all modes share.
 */
package payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldenia.mpos.config.Config;
import com.veldenia.mpos.config.Emv2ConfigAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.card.reader.util.CardReaderUtils;
import app.data.ErrorReporter;
import app.data.IfxMessageBuilder;
import app.data.XmlElement;
import app.emv.flow.BluetoothLink;
import bank.IfxNode;
import emv.tlv.TlvTag;

/** IfxMessageBuilder's purchase request for each card mode, and Emv2ConfigAdapter's TLV. */
@RunWith(RobolectricTestRunner.class)
public class IfxRequestTest {

    ErrorReporter values;

    @Before
    public void setUp() throws Exception {
        Fixture.loggedIn();
        // The request is built with no pinpad link present.
        BluetoothLink.instance = null;
        values = ErrorReporter.getInstance();
        Fixture.order("12.50", "30100003");
        values.set(57160, "************1234");
        // These two bytes come back in EncMagData as the hex text 1234.
        values.put(57163, new byte[] {0x12, 0x34});
    }

    private IfxNode purchase(String type, String read, String verify, String entity) {
        CardReaderUtils.setCardType(type);
        CardReaderUtils.setCardMode(read);
        CardReaderUtils.setCvmMethod(verify);
        CardReaderUtils.setCvmParty(entity);
        // Parsed back into nodes so fields are read by slash paths under TrnAddRq.
        IfxNode ifx = IfxNode.parse(IfxMessageBuilder.buildIfx(1));
        IfxNode rq = ifx.find("TrnAddRq");
        assertEquals("30100003", rq.get("NetworkTrnInfo/TerminalId"));
        // TerminalSubId must equal the configuration's RegID.
        assertEquals(Config.instance.getRegID(), rq.get("NetworkTrnInfo/TerminalSubId"));
        assertEquals("MerchandisePurchase", rq.get("TrnInfo/Operation"));
        assertEquals("OriginalPresentment", rq.get("TrnInfo/Function"));
        assertEquals("12.50", rq.get("TrnAmt/TrnTotalAmt/Amt"));
        assertEquals("BYN", rq.get("TrnAmt/TrnTotalAmt/CurCode"));
        assertEquals("1234", rq.get("EncMagData"));
        assertEquals(type, rq.get("IdentType"));
        assertEquals(read, rq.get("IdentReadMethod"));
        assertEquals(verify, rq.get("IdentVerifyMethod"));
        assertEquals(entity, rq.get("IdentVerifyEntity"));
        return rq;
    }

    @Test
    public void chipCarriesItsIccData() {
        values.set(57166, "VISA");
        values.putHex(57169, "A0000000031010");
        // putHex stores the hex as bytes, and the request gives the same hex back in ICCRqData.
        values.putHex(57168, "9F2608AABBCCDDEEFF0011");
        IfxNode rq = purchase("ICCCard", "ICC", "OfflinePIN", "ICC");
        assertEquals("A0000000031010", rq.get("ICCRqData/AppId"));
        assertEquals("9F2608AABBCCDDEEFF0011", rq.get("ICCRqData/ICCRelatedData"));
        // With offline PIN, PINBlock reads as empty text.
        assertEquals("", rq.get("PINBlock"));
    }

    @Test
    public void contactlessCarriesItsIccData() {
        // Contactless gets an ICCRqData node even though this test sets no AID or ICC data, since
        // loggedIn cleared the value store.
        assertTrue(purchase("ClessICC", "ClessICC", "None", "NotAuthenticated").find("ICCRqData") != null);
    }

    @Test
    public void stripeWithOnlinePinCarriesThePinBlock() {
        // The bytes of key 57164 come back as hex in PINBlock under OnlinePIN, and a stripe card
        // gets no ICCRqData.
        values.putHex(57164, "0102030405060708");
        IfxNode rq = purchase("MagStripeCard", "MagStripe", "OnlinePIN", "Authorizer");
        assertEquals("0102030405060708", rq.get("PINBlock"));
        assertTrue(rq.find("ICCRqData") == null);
    }

    @Test
    public void stripeWithSignatureCarriesTheSignature() {
        // The signature text of key 57184 is copied as is, and no PINBlock node is written.
        values.set(57184, "iVBORw0KGgo=");
        IfxNode rq = purchase("MagStripeCard", "MagStripe", "Signature", "Acceptor");
        assertEquals("iVBORw0KGgo=", rq.get("Signature"));
        assertFalse(rq.find("PINBlock") != null);
    }

    @Test
    public void adapterTlvOfOneApplicationAndOneKey() {
        Emv2ConfigAdapter adapter = new Emv2ConfigAdapter();
        // In the contact TLV, template E1 carries the application's tags, such as the EMV AID
        // 9F06, and E0 carries the terminal capabilities 9F33.
        byte[] contact = adapter.createContactConfig();
        TlvTag application = TlvTag.find(contact, 0xE1);
        assertEquals("A0000000031010", TlvTag.find(application.value, 0x9F06).getValueHex());
        assertEquals("01", TlvTag.find(application.value, 0xDFC004).getValueHex());
        assertEquals("008C", TlvTag.find(application.value, 0x9F09).getValueHex());
        assertEquals("E0F8C8", TlvTag.find(TlvTag.find(contact, 0xE0).value, 0x9F33).getValueHex());
        // Each key sits in an E2 template; the first is matched to the configuration's first
        // public key by RID hex and modulus length, with DFC319 as 01, while the createCAPK(true)
        // bytes yield no DFC319.
        byte[] keys = adapter.createCAPK(false);
        TlvTag key = TlvTag.find(keys, 0xE2);
        com.veldenia.mpos.config.EmvPublicKey first = Config.instance.getEmvConfig().getEmvPublicKeys().get(0);
        assertEquals(TlvTag.find(key.value, 0xDFC316).getValueHex(), app.ui2.HexUtil.toHex(first.getRidAsBinary(), true));
        assertEquals(first.getModulusAsBinary().length, TlvTag.find(key.value, 0xDFC317).value.length);
        assertEquals("01", TlvTag.find(key.value, 0xDFC319).getValueHex());
        assertTrue(TlvTag.find(adapter.createCAPK(true), 0xDFC319) == null);
    }

    @Test
    public void replyCutBeforeItsClosingTagGivesEmptyText() {
        // A reply cut after StatusCode, with no closing Status tag, parses to empty text without
        // throwing.
        assertEquals("", XmlElement.parse("Status", "<TrnAddRs><Status><StatusCode>0</StatusCode>").text);
    }
}

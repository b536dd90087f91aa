/*
 * Turns the app-wide Config.instance settings into binary TLV configuration messages for an EMV
 * kernel: CA public keys, contact and contactless setups for sales and for refunds, and display
 * prompt texts. The constructor reads currency, merchant and country values once into TlvTag
 * fields that the builders share. Each builder re-reads applications, parameter sets and limits on
 * every call. Every builder fills lists of TlvTag, encodes an inner list with TlvTag.encodeAll to
 * form the value of a constructed tag such as E4, E5, E0, E1, E2 or E6, and finally encodes the
 * outer list into the returned byte array. Builders do not call each other and write no fields, so
 * they can run in any order once the adapter exists.
 */
package com.veldenia.mpos.config;

import com.veldenia.mpos.config.emv2.MessageId;

import emv.tlv.TlvTag;
import app.ui2.HexUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;

/**
 * Output depends entirely on Config.instance. Values set in the constructor reflect the
 * configuration at construction time, while application, parameter and limit lists are fetched
 * again by each builder call.
 */
public class Emv2ConfigAdapter {

    // Configuration Version Tags
    // CLess Terminal Configuration
    public final String TAG_C1_ConfigurationVersion_CLESS = "00000007";

    // Contact Terminal Configuration
    public final String TAG_C1_ConfigurationVersion_CONTACT = "00000002";

    // C1_ReturnedOnlineTags_CONTACT
    public final String TAG_C1_ReturnedOnlineTags_CONTACT = "D1D29F029F039F26825F365F349F7C9F6E9F109F1A955F2A9A9C9F375F349F669F39DF029F339F275F245F2A5A56574F9F0684D3D4";
    // C2_ReturnedCompleteTags_CONTACT
    public final String TAG_C2_ReturnedCompleteTags_CONTACT = "D1D256579F6BD3D49F1C9F219F41849BDFDC9F029F039F26829F365F349F7C9F6E9F109F1A959A9C9F375F349F669F39DF029F339F275F245F2A5A9F0684D3D4";

    // C1_ReturnedOnlineTags_CLESS
    public final String TAG_C1_ReturnedOnlineTags_CLESS = "D1D29F029F039F26829F365F349F7C9F6E9F109F1A955F2A9A9C9F375F349F669F39DF029F339F275F245F2A5A56574F9F0684D3D4";
    // C2_ReturnedCompleteTags_CLESS
    public final String TAG_C2_ReturnedCompleteTags_CLESS = "D1D256579F6BD3D49F1C9F219F41849BDFDC9F029F039F26829F365F349F7C9F6E9F109F1A959A9C9F375F349F669F39DF029F339F275F245F2A5A9F0684D3D4";

    // value of the 9F40 additional terminal capabilities tag
    public final String TAG_9F40_AdditionalTerminalCapabilities = "6000803000";

    // Pre-generated TAGS
    public TlvTag mBerTlv_5F2A_TransactionCurrencyCode = null;
    /**
     * These TlvTag objects are created once and the same instances are appended to many tag lists
     * across the builders, so changing one changes every message that uses it.
     */
    public TlvTag mBerTlv_5F36_TransactionCurrencyExponent = null;
    public TlvTag mBerTlv_9F1A_TerminalCountryCode = null;
    /**
     * Used only in kernel 3 E1 entries, for both sales and refunds; its value is a constant set in
     * the constructor, not read from Config.
     */
    public TlvTag mBerTlv_9F1B_TerminalFloorLimit = null;
    public TlvTag mBerTlv_9F35_TerminalType = null;
    public TlvTag mBerTlv_9F33_TerminalCapabilities = null;
    public TlvTag mBerTlv_9F40_AdditionalTerminalCapabilities = null;
    /**
     * Used only as the default UDOL entry of kernel 2 applications, in both the sales and the
     * refund contactless builders.
     */
    public TlvTag mBerTlv_DF811A_DefaultUDOL = null;


    /**
     * Config.instance and its currency and merchant objects must be ready before construction,
     * since each getter is called on them directly and any failure aborts construction. A later
     * change to those settings reaches the builders only through a new adapter.
     */
    public Emv2ConfigAdapter() {

        // The binary currency code goes only into the two contact E0 blocks; the exponent below
        // goes only into the two contactless E0 blocks.
        mBerTlv_5F2A_TransactionCurrencyCode = new TlvTag(0x5F2A,
                Config.instance.getCurrency().getCodeAsBinary());

        mBerTlv_5F36_TransactionCurrencyExponent = new TlvTag(0x5F36,
                Config.instance.getCurrency().getExponentAsBinary());

        // Terminal type is passed as a string while capabilities are passed as bytes; both TlvTag
        // constructors are used side by side throughout this class.
        mBerTlv_9F35_TerminalType = new TlvTag(0x9F35,
                Config.instance.getMerchantConfig().getTerminalTypeAsString());

        // These merchant capabilities feed the sales builders. Both refund builders write a fixed
        // 9F33 value instead, though kernel 2 refund entries still derive DF8117 and DF811F from
        // this field.
        mBerTlv_9F33_TerminalCapabilities = new TlvTag(0x9F33,
                Config.instance.getMerchantConfig()
                        .getTerminalCapabilitiesAsBinary());

        // Built from the class constant, so additional capabilities are identical for every
        // merchant.
        mBerTlv_9F40_AdditionalTerminalCapabilities = new TlvTag(0x9F40,
                TAG_9F40_AdditionalTerminalCapabilities);

        // The country code comes straight from Config and appears in the E0 block of all four
        // configuration builders.
        mBerTlv_9F1A_TerminalCountryCode = new TlvTag(0x9F1A,
                Config.instance.getTerminalCountryCode());

        mBerTlv_9F1B_TerminalFloorLimit = new TlvTag(0x9F1B, "00000000");

        // 0xDf811A and 0xDF811A are the same number, because Java hex literals ignore letter case.
        mBerTlv_DF811A_DefaultUDOL = new TlvTag(0xDf811A, "9F6A04");
    }

    /**
     * Builds the CA public key message: an E4 version block, then one E2 block per configured key
     * holding its RID, index, modulus, exponent and check value. When removeCAPK is true, DFC319
     * is left out of every key block; this is the only difference between the two modes. With no
     * configured keys, the result holds only the version block.
     */
    public byte[] createCAPK(boolean removeCAPK) {
        // create the public keys TTL message
        List<TlvTag> pks = new LinkedList<TlvTag>();

        // add version tag
        TlvTag verTag = new TlvTag(0xc1, "00000001");
        // The C1 version is encoded first and then nested as the value of E4, so E4 has a single
        // child. This wrapping opens every builder except createPromptMessages, which puts E4
        // last.
        pks.add(new TlvTag(0xe4, verTag.encode()));

        List<EmvPublicKey> epkList = Config.instance.getEmvConfig()
                .getEmvPublicKeys();

        // Keys are written in the order the configured list returns them.
        for (EmvPublicKey pk : epkList) {
            List<TlvTag> epk = new LinkedList<TlvTag>();
            epk.add(new TlvTag(0xdfc316, pk.getRidAsBinary()));
            epk.add(new TlvTag(0x9f22, pk.getKeyIndexAsBinary()));
            epk.add(new TlvTag(0xdfc317, pk.getModulusAsBinary()));
            epk.add(new TlvTag(0xdfc318, pk.getExponentAsBinary()));
            if (removeCAPK == false)
                epk.add(new TlvTag(0xdfc319, "01"));
            epk.add(new TlvTag(0xdfc31a, pk.getCheckValueAsBinary()));
            // Each key's fields are encoded together so that E2 wraps them as one value; adding
            // them straight to pks would flatten them into the outer list.
            pks.add(new TlvTag(0xe2, TlvTag.encodeAll(epk)));
        }
        return TlvTag.encodeAll(pks);
    }

    /**
     * Builds the contact sales configuration as top-level blocks in fixed order: E4 version, E5
     * lists of tags returned online and on completion, E0 terminal settings, then one E1 per
     * configured application. An empty application list yields only the first three blocks.
     */
    public byte[] createContactConfig() {
        // create the contact configuration TTL message
        List<TlvTag> ttl = new LinkedList<TlvTag>();

        // add version tag
        TlvTag verTag = new TlvTag(0xc1, TAG_C1_ConfigurationVersion_CONTACT);
        ttl.add(new TlvTag(0xe4, verTag.encode()));

        // add Terminal tags
        // 1.C1_ReturnedOnlineTags
        // 2.C2_ReturnedCompleteTags
        List<TlvTag> tags = new LinkedList<TlvTag>();

        // The returned-tag lists are long hex constants passed whole as the C1 and C2 values; the
        // tags to be reported live inside these strings.
        TlvTag C1_ReturnedOnlineTags_CONTACT = new TlvTag(0xc1,
                TAG_C1_ReturnedOnlineTags_CONTACT);

        tags.add(C1_ReturnedOnlineTags_CONTACT);

        TlvTag C2_ReturnedCompleteTags_CONTACT = new TlvTag(0xc2,
                TAG_C2_ReturnedCompleteTags_CONTACT);

        tags.add(C2_ReturnedCompleteTags_CONTACT);
        // E5 wraps both lists as one encoded value, so these C1 and C2 are children of E5 and
        // separate from the C1 inside E4.
        ttl.add(new TlvTag(0xe5, TlvTag.encodeAll(tags)));

        // add terminal configuration
        tags = new LinkedList<TlvTag>();

        // 1_TerminalType
        tags.add(mBerTlv_9F35_TerminalType);

        // 2_TerminalCapabilities and AdditionalTerminalCapabilities
        tags.add(mBerTlv_9F33_TerminalCapabilities);
        // In the contact E0, additional capabilities follow capabilities directly. The contactless
        // E0 omits 9F40, and kernel 3 entries carry it in their E1 block instead.
        tags.add(mBerTlv_9F40_AdditionalTerminalCapabilities);

        // 3_TransactionCurrencyCode
        tags.add(mBerTlv_5F2A_TransactionCurrencyCode);

        // 4_CountryCode
        tags.add(mBerTlv_9F1A_TerminalCountryCode);

        // E0 must be encoded before tags is reassigned; the same variable is reused for each
        // application below.
        ttl.add(new TlvTag(0xe0, TlvTag.encodeAll(tags)));

        // add apps
        List<EmvApplication> apps = Config.instance.getEmvConfig()
                .getEmvApplications();
        List<EmvParam> params = Config.instance.getEmvConfig().getEmvParams();

        for (EmvApplication app : apps) {
            // A fresh list per application keeps the tags of one E1 block out of the next.
            tags = new LinkedList<TlvTag>();
            // 1_EMVApplicationSelectionIndicator
            tags.add(new TlvTag(0xdfc004, HexUtil.hexToBytes(app.isPartialSelect() ? "01" : "00")));

            // 2_C9_EMVApplicationIdentifier
            tags.add(new TlvTag(0x9f06, app.getAidAsBinary()));

            // 3_C6_TerminalCapabilities
            tags.add(mBerTlv_9F33_TerminalCapabilities);

            // 4_C9_EMVApplicationVersion
            tags.add(new TlvTag(0x9f09, app.getVersion()));

            // getEmvParamIdx is a zero-based index into params, and several applications may share
            // one parameter set. A null index throws on intValue and an out-of-range index throws
            // IndexOutOfBoundsException; either aborts the whole build instead of skipping the
            // application.
            EmvParam ep = params.get(app.getEmvParamIdx().intValue());

            // 5_C9_TACDenial
            tags.add(new TlvTag(0xdfc001, ep.getTacDenialAsBinary()));

            // 6_C9_TACOnline
            tags.add(new TlvTag(0xdfc002, ep.getTacOnlineAsBinary()));

            // 7_C9_TACDefault
            tags.add(new TlvTag(0xdfc003, ep.getTacDefaultAsBinary()));

            // 8 C9 TDOL
            tags.add(new TlvTag(0xdfc005, ep.getTdolAsBinary()));

            // 9 C9 DDOL
            tags.add(new TlvTag(0xdfc006, ep.getDdolAsBinary()));

            // 10
            tags.add(new TlvTag(0x9f53, "52"));

            // 11
            tags.add(new TlvTag(0xdfc004, "01"));

            // Each application becomes its own E1 block, in the order getEmvApplications returns
            // them.
            ttl.add(new TlvTag(0xe1, TlvTag.encodeAll(tags)));
        }

        // The outer list is encoded last, so the array holds the top-level blocks back to back
        // with no further wrapper.
        return TlvTag.encodeAll(ttl);
    }

    /**
     * Builds the contactless sales configuration: E4 version, E0 terminal settings, E5
     * returned-tag lists, then E1 blocks only for applications whose kernel identifier is 2 or 3.
     * Unlike the contact builder, E0 comes before E5 and carries the currency exponent instead of
     * the currency code.
     */
    public byte[] createContactlessConfig() {
        // create the contactless configuration TTL message
        List<TlvTag> ttl = new LinkedList<TlvTag>();

        // add version tag
        TlvTag verTag = new TlvTag(0xc1, TAG_C1_ConfigurationVersion_CLESS);
        ttl.add(new TlvTag(0xe4, verTag.encode()));

        // add terminal configuration
        List<TlvTag> tags = new LinkedList<TlvTag>();

        // 1_TerminalType
        tags.add(mBerTlv_9F35_TerminalType);

        // 1_TerminalExponent
        tags.add(mBerTlv_5F36_TransactionCurrencyExponent);

        // 2_C6_TerminalCapabilities
        tags.add(mBerTlv_9F33_TerminalCapabilities);


        // 2_C6_CountryCode
        tags.add(mBerTlv_9F1A_TerminalCountryCode);

        // E0 is encoded before tags is reassigned for the E5 lists and then for each application.
        ttl.add(new TlvTag(0xe0, TlvTag.encodeAll(tags)));

        // add returning tags values
        // 1.C1_ReturnedOnlineTags
        // 2.C2_ReturnedCompleteTags
        tags = new LinkedList<TlvTag>();

        tags.add(new TlvTag(0xc1, TAG_C1_ReturnedOnlineTags_CLESS));
        tags.add(new TlvTag(0xc2, TAG_C2_ReturnedCompleteTags_CLESS));

        ttl.add(new TlvTag(0xe5, TlvTag.encodeAll(tags)));

        // create and save application to this list
        List<EmvApplication> apps = Config.instance.getEmvConfig()
                .getEmvApplications();
        List<EmvParam> params = Config.instance.getEmvConfig().getEmvParams();

        // Limits are selected per application through getLimitIdx and parameter sets through
        // getEmvParamIdx; both indexes must stay in step with the lists held in Config.
        List<ContactlessLimit> limits = Config.instance.getClessLimits();

        for (EmvApplication app : apps) {
            // tags is replaced for each application, so tags gathered for a skipped kernel are
            // dropped with the list.
            tags = new LinkedList<TlvTag>();

            // each application has different kernel:
            // 1_ContactlessKernelIdentifier
            TlvTag clkid = new TlvTag(0xdf810c,
                    app.getContactlessKernelAsBinary());

            // 2_C9_EMVApplicationIdentifier
            TlvTag aid = new TlvTag(0x9f06, app.getAidAsBinary());

            // The limit is fetched and parsed before the kernel switch. An application with an
            // unsupported kernel still needs a valid limit index and numeric amounts, or the whole
            // build fails.
            ContactlessLimit l = limits.get(app.getLimitIdx().intValue());

            // Amounts are zero-padded to 12 decimal digits; for example, "15000" becomes
            // "000000015000". Long.parseLong throws NumberFormatException on a null, empty or
            // non-numeric string.
            String rlimit = String.format("%012d",
                    Long.parseLong(l.getMaxAmount()));
            // The no-CVM limit is kept both as a long, for the 4-byte kernel 3 value, and as the
            // same 12-digit string, for kernel 2.
            long rwolimit = Long.parseLong(l.getMaxAmountWoCV());
            String wolimit = String.format("%012d", rwolimit);

            // Only 0x02 and 0x03 produce an E1 block; any other identifier falls to default.
            switch (clkid.valueAsInt()) {
                // Kernel 3 entries carry the shared additional capabilities and floor limit, the
                // AID and kernel id, merchant capabilities and fixed DFC3xx values, then the
                // qualifier and the 4-byte no-CVM limit.
                case 0x03: { // Kernel 3 (Visa)
                    // add terminal capabilities
                    tags.add(mBerTlv_9F40_AdditionalTerminalCapabilities);
                    tags.add(mBerTlv_9F1B_TerminalFloorLimit);


                    // 2_C9_EMVApplicationIdentifier
                    tags.add(aid);

                    tags.add(clkid);

                    tags.add(mBerTlv_9F33_TerminalCapabilities);

                    tags.add(new TlvTag(0xdfc303, "01"));

                    tags.add(new TlvTag(0xdfc309, "00"));

                    tags.add(new TlvTag(0xdfc30a, "01"));

                    tags.add(new TlvTag(0xdfc307, "00"));

                    // TerminalTransactionQualifier
                    tags.add(new TlvTag(0x9f66, app.getTerminalTransactionQualifier()));

                    // lower 4 bytes of the limit without CVM, big endian
                    ByteBuffer ab = ByteBuffer.allocate(Long.SIZE / Byte.SIZE)
                            .order(ByteOrder.BIG_ENDIAN);
                    // Worked example: rwolimit 5000 is written as 00 00 00 00 00 00 13 88, and
                    // copying from offset 4 keeps 00 00 13 88. Amounts of 2^32 or more keep only
                    // their low 32 bits.
                    ab.putLong(rwolimit);

                    byte[] bwolimit = new byte[4];
                    System.arraycopy(ab.array(), 4, bwolimit, 0, bwolimit.length);

                    // The four raw bytes are passed as a byte array, so this limit is binary
                    // rather than the 12-digit form used by kernel 2.
                    tags.add(new TlvTag(0xdfc30e, bwolimit));

                    break;
                }

                // Kernel 2 entries combine fixed DF81xx settings with the limits and capability
                // bytes, then branch on the AID for the values that differ. Only the exact hex
                // strings below match; every other kernel 2 AID takes the last branch.
                case 0x02: { // Kernel 2 (Mastercard)
                    // 2_C6_TerminalCapabilities
                    tags.add(mBerTlv_9F33_TerminalCapabilities);

                    tags.add(aid);

                    // fixed values
                    tags.add(new TlvTag(0xdf8130, "0D"));

                    // A fixed hex table used unchanged as the DF8131 value in both kernel 2
                    // builders.
                    tags.add(new TlvTag(0xdf8131,
                            "00080000080020000004000004002000000100000100200000020000020020000000000000000700"));

                    // Default UDOL
                    tags.add(mBerTlv_DF811A_DefaultUDOL);

                    // ContactlessKernelIdentifier
                    tags.add(clkid);

                    tags.add(new TlvTag(0x9f6d, "0001"));

                    tags.add(new TlvTag(0xdf8123, "000000000000"));

                    // maximum amount
                    tags.add(new TlvTag(0xdf8124, rlimit));

                    // The same 12-digit maximum amount is sent under both DF8124 and DF8125.
                    tags.add(new TlvTag(0xdf8125, rlimit));

                    // TerminalType
                    tags.add(mBerTlv_9F35_TerminalType);

                    // maximum amount without CVM
                    tags.add(new TlvTag(0xdf8126, wolimit));

                    tags.add(new TlvTag(0x9f7e, "01"));

                    tags.add(new TlvTag(0x9f1c, ""));

                    // first and third byte of the terminal capabilities
                    tags.add(new TlvTag(0xdf8117, HexUtil.encodeHex(mBerTlv_9F33_TerminalCapabilities.value,
                            0, 1, true)));

                    // Both bytes come from the merchant capabilities field, so a change to the
                    // constructor's 9F33 also changes these two kernel 2 values.
                    tags.add(new TlvTag(0xdf811f, HexUtil.encodeHex(mBerTlv_9F33_TerminalCapabilities.value,
                            2, 1, true)));

                    // Only the final branch reads ep. The lookup still runs for every kernel 2
                    // application, so a bad parameter index fails the build even for the two
                    // matched AIDs.
                    EmvParam ep = params.get(app.getEmvParamIdx().intValue());

                    // equals is case-sensitive, so a match depends on valueAsHex yielding the same
                    // uppercase form as these literals.
                    if (aid.valueAsHex().equals("A0000000041010")) { // Mastercard
                        tags.add(new TlvTag(0xdf811b, "20"));

                        tags.add(new TlvTag(0xdf811e, "30"));

                        tags.add(new TlvTag(0xdf812c, "00"));

                        tags.add(new TlvTag(0xdf8118, "60"));
                        tags.add(new TlvTag(0xdf8119, "08"));


                        // TAC default, denial, online
                        tags.add(new TlvTag(0xdf8120, "F45084800C"));
                        tags.add(new TlvTag(0xdf8121, "0000000000"));
                        tags.add(new TlvTag(0xdf8122, "F45084800C"));

                        tags.add(new TlvTag(0x9f1d, "6C00000000000000"));



                    } else if (aid.valueAsHex().equals("A0000000043060")) // Maestro
                    {
                        tags.add(new TlvTag(0xdf811b, "A0"));

                        tags.add(new TlvTag(0xdf811e, "20"));

                        tags.add(new TlvTag(0xdf812c, "00"));

                        tags.add(new TlvTag(0xdf8118, "40"));
                        tags.add(new TlvTag(0xdf8119, "08"));

                        // TAC default, denial, online
                        tags.add(new TlvTag(0xdf8120, "F45004800C"));
                        tags.add(new TlvTag(0xdf8121, "0000800000"));
                        tags.add(new TlvTag(0xdf8122, "F45004800C"));

                        tags.add(new TlvTag(0x9f1d, "4C00800000000000"));

                    } else {

                        // The remaining AIDs get the same fixed values as the first branch except
                        // the TACs. These come from the parameter set as hex strings, in the order
                        // default, denial, online, whereas the contact E1 list writes denial
                        // first.
                        tags.add(new TlvTag(0xdf811b, "20"));

                        tags.add(new TlvTag(0xdf811e, "30"));

                        tags.add(new TlvTag(0xdf812c, "00"));

                        tags.add(new TlvTag(0xdf8118, "60"));
                        tags.add(new TlvTag(0xdf8119, "08"));

                        // TAC default, denial, online
                        tags.add(new TlvTag(0xdf8120, HexUtil.toHex(ep.getTacDefaultAsBinary())));
                        tags.add(new TlvTag(0xdf8121, HexUtil.toHex(ep.getTacDenialAsBinary())));
                        tags.add(new TlvTag(0xdf8122, HexUtil.toHex(ep.getTacOnlineAsBinary())));

                        tags.add(new TlvTag(0x9f1d, "6C00000000000000"));

                    }
                }
                // This break ends case 0x02; that case's braces close just above it.
                break;

                // continue skips the E1 add below, so applications with other kernels leave
                // nothing in the output.
                default:
                    // other kernels are not configured
                    continue;
            }

            // save config
            ttl.add(new TlvTag(0xe1, TlvTag.encodeAll(tags)));
        }

        // The result holds the four header blocks followed by the E1 blocks of kernel 2 and 3
        // applications only.
        return TlvTag.encodeAll(ttl);
    }

    /**
     * Builds the contact refund configuration with the same block layout and tag order as
     * createContactConfig. The differences are a fixed 9F33 value in E0 and in every E1 block, and
     * DFC001 fixed to FFFFFFFFFF instead of the parameter set's denial TAC.
     */
    public byte[] createRefundContactConfig() {
        // create the contact refund configuration TTL message
        List<TlvTag> ttl = new LinkedList<TlvTag>();

        // add version tag
        TlvTag verTag = new TlvTag(0xc1, TAG_C1_ConfigurationVersion_CONTACT);
        ttl.add(new TlvTag(0xe4, verTag.encode()));

        // add Terminal tags
        // 1.C1_ReturnedOnlineTags
        // 2.C2_ReturnedCompleteTags
        List<TlvTag> tags = new LinkedList<TlvTag>();

        TlvTag C1_ReturnedOnlineTags_CONTACT = new TlvTag(0xc1,
                TAG_C1_ReturnedOnlineTags_CONTACT);

        tags.add(C1_ReturnedOnlineTags_CONTACT);

        TlvTag C2_ReturnedCompleteTags_CONTACT = new TlvTag(0xc2,
                TAG_C2_ReturnedCompleteTags_CONTACT);

        tags.add(C2_ReturnedCompleteTags_CONTACT);
        ttl.add(new TlvTag(0xe5, TlvTag.encodeAll(tags)));

        // add terminal configuration
        tags = new LinkedList<TlvTag>();

        // 1_TerminalType
        tags.add(mBerTlv_9F35_TerminalType);

        // 2_TerminalCapabilities (fixed for refunds) and AdditionalTerminalCapabilities
        tags.add(new TlvTag(0x9f33, HexUtil.hexToBytes("6008C8")));
        // The E0 block otherwise matches the sales contact E0 tag for tag.
        tags.add(mBerTlv_9F40_AdditionalTerminalCapabilities);


        // 3_TransactionCurrencyCode
        tags.add(mBerTlv_5F2A_TransactionCurrencyCode);

        // 4_CountryCode
        tags.add(mBerTlv_9F1A_TerminalCountryCode);

        ttl.add(new TlvTag(0xe0, TlvTag.encodeAll(tags)));

        // add apps
        List<EmvApplication> apps = Config.instance.getEmvConfig()
                .getEmvApplications();
        List<EmvParam> params = Config.instance.getEmvConfig().getEmvParams();

        // Each E1 list keeps the tag order of createContactConfig, so a layout change in one
        // usually needs the same change in the other.
        for (EmvApplication app : apps) {
            tags = new LinkedList<TlvTag>();
            // 1_EMVApplicationSelectionIndicator
            tags.add(new TlvTag(0xdfc004, HexUtil.hexToBytes(app.isPartialSelect() ? "01" : "00")));

            // 2_C9_EMVApplicationIdentifier
            tags.add(new TlvTag(0x9f06, app.getAidAsBinary()));

            // 3_C6_TerminalCapabilities
            tags.add(new TlvTag(0x9f33, HexUtil.hexToBytes("6008C8")));

            // 4_C9_EMVApplicationVersion
            tags.add(new TlvTag(0x9f09, app.getVersion()));

            // ep still supplies the online and default TACs, TDOL and DDOL; only the denial TAC
            // ignores it.
            EmvParam ep = params.get(app.getEmvParamIdx().intValue());

            // 5_C9_TACDenial
            tags.add(new TlvTag(0xdfc001, "FFFFFFFFFF"));

            // 6_C9_TACOnline
            tags.add(new TlvTag(0xdfc002, ep.getTacOnlineAsBinary()));

            // 7_C9_TACDefault
            tags.add(new TlvTag(0xdfc003, ep.getTacDefaultAsBinary()));

            // 8 C9 TDOL
            tags.add(new TlvTag(0xdfc005, ep.getTdolAsBinary()));

            // 9 C9 DDOL
            tags.add(new TlvTag(0xdfc006, ep.getDdolAsBinary()));

            // 10
            tags.add(new TlvTag(0x9f53, "52"));

            // 11
            tags.add(new TlvTag(0xdfc004, "01"));

            ttl.add(new TlvTag(0xe1, TlvTag.encodeAll(tags)));
        }

        return TlvTag.encodeAll(ttl);
    }

    /**
     * Builds the contactless refund configuration with the same layout as createContactlessConfig.
     * E0 carries a fixed 9F33 and neither kernel's E1 block includes 9F33. Kernel 3 entries add
     * DFC30C and DFC30D. Every kernel 2 branch uses FFFFFFFFFF for DF8121, 00 for DF811E and 08
     * for DF8118.
     */
    public byte[] createRefundContactlessConfig() {
        // create the contactless refund configuration TTL message
        List<TlvTag> ttl = new LinkedList<TlvTag>();

        // add version tag
        TlvTag verTag = new TlvTag(0xc1, TAG_C1_ConfigurationVersion_CLESS);
        ttl.add(new TlvTag(0xe4, verTag.encode()));

        // add terminal configuration
        List<TlvTag> terminalTags = new LinkedList<TlvTag>();

        // 1_TerminalType
        terminalTags.add(mBerTlv_9F35_TerminalType);

        // 1_TerminalExponent
        terminalTags.add(mBerTlv_5F36_TransactionCurrencyExponent);

        // 2_C6_TerminalCapabilities
        terminalTags.add(new TlvTag(0x9f33, HexUtil.hexToBytes("6008C8")));

        // 2_C6_CountryCode
        terminalTags.add(mBerTlv_9F1A_TerminalCountryCode);

        ttl.add(new TlvTag(0xe0, TlvTag.encodeAll(terminalTags)));

        // add returning tags values
        // 1.C1_ReturnedOnlineTags
        // 2.C2_ReturnedCompleteTags
        List<TlvTag> tags = new LinkedList<TlvTag>();

        tags.add(new TlvTag(0xc1, TAG_C1_ReturnedOnlineTags_CLESS));
        tags.add(new TlvTag(0xc2, TAG_C2_ReturnedCompleteTags_CLESS));

        ttl.add(new TlvTag(0xe5, TlvTag.encodeAll(tags)));

        // create and save application to this list
        List<EmvApplication> apps = Config.instance.getEmvConfig()
                .getEmvApplications();
        List<EmvParam> params = Config.instance.getEmvConfig().getEmvParams();

        List<ContactlessLimit> limits = Config.instance.getClessLimits();

        for (EmvApplication app : apps) {
            tags = new LinkedList<TlvTag>();

            // each application has different kernel:
            // 1_ContactlessKernelIdentifier
            TlvTag clkid = new TlvTag(0xdf810c,
                    app.getContactlessKernelAsBinary());

            // 2_C9_EMVApplicationIdentifier
            TlvTag aid = new TlvTag(0x9f06, app.getAidAsBinary());

            // As in the sales builder, the limit is parsed before the kernel check, so every
            // application needs a valid limit index and numeric amounts.
            ContactlessLimit l = limits.get(app.getLimitIdx().intValue());

            String rlimit = String.format("%012d",
                    Long.parseLong(l.getMaxAmount()));
            long rwolimit = Long.parseLong(l.getMaxAmountWoCV());
            String wolimit = String.format("%012d", rwolimit);

            // Dispatch matches the sales builder: 0x03 and 0x02 produce E1 blocks, and every other
            // value is skipped by continue.
            switch (clkid.valueAsInt()) {
                case 0x03: { // Kernel 3 (Visa)
                    // add terminal capabilities
                    tags.add(mBerTlv_9F40_AdditionalTerminalCapabilities);
                    tags.add(mBerTlv_9F1B_TerminalFloorLimit);


                    // 2_C9_EMVApplicationIdentifier
                    tags.add(aid);

                    tags.add(clkid);

                    // goes to the terminal list, which is already encoded above
                    terminalTags.add(new TlvTag(0x9f33, HexUtil.hexToBytes("6008C8")));

                    tags.add(new TlvTag(0xdfc303, "01"));

                    tags.add(new TlvTag(0xdfc309, "00"));

                    tags.add(new TlvTag(0xdfc30a, "01"));

                    tags.add(new TlvTag(0xdfc307, "00"));

                    // DFC30C and DFC30D appear only in refund kernel 3 entries; both are fixed hex
                    // strings, not derived from the configured limits.
                    tags.add(new TlvTag(0xdfc30c, "05F5E100"));

                    tags.add(new TlvTag(0xdfc30d, "00000000"));

                    // TerminalTransactionQualifier
                    tags.add(new TlvTag(0x9f66, app.getTerminalTransactionQualifier()));

                    // lower 4 bytes of the limit without CVM, big endian
                    ByteBuffer ab = ByteBuffer.allocate(Long.SIZE / Byte.SIZE)
                            .order(ByteOrder.BIG_ENDIAN);
                    // The same truncation applies as in the sales builder: only the low four bytes
                    // of the no-CVM limit reach DFC30E.
                    ab.putLong(rwolimit);

                    byte[] bwolimit = new byte[4];
                    System.arraycopy(ab.array(), 4, bwolimit, 0, bwolimit.length);

                    tags.add(new TlvTag(0xdfc30e, bwolimit));

                    break;
                }

                case 0x02: { // Kernel 2 (Mastercard)
                    // goes to the terminal list, which is already encoded above
                    terminalTags.add(new TlvTag(0x9f33, HexUtil.hexToBytes("6008C8")));

                    tags.add(aid);

                    // fixed values
                    tags.add(new TlvTag(0xdf8130, "0D"));

                    tags.add(new TlvTag(0xdf8131,
                            "00080000080020000004000004002000000100000100200000020000020020000000000000000700"));

                    // Default UDOL
                    tags.add(mBerTlv_DF811A_DefaultUDOL);

                    // ContactlessKernelIdentifier
                    tags.add(clkid);

                    tags.add(new TlvTag(0x9f6d, "0001"));

                    tags.add(new TlvTag(0xdf8123, "000000000000"));

                    // maximum amount
                    tags.add(new TlvTag(0xdf8124, rlimit));

                    tags.add(new TlvTag(0xdf8125, rlimit));

                    // TerminalType
                    tags.add(mBerTlv_9F35_TerminalType);

                    // maximum amount without CVM
                    tags.add(new TlvTag(0xdf8126, wolimit));

                    tags.add(new TlvTag(0x9f7e, "01"));

                    tags.add(new TlvTag(0x9f1c, ""));

                    // first and third byte of the terminal capabilities
                    tags.add(new TlvTag(0xdf8117, HexUtil.encodeHex(mBerTlv_9F33_TerminalCapabilities.value,
                            0, 1, true)));

                    tags.add(new TlvTag(0xdf811f, HexUtil.encodeHex(mBerTlv_9F33_TerminalCapabilities.value,
                            2, 1, true)));

                    // Only the final branch reads ep, and only for the default and online TACs.
                    EmvParam ep = params.get(app.getEmvParamIdx().intValue());

                    // Across the three AID branches, the refund values differ only in DF811B, the
                    // TAC default and online pair, and 9F1D.
                    if (aid.valueAsHex().equals("A0000000041010")) { // Mastercard
                        tags.add(new TlvTag(0xdf811b, "20"));

                        tags.add(new TlvTag(0xdf811e, "00"));

                        tags.add(new TlvTag(0xdf812c, "00"));

                        tags.add(new TlvTag(0xdf8118, "08"));
                        tags.add(new TlvTag(0xdf8119, "08"));


                        // TAC default, denial, online
                        tags.add(new TlvTag(0xdf8120, "F45084800C"));
                        tags.add(new TlvTag(0xdf8121, "FFFFFFFFFF"));
                        tags.add(new TlvTag(0xdf8122, "F45084800C"));

                        tags.add(new TlvTag(0x9f1d, "6C00000000000000"));



                    } else if (aid.valueAsHex().equals("A0000000043060")) // Maestro
                    {
                        tags.add(new TlvTag(0xdf811b, "A0"));

                        tags.add(new TlvTag(0xdf811e, "00"));

                        tags.add(new TlvTag(0xdf812c, "00"));

                        tags.add(new TlvTag(0xdf8118, "08"));
                        tags.add(new TlvTag(0xdf8119, "08"));

                        // TAC default, denial, online
                        tags.add(new TlvTag(0xdf8120, "F45004800C"));
                        tags.add(new TlvTag(0xdf8121, "FFFFFFFFFF"));
                        tags.add(new TlvTag(0xdf8122, "F45004800C"));

                        tags.add(new TlvTag(0x9f1d, "4C00800000000000"));

                    } else {

                        tags.add(new TlvTag(0xdf811b, "20"));

                        tags.add(new TlvTag(0xdf811e, "00"));

                        tags.add(new TlvTag(0xdf812c, "00"));

                        tags.add(new TlvTag(0xdf8118, "08"));
                        tags.add(new TlvTag(0xdf8119, "08"));

                        // TAC default, denial, online
                        tags.add(new TlvTag(0xdf8120, HexUtil.toHex(ep.getTacDefaultAsBinary())));
                        tags.add(new TlvTag(0xdf8121, "FFFFFFFFFF"));
                        tags.add(new TlvTag(0xdf8122, HexUtil.toHex(ep.getTacOnlineAsBinary())));

                        tags.add(new TlvTag(0x9f1d, "6C00000000000000"));

                    }
                }
                // This break ends case 0x02 and leads to the E1 add below.
                break;

                default:
                    // other kernels are not configured
                    continue;
            }

            // save config
            ttl.add(new TlvTag(0xe1, TlvTag.encodeAll(tags)));
        }

        // The output keeps the sales contactless block order: E4, E0, E5, then the E1 entries.
        return TlvTag.encodeAll(ttl);
    }

    /**
     * Builds the display prompt message: C1 04, then one C0 entry per message id, built by
     * HexUtil.buildPacket from the id, a byte of 1 and the text, all wrapped in E6. An E4 version
     * block follows. Unlike the other builders, the version block comes after the content.
     */
    public byte[] createPromptMessages() {
        List<TlvTag> pms = new LinkedList<TlvTag>();
        // This C1 sits inside E6 and is separate from the C1 carried by the E4 block at the end.
        pms.add(new TlvTag(0xC1, "04"));

        // add text encodings
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.EMV_UI_NOT_WORKING, (byte)1, " Неисправность!\n **************")));
        // Texts use \n to split two display lines and leading spaces to shift each line; several
        // ids reuse the same text.
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.EMV_UI_APPROVED, (byte)1, "   Одобрено\n    банком")));
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.EMV_UI_DECLINED, (byte)1, "   Отклонено")));
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.EMV_UI_PLEASE_ENTER_PIN, (byte)1, "    Введите\n    ПИН-код")));
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.EMV_UI_ERROR_PROCESSING, (byte)1, " Ошибка чтения\n карты")));
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.EMV_UI_REMOVE_CARD, (byte)1, "    Возьмите\n    карточку")));
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.EMV_UI_IDLE, (byte)1, "")));
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.EMV_UI_PRESENT_CARD, (byte)1, "   Предъявите\n    карточку")));
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.EMV_UI_PROCESSING, (byte)1, "   Подождите,\n   пожалуйста")));
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.EMV_UI_CARD_READ_OK_REMOVE, (byte)1, "    Возьмите\n    карточку")));
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.EMV_UI_TRY_OTHER_INTERFACE, (byte)1, "Выберите другой\n   интерфейс")));
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.EMV_UI_CARD_COLLISION, (byte)1, "   Обнаружено\nболее 1 карты")));
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.EMV_UI_SIGN_APPROVED, (byte)1, "    Подпись\n  подтверждена")));
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.EMV_UI_ONLINE_AUTHORISATION, (byte)1, "   Подождите,\n   пожалуйста")));
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.EMV_UI_TRY_OTHER_CARD, (byte)1, "     Ошибка\n    карточки")));
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.EMV_UI_INSERT_CARD, (byte)1, "    Вставьте\n    карточку")));
        // The clear-display text is two lines made only of spaces, so it overwrites the screen
        // rather than leaving it unchanged.
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.EMV_UI_CLEAR_DISPLAY, (byte)1, "                \n                ")));
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.EMV_UI_SEE_PHONE, (byte)1, "   Проверьте\n    телефон")));
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.EMV_UI_PRESENT_CARD_AGAIN, (byte)1, "   Предъявите\n карточку снова")));
        // MessageId keeps the 16 bits, so 0x8001 is the short value -32767 while its encoded
        // bits stay 80 01.
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.EMV_UI_SELECT_APPLICAITON, (byte)1, "    Выберите\n   приложение")));
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.EMV_UI_MANUAL_ENTRY, (byte)1, "  Ручной ввод")));
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.EMV_UI_PROMPT_ENTER_PIN, (byte)1, "СУММА:@\nПИН:")));
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.EMV_UI_PROMPT_WRONG_PIN, (byte)1, "Неверный ПИН-код\n ==============")));
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.EMV_UI_PROMPT_PIN_LAST_ATTEMPT, (byte)1, " Посл. попытка\n ввода ПИН-кода")));
        // PAY_CL_UI ids follow the EMV_UI ones in the same E6 list and use the same packet form.
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.PAY_CL_UI_CARD_REMOVED, (byte)1, " Карта извлечена")));
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.PAY_CL_UI_ENTER_PIN_SUCCESS, (byte)1, " ПИН введен\n успешно")));
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.PAY_CL_UI_ENTER_PIN_BYPASS, (byte)1, " Отказ от\n ввода ПИН")));
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.PAY_CL_UI_NA, (byte)1, " Неизвестное\n сообщение")));
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.PAY_CL_UI_PROMPT_PIN_BYPASS_LEFT, (byte)1, " Отказ от ПИН\n слева")));
        pms.add(new TlvTag(0xC0, HexUtil.buildPacket(MessageId.PAY_CL_UI_PROMPT_PIN_BYPASS_RIGHT, (byte)1, " Отказ от ПИН\n справа")));

        // E6 is encoded before the version block is added, so the outer list holds exactly two
        // blocks, E6 then E4.
        List<TlvTag> wlst = new LinkedList<TlvTag>();
        wlst.add(new TlvTag(0xE6, TlvTag.encodeAll(pms)));
        // The version here is built inline as C1 00000004 rather than taken from one of the class
        // constants.
        wlst.add(new TlvTag(0xE4, new TlvTag(0xC1, "00000004").encode()));
        return TlvTag.encodeAll(wlst);
    }

}

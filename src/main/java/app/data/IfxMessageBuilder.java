/*
 * Assembles IFX request XML strings for the bank host as trees of XmlElement nodes, filling them
 * from values held by the ErrorReporter singleton, AppSettings, Config and PinpadManager. buildIfx
 * picks a body by an integer operation code and returns the header followed by the rendered tree,
 * using buildTrnAddRequest and buildNetworkTrnInfo for the shared transaction and terminal blocks.
 * Purchase and return requests also write a matching reversal to reversal.xml in the app files
 * directory, and code 4 reads that file back, parses it into elements and resends it.
 * buildTrnAddRequest stores each new request's RqUID under 57179, which the next reversal reads,
 * so the order of calls matters.
 */
package app.data;

import app.card.reader.util.CardReaderUtils;
import app.emv.flow.PinpadManager;
import app.settings.AppSettings;

import com.veldenia.mpos.config.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class IfxMessageBuilder {
    /**
     * Prepended by buildIfx to every result; the reversal written to reversal.xml is rendered
     * without it, so the parser for code 4 sees only elements.
     */
    public static String xmlHeader = "<?xml version=\"1.0\" encoding=\"windows-1251\"?>";

    /**
     * Every result has SignonRq followed by EftSvcRq holding a fresh RqUID, and opType then adds
     * one body: 1 to 3 a TrnAddRq, 4 the stored reversal, 5 a BatchCloseRq, 6 a TrnHistoryInqRq, 8
     * a TrnCustNotifyRq. Any other value, for example 0 or 7, leaves EftSvcRq with only its RqUID.
     */
    public static String buildIfx(int opType) {
        // <IFX>
        XmlElement ifx = new XmlElement("IFX");
        // <IFX><SignonRq>
        ErrorReporter errorReporter = ErrorReporter.getInstance();

        XmlElement SignonRq = new XmlElement("SignonRq");
        // ClientDt takes whatever string ErrorReporter holds under 57158; the same key later fills
        // TrnDt in buildTrnAddRequest.
        String str = errorReporter.getString(57158);
        // <IFX><SignonRq><ClientDt></ClientDt>
        XmlElement clientDt = new XmlElement("ClientDt", str);
        // <IFX><SignonRq><CustLangPref></CustLangPref>
        XmlElement custLangPref = new XmlElement("CustLangPref", "ru");
        // <IFX><SignonRq><ClientApp>...</ClientApp>
        XmlElement clientApp = new XmlElement("ClientApp");
        {
            // Org and Version are fixed strings, and only Name comes from AppSettings.
            XmlElement xmlElement = new XmlElement("Org", "ExampleOrg");
            clientApp.addChild(xmlElement);
            xmlElement = new XmlElement("Name", AppSettings.getInstance().clientAppName);
            clientApp.addChild(xmlElement);
            xmlElement = new XmlElement("Version", "1.0.0");
            clientApp.addChild(xmlElement);
        }
        // <IFX><SignonRq><SuppressEcho></SuppressEcho>
        XmlElement suppressEcho = new XmlElement("SuppressEcho", "1");

        SignonRq.addChild(clientDt);
        SignonRq.addChild(custLangPref);
        SignonRq.addChild(clientApp);
        SignonRq.addChild(suppressEcho);

        // <IFX><EftSvcRq>
        XmlElement EftSvcRq = new XmlElement("EftSvcRq");
        // This RqUID belongs to EftSvcRq itself; each body built below adds its own RqUID from a
        // separate buildRqUid call, so one message carries two different identifiers.
        EftSvcRq.addChild(buildRqUid());

        ifx.addChild(SignonRq);
        ifx.addChild(EftSvcRq);

        XmlElement request;
        switch (opType) {
            case 1:
            case 2:
            case 3: {
                // <IFX><EftSvcRq><TrnAddRq>
                request = buildTrnAddRequest(opType);
                EftSvcRq.addChild(request);
                // keep a matching reversal request on disk
                String reversal = buildTrnAddRequest(4).renderDefault();
                try {
                    // Overwrites any earlier reversal.xml, so only the most recent purchase or
                    // return is kept for reversal; write failures are only printed and the request
                    // is still returned.
                    FileOutputStream fout = new FileOutputStream(new File(AppSettings.getInstance().filesDir, "reversal.xml"));
                    fout.write(reversal.getBytes());
                    fout.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
            case 4: {
                // <IFX><EftSvcRq><TrnAddRq>
                request = new XmlElement("TrnAddRq", "");
                String reversal = "";
                if (new File(AppSettings.getInstance().filesDir, "reversal.xml").exists()) {
                    try {
                        FileInputStream fin = new FileInputStream(new File(AppSettings.getInstance().filesDir, "reversal.xml"));
                        byte[] buf = new byte[fin.available()];
                        fin.read(buf);
                        fin.close();
                        reversal = new String(buf);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // parse the stored request back into elements, level by level
                XmlElement e = new XmlElement("root", reversal);
                LinkedList<XmlElement> q = new LinkedList<XmlElement>();
                q.add(e);
                while (true) {
                    XmlElement pe = q.poll();
                    if (null == pe) {
                        break;
                    }
                    // Each polled element's text is scanned left to right for sibling elements;
                    // leaf text without a '<' produces no children.
                    String raw = pe.text;
                    int pos = 0;
                    // Example: raw "<A><B>x</B></A>" gives the root one child A with text
                    // "<B>x</B>"; when A is polled it gains child B with text "x", and B, whose
                    // text has no '<', ends its scan with no children.
                    while (pos >= 0) {
                        XmlElement child = new XmlElement("", "");
                        int openPos = raw.indexOf("<", pos);
                        if (openPos >= 0) {
                            // The '>' is searched from pos, not from openPos; with no '>' left pos
                            // turns negative and the scan of this element stops.
                            int closePos = raw.indexOf(">", pos);
                            if (closePos < 0) {
                                pos = closePos;
                            } else {
                                // Everything between '<' and '>' becomes the tag name, so the name
                                // must match the string closingTag() builds for the closing search
                                // to succeed.
                                child.setTagName(raw.substring(openPos + 1, closePos));
                                child.setText("");
                                // If the closing tag is not found pos becomes -1, the unfinished
                                // child is dropped below and the scan ends.
                                pos = raw.indexOf(child.closingTag(), pos);
                                if (pos >= 0) {
                                    child.setText(raw.substring(closePos + 1, pos));
                                    // Moves past the closing tag so the next sibling starts from
                                    // there.
                                    pos = child.closingTag().length() + pos;
                                }
                            }
                        } else {
                            pos = openPos;
                        }
                        // Only a child whose closing tag was found leaves pos positive, so partial
                        // matches never reach the tree.
                        if (pos > 0) {
                            pe.addChild(child);
                        }
                    }
                    // A null children list means nothing was parsed, so nothing is queued.
                    if (null != pe.children) {
                        q.addAll(pe.children);
                    }
                }
                // IdentVerifyMethod <- None
                if (e.children != null) {
                    // Only the first top-level element of the file is used, which is the stored
                    // TrnAddRq; anything after it is ignored.
                    request = e.children.iterator().next();
                    // The resent reversal is forced to report no cardholder verification:
                    // IdentVerifyMethod becomes None and IdentVerifyEntity becomes
                    // NotAuthenticated, each created under the first IdentCharacterData if absent.
                    // With no IdentCharacterData the request is sent as stored.
                    List<XmlElement> lst = request.findAll("IdentCharacterData", false);
                    if (false == lst.isEmpty()) {
                        XmlElement child = lst.get(0);
                        XmlElement verifyElement = child.findFirst("IdentVerifyMethod");
                        if (null == verifyElement) {
                            child.addChild(new XmlElement("IdentVerifyMethod", "None"));
                        } else {
                            verifyElement.setText("None");
                        }
                        // IdentVerifyEntity <- NotAuthenticated
                        verifyElement = child.findFirst("IdentVerifyEntity");
                        if (null == verifyElement) {
                            child.addChild(new XmlElement("IdentVerifyEntity", "NotAuthenticated"));
                        } else {
                            verifyElement.setText("NotAuthenticated");
                        }
                    }
                }
                // The stored request is copied verbatim, so it keeps the RqUID and reference it
                // had when the reversal was first built.
                EftSvcRq.addChild(request);
                break;
            }
            // Batch close carries only its own RqUID, the terminal block and BatchContentInq set
            // to 1, with no card or amount data.
            case 5: {
                //<IFX><EftSvcRq><BatchCloseRq>
                XmlElement BatchCloseRq = new XmlElement("BatchCloseRq");
                //<IFX><EftSvcRq><BatchCloseRq><RqUID>
                BatchCloseRq.addChild(buildRqUid());
                //<IFX><EftSvcRq><BatchCloseRq><MsgRqHdr>
                XmlElement msgRqHdr = new XmlElement("MsgRqHdr");
                //<IFX><EftSvcRq><BatchCloseRq><MsgRqHdr><NetworkTrnInfo>
                msgRqHdr.addChild(buildNetworkTrnInfo());
                BatchCloseRq.addChild(msgRqHdr);
                //<IFX><EftSvcRq><BatchCloseRq><BatchContentInq>
                XmlElement batchContentInq = new XmlElement("BatchContentInq", "1");
                BatchCloseRq.addChild(batchContentInq);

                EftSvcRq.addChild(BatchCloseRq);
                break;
            }
            case 6:
            {
                // Each filter below is optional and added only when ErrorReporter has a value:
                // CustId/CardEmbossNum from 57160, SelRangeDt only when both 57185 and 57186 are
                // set (either one alone adds nothing), MaxRec from 57187, and Operation from
                // 57191, which always comes with an Exclude of Return.
                ErrorReporter values = ErrorReporter.getInstance();
                XmlElement TrnHistoryInqRq = new XmlElement("TrnHistoryInqRq");
                //<IFX><EftSvcRq><TrnHistoryInqRq><RqUID>
                TrnHistoryInqRq.addChild(buildRqUid());
                //<IFX><EftSvcRq><TrnHistoryInqRq><MsgRqHdr>
                XmlElement msgRqHdr = new XmlElement("MsgRqHdr");
                msgRqHdr.addChild(buildNetworkTrnInfo());
                TrnHistoryInqRq.addChild(msgRqHdr);
                //<IFX><EftSvcRq><TrnHistoryInqRq><CustId><CardLogicalData><CardEmbossNum>
                if (values.hasValue(57160)) {
                    XmlElement CusId = new XmlElement("CustId");
                    XmlElement CardLogicalData = new XmlElement("CardLogicalData");
                    XmlElement CardEmbossNum = new XmlElement("CardEmbossNum", values.getString(57160));
                    CardLogicalData.addChild(CardEmbossNum);
                    CusId.addChild(CardLogicalData);
                    TrnHistoryInqRq.addChild(CusId);
                }
                if (values.hasValue(57185) && values.hasValue(57186)) {
                    XmlElement selRangeDt = new XmlElement("SelRangeDt");
                    XmlElement startDt = new XmlElement("StartDt", values.getString(57185));
                    XmlElement endDt = new XmlElement("EndDt", values.getString(57186));
                    selRangeDt.addChild(startDt);
                    selRangeDt.addChild(endDt);
                    TrnHistoryInqRq.addChild(selRangeDt);
                }
                if (values.hasValue(57187)) {
                    TrnHistoryInqRq.addChild(new XmlElement("MaxRec", values.getString(57187)));
                }
                if (values.hasValue(57191)) {
                    TrnHistoryInqRq.addChild(new XmlElement("Operation", values.getString(57191)));
                    XmlElement excludeElement = new XmlElement("Exclude");
                    excludeElement.addChild(new XmlElement("Operation", "Return"));
                    TrnHistoryInqRq.addChild(excludeElement);
                }
                EftSvcRq.addChild(TrnHistoryInqRq);
                break;
            }
            case 8: {
                ErrorReporter values = ErrorReporter.getInstance();
                // <IFX><EftSvcRq><TrnCustNotifyRq>
                request = new XmlElement("TrnCustNotifyRq");
                //<IFX><EftSvcRq><TrnCustNotifyRq><RqUID>
                request.addChild(buildRqUid());
                //<IFX><EftSvcRq><TrnCustNotifyRq><MsgRqHdr><NetworkTrnInfo>
                XmlElement e = new XmlElement("MsgRqHdr");
                e.addChild(buildNetworkTrnInfo());
                request.addChild(e);
                //<IFX><EftSvcRq><TrnCustNotifyRq><TrnRef><TrnRefId>
                XmlElement TrnRef = new XmlElement("TrnRef");
                String TrnRefId = values.getString(57176);
                // An empty reference is replaced by twelve zeros, so TrnRefId is never sent empty.
                if (TrnRefId.equals(""))
                    TrnRefId = "000000000000";
                TrnRef.addChild(new XmlElement("TrnRefId", TrnRefId));
                // </TrnRef>
                request.addChild(TrnRef);
                // <IFX><EftSvcRq><TrnCustNotifyRq><CustInfo>
                XmlElement custInfo = new XmlElement("CustInfo");
                // <IFX><EftSvcRq><TrnCustNotifyRq><CustInfo><ContactInfo>
                XmlElement contactInfo = new XmlElement("ContactInfo");
                // <IFX><EftSvcRq><TrnCustNotifyRq><CustInfo><ContactInfo><PhoneNum>
                XmlElement phoneNum = new XmlElement("PhoneNum");
                //<IFX><EftSvcRq><TrnCustNotifyRq><CustInfo><ContactInfo><PhoneNum><Phone>
                String phone = values.getString(57189);
                // Phone and email are each added only when non-empty.
                if (false == phone.equals("")) {
                    XmlElement ph = new XmlElement("Phone", phone);
                    phoneNum.addChild(ph);
                    contactInfo.addChild(phoneNum);
                }
                //<IFX><EftSvcRq><TrnCustNotifyRq><CustInfo><ContactInfo><EmailAddr>
                String email = values.getString(57188);
                if (false == email.equals("")) {
                    XmlElement emailElement = new XmlElement("EmailAddr", email);
                    contactInfo.addChild(emailElement);
                }
                // A null children list counts as empty here: with both phone and email empty
                // neither ContactInfo nor CustInfo is added, so the request ends after TrnRef.
                if (contactInfo.children != null) {
                    custInfo.addChild(contactInfo);
                }
                if (custInfo.children != null) {
                    request.addChild(custInfo);
                }
                EftSvcRq.addChild(request);
                break;
            }
            default: {
                break;
            }
        }
        // The declaration is concatenated directly in front of the rendered IFX tree.
        return xmlHeader + ifx.renderDefault();
    }
    /**
     * A new random UUID string on every call, used as the request identifier.
     */
    public static XmlElement buildRqUid() {
        return new XmlElement("RqUID", UUID.randomUUID().toString());
    }
    /**
     * Terminal block shared by TrnAddRq, BatchCloseRq, TrnHistoryInqRq and TrnCustNotifyRq:
     * TerminalId from 57153, the fixed type mPOS, and TerminalSubId from the Config registration
     * ID.
     */
    public static XmlElement buildNetworkTrnInfo() {
        ErrorReporter errorReporter = ErrorReporter.getInstance();
        // <NetworkTrnInfo>
        XmlElement NetworkTrnInfo = new XmlElement("NetworkTrnInfo");
        // <TerminalId></TerminalId>
        String str = errorReporter.getString(57153);
        XmlElement TerminalId = new XmlElement("TerminalId", str);
        // <TerminalType>mPOS</TerminalType>
        XmlElement TerminalType = new XmlElement("TerminalType", "mPOS");
        // <TerminalSubId></TerminalSubId>
        str = Config.instance.getRegID();
        XmlElement TerminalSubId = new XmlElement("TerminalSubId", str);
        // finalize
        NetworkTrnInfo.addChild(TerminalId);
        NetworkTrnInfo.addChild(TerminalType);
        NetworkTrnInfo.addChild(TerminalSubId);

        return NetworkTrnInfo;
    }
    /**
     * Builds a TrnAddRq for operation 1 to 4 from the card, amount and EMV values currently in
     * ErrorReporter. The code picks Operation and Function, whether track data, PIN block or
     * signature are included (never for 4), and which reference block follows the amount. As a
     * side effect it stores the new RqUID under 57179, replacing the previous one.
     */
    public static XmlElement buildTrnAddRequest(int operation) {
        // <TrnAddRq>
        ErrorReporter errorReporter = ErrorReporter.getInstance();
        XmlElement TrnAddRq = new XmlElement("TrnAddRq");
        // <MsgRqHdr>...</MsgRqHdr>
        XmlElement MsgRqHdr = new XmlElement("MsgRqHdr");
        // <NetworkTrnInfo>...</NetworkTrnInfo>
        MsgRqHdr.addChild(buildNetworkTrnInfo());
        // <PointOfServiceData></PointOfServiceData>
        XmlElement PointOfServiceData = new XmlElement("PointOfServiceData");
        {
            //  <Environment>POS</Environment>
            XmlElement Environment = new XmlElement("Environment", "POS");
            PointOfServiceData.addChild(Environment);
            // <POSCapabilities></POSCapabilities>
            XmlElement POSCapabilities = new XmlElement("POSCapabilities");

            XmlElement POSAttended = new XmlElement("POSAttended", "1");
            POSCapabilities.addChild(POSAttended);

            XmlElement POSCaptureCapability = new XmlElement("POSCaptureCapability", "0");
            POSCapabilities.addChild(POSCaptureCapability);
            PointOfServiceData.addChild(POSCapabilities);
            // <IdentCharacterData></IdentCharacterData>
            XmlElement IdentCharacterData = new XmlElement("IdentCharacterData");
            {
                // <IdentType></IdentType>
                String str = errorReporter.getString(CardReaderUtils.FIELD_CARD_TYPE);
                XmlElement IdentType = new XmlElement("IdentType", str);
                IdentCharacterData.addChild(IdentType);
                // <IdentReadMethod></IdentReadMethod>
                str = errorReporter.getString(CardReaderUtils.FIELD_READ_METHOD);
                XmlElement IdentReadMethod = new XmlElement("IdentReadMethod", str);
                IdentCharacterData.addChild(IdentReadMethod);
                // <IdentVerifyMethod></IdentVerifyMethod>
                str = errorReporter.getString(CardReaderUtils.FIELD_VERIFY_METHOD);
                XmlElement IdentVerifyMethod = new XmlElement("IdentVerifyMethod", str);
                IdentCharacterData.addChild(IdentVerifyMethod);
                // <IdentVerifyEntity></IdentVerifyEntity>
                str = errorReporter.getString(CardReaderUtils.FIELD_VERIFY_ENTITY);
                XmlElement IdentVerifyEntity = new XmlElement("IdentVerifyEntity", str);
                IdentCharacterData.addChild(IdentVerifyEntity);
            }
            PointOfServiceData.addChild(IdentCharacterData);
        }
        MsgRqHdr.addChild(PointOfServiceData);
        XmlElement TrnInfo = new XmlElement("TrnInfo");
        {
            XmlElement childElement = new XmlElement("Operation");
            // Example: 1 gives MerchandisePurchase, SourceAccType from 57183 and Function
            // OriginalPresentment; 2 gives MerchandisePurchase with Function EMVAdvice. Codes
            // outside 1 to 4 add no Operation element, but the rest of the request is still built.
            switch (operation) {
                case 4: {
                    // Reversal
                    childElement.setText("Reversal");
                    TrnInfo.addChild(childElement);
                    break;
                }
                case 3: {
                    childElement.setText("Return");
                    TrnInfo.addChild(childElement);
                    break;
                }
                case 2: {
                    childElement.setText("MerchandisePurchase");
                    TrnInfo.addChild(childElement);
                    childElement = new XmlElement("Function", "EMVAdvice");
                    TrnInfo.addChild(childElement);
                    break;
                }
                case 1: {
                    childElement.setText("MerchandisePurchase");
                    TrnInfo.addChild(childElement);
                    String str = ErrorReporter.getInstance().getString(57183);
                    XmlElement e = new XmlElement("SourceAccType", str);
                    TrnInfo.addChild(e);
                    childElement = new XmlElement("Function", "OriginalPresentment");
                    TrnInfo.addChild(childElement);
                    break;
                }
            }
            // <TrnDt>
            String str = errorReporter.getString(57158);
            childElement = new XmlElement("TrnDt", str);
            TrnInfo.addChild(childElement);
            // <CardLogicalData>
            childElement = new XmlElement("CardLogicalData");
            // <CardEmbossNum>
            str = errorReporter.getString(57160);
            XmlElement e = new XmlElement("CardEmbossNum", str);
            childElement.addChild(e);
            TrnInfo.addChild(childElement);

            // Reversals (4) leave out encrypted track data and any PIN block or signature, keeping
            // only CardEmbossNum, date, amount and references.
            if (operation != 4) {
                // <CardMagData>
                childElement = new XmlElement("CardMagData");
                // <EncMagData>
                str = errorReporter.getHexString(57163);
                e = new XmlElement("EncMagData", str);
                childElement.addChild(e);
                TrnInfo.addChild(childElement);
                //  <PINBlock>
                if (CardReaderUtils.isVerifyMethod("OnlinePIN")) {
                    str = errorReporter.getHexString(57164);
                    childElement = new XmlElement("PINBlock", str);
                    TrnInfo.addChild(childElement);
                } else if (CardReaderUtils.isVerifyMethod("Signature")) {
                    // <Signature>
                    str = errorReporter.getString(57184);
                    childElement = new XmlElement("Signature", str);
                    TrnInfo.addChild(childElement);
                }
            }
            // <TrnAmt>
            childElement = new XmlElement("TrnAmt");
            // <TrnTotalAmt>
            e = new XmlElement("TrnTotalAmt");
            {
                childElement.addChild(e);
                // <Amt>
                str = errorReporter.getString(57159);
                XmlElement Amt = new XmlElement("Amt", str);
                e.addChild(Amt);
                // <CurCode>
                str = Config.instance.getCurrency().getSymbolCode();
                XmlElement CurCode = new XmlElement("CurCode", str);
                e.addChild(CurCode);
            }
            TrnInfo.addChild(childElement);
            // Reference block after the amount: 1 adds BaseEnvr/ClientTrnRefInfo/ClientTrnInfo
            // from 57170, 3 adds TrnRevRefInfo/TrnRef/TrnRefId from 57176, 4 adds
            // TrnRevRefInfo/RqUID from 57179, and 2 adds none.
            switch (operation) {
                case 1: {
                    // ORIGINAL DATA
                    // <BaseEnvr>
                    childElement = new XmlElement("BaseEnvr");
                    {
                        // <ClientTrnRefInfo>
                        e = new XmlElement("ClientTrnRefInfo");
                        {
                            // <ClientTrnInfo>
                            str = errorReporter.getString(57170);
                            XmlElement ClientTrnInfo = new XmlElement("ClientTrnInfo", str);
                            e.addChild(ClientTrnInfo);
                        }
                        childElement.addChild(e);
                    }
                    TrnInfo.addChild(childElement);
                    break;
                }
                case 3: {
                    // <TrnRevRefInfo>
                    childElement = new XmlElement("TrnRevRefInfo");
                    {
                        // <TrnRef>
                        e = new XmlElement("TrnRef");
                        {
                            // <TrnRefId>
                            str = errorReporter.getString(57176);
                            XmlElement TrnRefId = new XmlElement("TrnRefId", str);
                            e.addChild(TrnRefId);
                        }
                        childElement.addChild(e);
                    }
                    TrnInfo.addChild(childElement);
                    break;
                }
                case 4: {
                    // <TrnRevRefInfo>
                    childElement = new XmlElement("TrnRevRefInfo");
                    {
                        // <RqUID>
                        str = errorReporter.getString(57179);
                        e = new XmlElement("RqUID", str);
                        childElement.addChild(e);
                    }
                    TrnInfo.addChild(childElement);
                    break;
                }
            }
            // ICC
            if (CardReaderUtils.isReadMethod("ICC") || CardReaderUtils.isReadMethod("ClessICC")) {
                // <ICCRqData>
                childElement = new XmlElement("ICCRqData");
                {
                    // <AppName>
                    str = errorReporter.getString(57166);
                    e = new XmlElement("AppName", str);
                    childElement.addChild(e);
                    //<AppId>
                    str = errorReporter.getHexString(57169);
                    e = new XmlElement("AppId", str);
                    childElement.addChild(e);
                    //<CardSeqNumber>
                    str = errorReporter.getString(57167);
                    e = new XmlElement("CardSeqNumber", str);
                    childElement.addChild(e);
                    // <ICCRelatedData>
                    str = errorReporter.getHexString(57168);
                    e = new XmlElement("ICCRelatedData", str);
                    childElement.addChild(e);
                }
                TrnInfo.addChild(childElement);
            }

            // TEK
            str = PinpadManager.getInstance().getKeyCheckValue(11);
            childElement = new XmlElement("TEK_cv", str);
            TrnInfo.addChild(childElement);
        }
        // <RqUID>, remembered for a later reversal
        XmlElement rqUid = buildRqUid();
        TrnAddRq.addChild(rqUid);
        ErrorReporter.getInstance().setString(57179, rqUid.text);

        TrnAddRq.addChild(MsgRqHdr);
        TrnAddRq.addChild(TrnInfo);
        return TrnAddRq;
    }
}

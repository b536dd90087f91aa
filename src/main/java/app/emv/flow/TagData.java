/*
 * Copies selected EMV values from a tag map given at construction into the ErrorReporter store.
 * Each method returns whether its source tag was present.
 */
package app.emv.flow;

import app.data.ErrorReporter;
import app.ui2.HexUtil;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import emv.tlv.TlvTag;
import emv.tlv.TlvTagId;

public class TagData {

    public Map<TlvTagId, byte[]> tags;

    public TagData(EmvTransaction emvTransaction, Map<TlvTagId, byte[]> tagData) {
        this.tags = tagData;
    }

    public boolean readAppName() {
        // check tag 9F 12
        TlvTagId FixedTag = new TlvTagId(0x9F12);
        // 9F12 is the EMV application preferred name and 9F11 is its issuer code table index,
        // which says which ISO 8859 part the name uses.
        TlvTagId EncodingTag = new TlvTagId(0x9F11);

        if (this.tags.containsKey(FixedTag)) {
            byte[] buf = this.tags.get(FixedTag);
            byte[] appNameEncoding = this.tags.get(EncodingTag);
            String codedPage = HexUtil.toHex(appNameEncoding);

            // Index 05 selects ISO-8859-5, so the name is decoded to text. Any other index stores
            // the raw name bytes under the same code.
            if (codedPage.equals("05 ")) {
                try {
                    String code = new String(buf, "iso-8859-5");
                    ErrorReporter.getInstance().putString(57166, code);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                ErrorReporter.getInstance().putBytes(57166, buf);
            }
            return true;

        } else {
            return false;
        }
    }

    public boolean storeTag(int tag, int emvCode, boolean isString) {
        TlvTagId tagId = new TlvTagId(tag);

        // An absent tag leaves the store untouched. With isString the value goes through
        // TlvTag.getText; otherwise the bytes are stored as they are.
        if (this.tags.containsKey(tagId)) {
            byte[] buf = this.tags.get(tagId);
            TlvTag tlv = new TlvTag(tagId, buf);
            if (isString) {
                ErrorReporter.getInstance().putString(emvCode, tlv.getText());
            } else {
                ErrorReporter.getInstance().putBytes(emvCode, buf);
            }

            return true;

        } else {
            return false;
        }
    }

}

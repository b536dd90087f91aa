package app.data;

import app.ui2.HexUtil;

/**
 * A tag and the value the card returned for it.
 */
public class IccData {

    public final IccTag tag;
    public final byte[] value;

    public IccData(IccTag tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    public IccTag getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public String toString() {
        return tag + "=" + (value == null ? "" : HexUtil.toHex(value, true));
    }
}

/*
 * Keeps the latest IccData for each tag. store replaces any entry with the same tag and returns
 * the replaced one; null input changes nothing.
 */
package app.emv.flow;

import app.data.IccData;
import app.data.IccTag;
import java.util.HashMap;
import java.util.Map;

public class IccCache {

    public Map<IccTag, IccData> entries = new HashMap();

    public IccCache(PinpadManager flow) {
    }

	public IccData store(IccData iccData) {
        if (iccData == null) {
            return null;
        }
        IccData oldValue = this.entries.put(iccData.tag, iccData);
        return oldValue;
    }
}

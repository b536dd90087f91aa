/*
 * Holds byte arrays by string key; lookup returns null for an absent key.
 */
package app.ui2;

import java.util.HashMap;

public class ByteCache {
    public HashMap<String,byte[]> cache = new HashMap<String,byte[]>();

    public byte[] lookup(String key)
    {
        return cache.get(key);
    }
}

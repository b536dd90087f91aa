/*
 * Process-wide static map from string keys to Settings objects, reachable without any instance.
 */
package app.data;

import java.util.HashMap;
import java.util.Map;

public class SettingsRegistry {
    public static Map<String, Settings> registry = new HashMap<String, Settings>();
}

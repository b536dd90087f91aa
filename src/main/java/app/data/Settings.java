package app.data;

import java.util.HashMap;
import java.util.Map;

public class Settings {
    public String label;
    public String type;
    public String code;
    public String address;
    public String extra;
    public static class Setting {
        public String key = "";
        public String value = "0";
        public String flags = "0";
        public Setting(String s, String t, String f) {
            key = new String(s);
            value = new String(t);
            flags = new String(f);
        }
        public Setting(Setting other) {
            key = new String(other.key);
            value = new String(other.value);
            flags = new String(other.flags);
        }
        public Setting() {

        }
    }
    public Map<String, Setting> settingsByName = new HashMap<String, Setting>();

    public Setting findSetting(String name) {
        if (settingsByName.containsKey(name) == false) {
            return new Setting(name, "0", "0");
        } else {
            return settingsByName.get(name);
        }
    }
    public String getLabel() { return  label; }
    public String getType() { return  type; }
    public String getCode() { return  code; }
    public Settings(String code, String lbl, String tp, String addr, String ex) {
        this.label = new String(lbl);
        this.type = new String(tp);
        this.code = new String(code);
        this.address = addr;
        this.extra = ex;
    }
    public Settings() {

    }
}

// Stand-in for the pinpad vendor's library: the device description getInfo returns.
package pinpad.device;

/**
 * Holds the four identity strings that getInfo returns.
 */
public class ReaderInfo {
    public final String model;
    public final String serialNumber;
    public final String firmwareVersion;
    public final String appVersion;

    public ReaderInfo(String model, String serialNumber, String firmwareVersion, String appVersion) {
        this.model = model;
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        this.appVersion = appVersion;
    }

    @Override
    public String toString() {
        return model + " " + serialNumber + " fw " + firmwareVersion + " app " + appVersion;
    }
}

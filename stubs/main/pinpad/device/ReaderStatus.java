// Stand-in for the pinpad vendor's library: the device status getStatus returns.
package pinpad.device;

public class ReaderStatus {
    /** Battery charge in percent. */
    public final int code;

    public ReaderStatus(int code) {
        this.code = code;
    }
}

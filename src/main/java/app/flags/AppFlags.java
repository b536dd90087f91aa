package app.flags;

/**
 * Flags of the app's start: the welcome screen was opened, the device list was built.
 */
public class AppFlags {

    public static volatile boolean welcome = false;

    public static volatile boolean deviceListReady = false;
}

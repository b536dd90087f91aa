/*
 * A contract for loading firmware and application image bytes for a device type.
 */
package app.state;

/**
 * Интерфейс сессии.
 */
public interface Session {
    byte[] loadFirmwareImage(int deviceType);
    byte[] loadApplicationImage(int deviceType);
}

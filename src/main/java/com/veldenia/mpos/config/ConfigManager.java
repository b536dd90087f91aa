package com.veldenia.mpos.config;

import app.data.ErrorReporter;
import app.error.CodedException;
import app.net.BankConnection;
import app.settings.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.simpleframework.xml.core.Persister;

/**
 * The terminal's configuration archive "<pinpadId>.zip" in the app's files directory
 * (AppSettings.filesDir): its backup before a download, the download from the TMS and the
 * reading of it into Config.
 */
public class ConfigManager {

    /**
     * Name of the bundled archive MainActivity copies into the files directory.
     */
    public static final String BUNDLED_ARCHIVE = "zip.zip";

    /** Download results: the host can't be reached; it refused the certificate (both fall back to the backup). */
    public static final int HOST_UNREACHABLE = 327681;
    public static final int CERTIFICATE_REFUSED = 327682;
    /** The request could not be sent or no answer came; the TMS does not know this pinpad. */
    public static final int NO_REPLY = 327683;
    public static final int REFUSED = 327684;

    /** Archive entries: the configuration XML and the terminal's PKCS12 ("<pinpadId>.p12"). */
    public static final String APPLICATION_ENTRY = "application.xml";
    public static final String KEY_STORE_SUFFIX = ".p12";

    public final String pinpadId;

    public ConfigManager(String pinpadId) {
        this.pinpadId = pinpadId;
    }

    public File getArchiveFile() {
        return new File(AppSettings.getInstance().filesDir, pinpadId + ".zip");
    }

    public File getBackupFile() {
        return new File(AppSettings.getInstance().filesDir, pinpadId + ".zip.bak");
    }

    /**
     * Copies the current archive aside before a download overwrites it. A terminal that has none
     * yet gets the bundled archive as its backup; with neither, any old backup is dropped.
     */
    public void backupConfig() throws IOException {
        File archive = getArchiveFile();
        File backup = getBackupFile();
        if (archive.isFile() && archive.length() > 0) {
            copyFile(archive, backup);
            return;
        }
        File bundled = new File(AppSettings.getInstance().filesDir, BUNDLED_ARCHIVE);
        if (bundled.isFile() && bundled.length() > 0) {
            copyFile(bundled, backup);
        } else if (backup.exists()) {
            backup.delete();
        }
    }

    /**
     * Puts the backup back in place of a failed or partial download. Without a backup the partial
     * archive is removed, so nothing half-written is read later. Errors are only printed.
     */
    public void restoreConfig() {
        File archive = getArchiveFile();
        File backup = getBackupFile();
        try {
            if (backup.isFile()) {
                copyFile(backup, archive);
            } else if (archive.exists()) {
                archive.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the terminal's archive from the TMS into out. Returns 0 on success, 327681 / 327682
     * when the host can't be reached or refuses the certificate.
     * onReady is not run on a plain download: with auto-login, initConfiguration would then run twice.
     */
    public int downloadConfiguration(OutputStream out, Runnable onReady) throws IOException, CodedException {
        ErrorReporter store = ErrorReporter.getInstance();
        byte[] certificate = store.getBytes(57098);
        if (certificate == null || certificate.length == 0) {
            return CERTIFICATE_REFUSED;
        }
        // the TLS context of the key store in 57098 under the password in 57089; one that can't be
        // opened counts as a refused certificate
        try {
            AppSettings.getInstance().putConnection(BankConnection.ServerType.XTMS,
                    BankConnection.buildSslContext(certificate, store.getString(57089)));
        } catch (Exception e) {
            return CERTIFICATE_REFUSED;
        }
        BankConnection connection = new BankConnection(AppSettings.getInstance().serverHost,
                AppSettings.getInstance().secondaryPort);
        try {
            if (connection.connect(BankConnection.ServerType.XTMS) != 0 || connection.socket == null) {
                // reached the host but the handshake failed: the certificate was refused
                return connection.socket != null && connection.socket.isConnected() ? CERTIFICATE_REFUSED : HOST_UNREACHABLE;
            }
            String request = "<ConfigRq><PinpadId>" + pinpadId + "</PinpadId></ConfigRq>";
            if (connection.sendData(request.getBytes("UTF-8")) != 0) {
                return NO_REPLY;
            }
            byte[] archive = connection.receiveResponse();
            if (archive == null) {
                return NO_REPLY;
            }
            // an archive is a zip; anything else is the TMS refusing this pinpad
            if (archive.length < 4 || archive[0] != 'P' || archive[1] != 'K') {
                return REFUSED;
            }
            out.write(archive);
            out.flush();
            return 0;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the archive into Config and the terminal's key store into the value store. Returns 0
     * on success; a wrong password throws CodedException 65539.
     */
    public int initializeConfiguration() throws CodedException {
        File file = getArchiveFile();
        byte[] xml;
        byte[] keyStoreBytes;
        try {
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            ZipFile zip = new ZipFile(file);
            try {
                xml = readEntry(zip, APPLICATION_ENTRY);
                keyStoreBytes = readEntry(zip, KEY_STORE_SUFFIX);
            } finally {
                zip.close();
            }
        } catch (FileNotFoundException e) {
            throw new CodedException(1, "Конфигурационный файл не найден:\n" + file.getName());
        } catch (IOException e) {
            throw new CodedException(1, "Ошибка доступа к файлу конфигурации:\n" + e.getMessage());
        }
        if (xml == null || keyStoreBytes == null) {
            throw new CodedException(1, "Конфигурационный файл не найден:\n" + file.getName() + "/"
                    + (xml == null ? APPLICATION_ENTRY : "*" + KEY_STORE_SUFFIX));
        }
        // the terminal's key store opens only with the merchant's password
        String password = ErrorReporter.getInstance().getString(57089);
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(keyStoreBytes), password.toCharArray());
            if (keyStore.getKey("Client", password.toCharArray()) == null) {
                throw new CodedException(1, "Ошибка доступа к файлу конфигурации:\nнет ключа терминала");
            }
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedException(65539);
        }
        Config config;
        try {
            Application application = new Persister().read(Application.class, new ByteArrayInputStream(xml));
            config = application.getConfig();
        } catch (Exception e) {
            throw new CodedException(1, "Ошибка доступа к файлу конфигурации:\n" + e.getMessage());
        }
        Config.set(config);
        CustomPaymentType.resetInstance();
        ErrorReporter.getInstance().put(57104, keyStoreBytes);
        ErrorReporter.getInstance().put(57098, keyStoreBytes);
        return 0;
    }

    // the entry of that name, or the first whose name ends with it; null when there is none
    private static byte[] readEntry(ZipFile zip, String name) throws IOException {
        ZipEntry found = zip.getEntry(name);
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (found == null && entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            if (!e.isDirectory() && e.getName().toLowerCase(Locale.ROOT).endsWith(name)) {
                found = e;
            }
        }
        if (found == null) {
            return null;
        }
        InputStream in = zip.getInputStream(found);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void copyFile(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                out.flush();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}

package com.veldenia.mpos.config;

import app.error.CodedException;
import app.settings.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The terminal's configuration archive "<pinpadId>.zip" in the app's files directory
 * (AppSettings.deviceName): its backup before a download, the download from the TMS and the
 * reading of it into Config.
 */
public class ConfigManager {

    /**
     * Name of the bundled archive MainActivity copies into the files directory.
     */
    public static final String BUNDLED_ARCHIVE = "zip.zip";

    public final String pinpadId;

    public ConfigManager(String pinpadId) {
        this.pinpadId = pinpadId;
    }

    public File getArchiveFile() {
        return new File(AppSettings.getInstance().deviceName, pinpadId + ".zip");
    }

    public File getBackupFile() {
        return new File(AppSettings.getInstance().deviceName, pinpadId + ".zip.bak");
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
        File bundled = new File(AppSettings.getInstance().deviceName, BUNDLED_ARCHIVE);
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
     */
    public int downloadConfiguration(OutputStream out, Runnable onReady) throws IOException, CodedException {
        throw new UnsupportedOperationException("pending: Login with the terminal's configuration from the TMS");
    }

    /**
     * Reads the archive into Config and the terminal's key store into the value store. Returns 0
     * on success; a wrong password throws CodedException 65539.
     */
    public int initializeConfiguration() throws CodedException {
        throw new UnsupportedOperationException("pending: Login with the terminal's configuration from the TMS");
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

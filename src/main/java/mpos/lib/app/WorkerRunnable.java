package mpos.lib.app;

import com.veldenia.mpos.MainActivity;

import app.settings.AppSettings;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The log worker: runs logcat into a file of the mapp_logs folder (AppSettings.logDirectory). The
 * process is kept on the activity, whose onDestroy ends it; until then this thread waits on it.
 */
public class WorkerRunnable implements Runnable {
    public final MainActivity activity;

    public WorkerRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String folder = AppSettings.getInstance().logDirectory;
        // No log folder could be made: nothing to write into.
        if (folder == null) {
            return;
        }
        String name = "mapp_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date()) + ".log";
        File logFile = new File(folder, name);
        try {
            Process process = Runtime.getRuntime().exec(new String[] {
                    "logcat", "-v", "time", "-f", logFile.getAbsolutePath()
            });
            MainActivity.setProcess(activity, process);
            process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

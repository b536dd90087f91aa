/*
 * Starts the app. It fills the AppSettings singleton from string, integer and boolean resources,
 * copies a raw archive into private storage, picks a log directory, and starts a worker thread
 * when log storage is on. Then it opens the welcome screen. Afterwards, onActivityResult moves
 * between the device, login and main-menu screens by request and result code, and tears down the
 * pinpad link and session when login fails or the menu asks for a device change. onDestroy
 * disconnects Bluetooth, stops the pinpad session and destroys any process held in the process
 * field, which other code sets through the static accessors.
 */
package com.veldenia.mpos;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;

import by.mtbank.mpos.R;

import app.ui.BaseActivity;
import mpos.lib.app.ResultHandler;
import mpos.lib.app.WorkerRunnable;
import app.bluetooth.PinpadSession;
import app.emv.flow.BluetoothLink;
import app.emv.flow.PinpadManager;
import app.settings.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends BaseActivity {

        /**
         * Checked in onCreate, so a worker that is still alive is not started a second time.
         */
        public Thread workerThread = null;
        /**
         * Set and read through the static accessors below; onDestroy destroys it if it is
         * non-null.
         */
        public Process process = null;

        @Override
        public void onActivityResult (int requestCode, int resultCode, Intent data) {
            // requestCode tells which child screen returned; resultCode says how it ended.
            switch (requestCode) {
                case DEVICE_ACTIVITY:
                    if (resultCode == RESULT_OK) {
                        // The reader gets a ResultHandler bound to this activity before the login
                        // screen opens.
                        bluetoothLink.getReader().resultListener = new ResultHandler(this);
                        openActivity(LOGIN_ACTIVITY);
                    } else {
                        // Leaving device selection without RESULT_OK closes this root activity.
                        finish();
                    }
                    return;

                case LOGIN_ACTIVITY:
                    if (resultCode == RESULT_OK) {
                        openActivity(MAIN_MENU_ACTIVITY);
                        return;
                    }
                    // A failed or cancelled login re-enables the pinpad manager, drops the
                    // Bluetooth link and stops any pinpad session, then falls through to super.
                    PinpadManager.getInstance().setEnabled(true);
                    bluetoothLink.disconnect();
                    if (PinpadSession.instance != null) {
                        PinpadSession.instance.stop();
                    }
                    break;

                case MAIN_MENU_ACTIVITY:
                    // Result 2 reopens login with DOWNLOAD false, and result 1 disconnects and
                    // returns to device selection. Any other menu result breaks out to super.
                    if (resultCode == 2) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("DOWNLOAD", false);
                        openActivity(LOGIN_ACTIVITY, bundle);
                        return;
                    }
                    if (resultCode == 1) {
                        PinpadManager.getInstance().setEnabled(true);
                        BluetoothLink.instance.disconnect();
                        openActivity(DEVICE_ACTIVITY);
                        return;
                    }
                    break;

                default:
                    break;
            }
            // Reached only by a login that did not return RESULT_OK, unhandled menu results and
            // unknown request codes; every other branch returns early.
            super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public boolean canRetry () {
            return true;
        }

        @Override
        public void onCreate (Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);

            // These titles and host values must be in AppSettings before any later screen reads
            // them, which is why they are set before the welcome screen opens.
            AppSettings.getInstance().havlaTitle = getString(R.string.txt_payment_type_havla_title);
            AppSettings.getInstance().setHavlaPlusTitle(getString(R.string.txt_payment_type_havla_plus_title));
            AppSettings.getInstance().otherTitle = getString(R.string.txt_payment_type_other_title);

            AppSettings.getInstance().serverHost = getResources().getString(R.string.xtms_host_address);
            AppSettings.getInstance().secondaryPort = getResources().getInteger(R.integer.xtms_host_port);
            // logStorageEnabled is read from enable_log_storage. It gates both the log directory below
            // and the worker thread.
            AppSettings.getInstance().logStorageEnabled = getResources().getBoolean(R.bool.enable_log_storage);
            AppSettings.getInstance().versionName = getResources().getString(R.string.versionName);

            // Copy the bundled archive into the app's private files directory
            InputStream ins = getResources().openRawResource(R.raw.zip);

            // MODE_PRIVATE overwrites zip.zip on every launch. Both streams are closed however the
            // copy ends; a failed copy is only printed, and startup continues.
            try (ins; FileOutputStream fop = openFileOutput("zip.zip", MODE_PRIVATE)) {

                // Copies 1 KB at a time; for example, a 2500-byte resource is written as 1024,
                // 1024 and 452 bytes. The loop stops when read returns -1 at end of stream.
                int size=0;
                byte[] buffer = new byte[1024];

                while((size=ins.read(buffer))>0)
                {
                    fop.write(buffer,0,size);
                }

                fop.flush();
                fop.close();
            }catch(Exception e){
                e.printStackTrace();
            }



            // Records the directory that now holds zip.zip.
            AppSettings.getInstance().filesDir = getFilesDir().getPath();

            AppSettings.getInstance().firmwareFile = getResources().getString(R.string.firmware_filename_v1);
            AppSettings.getInstance().firmwareFileAlt = getResources().getString(R.string.firmware_filename_v2);
            AppSettings.getInstance().applicationFile = getResources().getString(R.string.application_filename_v1);
            AppSettings.getInstance().applicationFileAlt = getResources().getString(R.string.application_filename_v2);

            // App-specific Downloads folder, used as the log fallback. It can be null when
            // external storage is unavailable, hence the null check in the else-if.
            File physicalPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

            // Log directory: prefer the external storage root, else the app's download folder
            if (AppSettings.getInstance().logStorageEnabled) {
                if (Environment.getExternalStorageDirectory().exists()
                        && Environment.getExternalStorageDirectory().canWrite()) {
                    physicalPath = Environment.getExternalStorageDirectory();
                    createLogDirectory(physicalPath);
                } else if (physicalPath != null && physicalPath.exists()
                        && physicalPath.canWrite()) {
                    createLogDirectory(physicalPath);
                }
            }

            // physicalPath is replaced by the public Downloads directory, so downloadsPath does
            // not depend on which log location was chosen above.
            physicalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);


            String physicalPathString = physicalPath.getAbsolutePath();
            AppSettings.getInstance().downloadsPath = (physicalPathString);
            if (AppSettings.getInstance().logDirectory == null) {
                AppSettings.getInstance().downloadsPath = physicalPathString;
            }



            // The worker is started only when logStorageEnabled is set. A thread that is already alive
            // is not replaced.
            if (AppSettings.getInstance().logStorageEnabled) {
                Thread thread = workerThread;
                if (thread == null || !thread.isAlive()) {
                    // The worker gets this activity; it is started only after the settings above
                    // are in place.
                    workerThread = new Thread(new WorkerRunnable(this));
                    workerThread.start();
                }
            }



            // The welcome screen opens last, once every setting has been filled.
            this.openActivity(WELCOME_ACTIVITY);
        }

        @Override
        public void onResume() {
            super.onResume();
            if (PinpadManager.getInstance() != null) {
                // The null check guards getInstance, but the write goes to the static enabled
                // field rather than through setEnabled.
                PinpadManager.enabled = false;
            }
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Teardown order: the Bluetooth link first, then the pinpad session if one exists,
            // then any child process.
            this.bluetoothLink.disconnect();

            if (PinpadSession.instance != null) {

                PinpadSession.instance.stop();
            }

            if (process != null) {
                process.destroy();
            }

        }

        @Override
        public boolean onCreateOptionsMenu (Menu menu) {
            return super.onCreateOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected (MenuItem item) {
            return super.onOptionsItemSelected(item);
        }

        /**
         * Static accessors for the process field; setProcess returns the same process it stores,
         * so a caller can assign and use it in one expression.
         */
        public static Process getProcess(MainActivity activity) {
            return activity.process;
        }

        public static Process setProcess(MainActivity activity, Process process) {
            activity.process = process;
            return process;
        }

        /**
         * mkdir creates only the last level, so the parent must already exist. The log directory is set
         * only if mapp_logs exists or was created.
         */
        public final void createLogDirectory(File physicalPath) {
            // mapp_logs is created directly under the given path.
            File file = new File(physicalPath.getAbsolutePath(), "mapp_logs");

            if (file.exists() || file.mkdir())
                AppSettings.getInstance().setLogDirectory(file.getAbsolutePath());

        }
}

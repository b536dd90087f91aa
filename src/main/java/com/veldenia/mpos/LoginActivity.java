/*
 * Handles password login for a pinpad and pushes the downloaded configuration and keys to it.
 * onCreate tries to decrypt a stored password with an Android Keystore key; if that works and the
 * store flag is set, it enables auto-login and places the password in ErrorReporter under 57089.
 * It then starts DownloadConfigTask, which fills the certificate, downloads the configuration and,
 * with auto-login, calls initConfiguration directly. Otherwise the login button stores the typed
 * password and runs initConfiguration in the background. Both paths record their outcome with
 * setError, and onSuccess finishes or stays open depending on that code.
 */
package com.veldenia.mpos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import by.mtbank.mpos.R;

import app.error.CodedException;
import app.emv.flow.BluetoothLink;
import app.emv.flow.PinpadManager;
import app.settings.AppSettings;
import app.data.ErrorReporter;
import app.ui2.AsyncTaskActivity;
import app.ui2.HexUtil;
import app.ui2.SecureStorage;
import app.card.reader.util.CardReaderUtils;

import com.veldenia.mpos.config.Config;
import com.veldenia.mpos.config.ConfigManager;
import com.veldenia.mpos.config.Emv2ConfigAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

/**
 * Password login. onCreate starts DownloadConfigTask, and the login button runs InitConfigTask.
 * Both report through the error slot, which onSuccess reads; code 0 there means success.
 */
public class LoginActivity extends AsyncTaskActivity implements View.OnClickListener {
    /**
     * Read once when the class loads. onCreate checks this alias in the keystore to decide whether
     * a stored password can be decrypted.
     */
    public static final String keyStoreAlias = AppSettings.getInstance().keyAlias;

    public Button loginButton;
    public View forgotPasswordView = null;
    public EditText passwordField;
    public CheckBox storeModeCheckBox;
    /**
     * Set only by DownloadConfigTask after a successful download. initConfiguration loads the two
     * terminal keys only while this is true.
     */
    public boolean configReady = false;
    public ErrorReporter reporter = ErrorReporter.getInstance();
    /**
     * Loaded in onCreate and later used by initConfiguration to encrypt the password. It stays
     * null if KeyStore.getInstance throws.
     */
    public KeyStore keyStore;
    /**
     * Set when a stored password decrypts and the store flag is on. It is cleared on code 65539 so
     * a rejected stored password is not tried again, and while it is set initConfiguration does
     * not store the password again.
     */
    public boolean autoLogin = false;

    /**
     * Reactivates the pinpad manager, drops the Bluetooth link and closes with the same result
     * code the back button uses.
     */
    public void onTaskCancelled() {
        PinpadManager.getInstance().setActive(true);
        BluetoothLink.instance.disconnect();
        setResult(RESULT_CREATE_BLUETOOTH_PORT);
        finish();
    }

    @Override
    public void onSuccess() {
        File zipFile = new File(getFilesDir(), "zip.zip");
        boolean exists = zipFile.exists();
        long downloadedZipSize = zipFile.length();
        if (exists) {
            String.format("onTaskFinished: zip.zip exists, size %d", downloadedZipSize);
        }
        // Only a CodedException leads anywhere. With no error, or with another exception type, the
        // activity stays open.
        if (hasError()) {
            Exception e = getError();
            if (e instanceof CodedException) {
                CodedException ce = (CodedException) e;
                switch (ce.code) {
                    case 0:
                        // authorization successful
                        String pinpadId = PinpadManager.getInstance().getId();
                        String storingMessage = "storeXtmsKeyFile : pinpad id: " + pinpadId;
                        // DownloadConfigTask reads this same L<pinpad id>.P12 name, so the bytes
                        // written here replace the bundled default certificate on later runs.
                        final String filename = "L" + pinpadId + ".P12";
                        File tmp = new File(getFilesDir(), filename);
                        String foundMessage = "storeXtmsKeyFile : looking for file " + tmp;
                        FileOutputStream fos = null;
                        try {
                            if (tmp.exists()) {
                                storingMessage = "storeXtmsKeyFile : " + tmp + " exists";
                                tmp.delete();
                            }
                            fos = openFileOutput(filename, MODE_PRIVATE);
                            // The 57104 entry is removed only after a successful write. If the
                            // write throws, the entry stays, yet the login still finishes with
                            // RESULT_OK below.
                            fos.write(ErrorReporter.getInstance().getBytes(57104));
                            ErrorReporter.getInstance().remove(57104);
                        } catch (FileNotFoundException fnfe) {
                            fnfe.printStackTrace();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException ioe) {
                                    ioe.printStackTrace();
                                }
                            }
                        }
                        setResult(RESULT_OK, new Intent());
                        finish();
                        break;
                    // The activity stays open so the user can type the password again.
                    // initConfiguration has already replaced the error message for this code.
                    case 65539:
                        // wrong password, wait for retry
                        break;
                    default:
                        // Every other code closes the screen with result 12.
                        setResult(12, new Intent());
                        finish();
                        break;
                }
            }
        }
    }

    /**
     * Runs on a background thread, from InitConfigTask or at the end of DownloadConfigTask. It
     * initialises the configuration, then loads keys only if that worked and configReady is set,
     * then loads the EMV tables if initialisation worked. Each failure calls setError, so a later
     * failure overwrites an earlier one, and a key failure does not stop the table load.
     */
    public final void initConfiguration() {
        PinpadManager pinpad = PinpadManager.getInstance();
        int result = 0;
        String pinpadId = pinpad.getId();
        String message = "Init config for id: " + pinpadId;

        ConfigManager configManager = new ConfigManager(pinpadId);
        try {
            postMessage("Инициализация конфигурации");
            result = configManager.initializeConfiguration();
            postMessage("Завершение инициализации");
            if (CardReaderUtils.isSuccess(result)) {
                setError(new CodedException(0));
                // The password is stored only on a manual login with the box checked. It is
                // encrypted with the keystore key and saved under the storage name from setting
                // 57090.
                if (!autoLogin && storeModeCheckBox.isChecked()) {
                    SecureStorage.putStoredString(this, SecureStorage.encrypt(keyStore, passwordField.getText().toString()), ErrorReporter.getInstance().getSetting(57090));
                }
            } else {
                setError(new CodedException(1, "Неизвестная ошибка"));
            }
        } catch (CodedException error) {
            setError(error);
            result = error.code;
            if (result == 65539) {
                autoLogin = false;
                // For this code, autoLogin is switched off and the error is replaced with a retry
                // message. onSuccess keeps the screen open for it.
                setError(new CodedException(result, "Неверный пароль доступа! Попробуйте еще раз."));
            }
        }

        if (CardReaderUtils.isSuccess(result) && configReady) {
            Config config = Config.instance;
            if (config != null) {
                byte[] data = config.getMerchantConfig().getTerminalEncryptionKeyAsBinary();
                String dataKey = "<null>";
                if (data != null) {
                    dataKey = HexUtil.toHex(data);
                }
                String dataMessage = new StringBuilder("Load data key: ").append(dataKey).toString();

                int keySize = 18;
                int keyGroupId = 0;
                int keySlot = 11;
                // outcome of the key writes, kept apart from the config result
                int keyResult;

                try {
                    // The slot is selected before loadKey writes to it. The data key goes to slot
                    // 11 with size 18, and the pin key below goes to slot 12 with size 20.
                    pinpad.controller.select(keySlot);
                    pinpad.controller.loadKey(6, keySlot, keySize, keyGroupId, data);
                    keyResult = 0;
                } catch (IOException e) {
                    e.printStackTrace();
                    String message1 = "Encryption key exchange has been interrupted : " + e.getMessage();
                    keyResult = 131080;
                    setError(new CodedException(keyResult, "Ошибка загрузки ключей в терминал:\n" + e.getMessage()));
                }

                // The pin key is loaded even when the data key failed. Its own failure overwrites
                // keyResult and the error.
                data = config.getMerchantConfig().getTerminalPinKeyAsBinary();
                String pinKey = "<null>";
                if (data != null) {
                    pinKey = HexUtil.toHex(data);
                }
                dataMessage = new StringBuilder("Load pin key: ").append(pinKey).toString();
                keySize = 20;
                keyGroupId = 0;
                keySlot = 12;
                try {
                    pinpad.controller.select(keySlot);
                    pinpad.controller.loadKey(5, keySlot, keySize, keyGroupId, data);
                } catch (IOException e) {
                    e.printStackTrace();
                    String message2 = "Pin key exchange has been interrupted : " + e.getMessage();
                    keyResult = 131079;
                    setError(new CodedException(keyResult, "Ошибка загрузки ключей в терминал:\n" + e.getMessage()));
                }

                // Commit runs only if keyResult is a success. A failed pin-key load sets
                // keyResult, so commit is skipped in that case.
                if (CardReaderUtils.isSuccess(keyResult)) {
                    try {
                        // A commit failure, like a key load failure, ends the login with an error.
                        pinpad.controller.commit();
                    } catch (IOException e) {
                        e.printStackTrace();
                        String message2 = "Crypto keys write has been interrupted : " + e.getMessage();
                        setError(new CodedException(1, "Ошибка загрузки ключей в терминал:\n" + e.getMessage()));
                    }
                }
            }
        }
        // begin/end bracket the table loads. end and release run in finally even when a load
        // throws, but loading stops at the first IOException, which ends the login with an error.
        if (CardReaderUtils.isSuccess(result)) {
            // The adapter builds each table as bytes from the downloaded configuration. The first
            // argument of loadData picks the table, 0 to 6.
            Emv2ConfigAdapter adapter = new Emv2ConfigAdapter();

            try {
                pinpad.controller.begin();
                pinpad.controller.setTable(0);
                byte[] clessData = adapter.createContactlessConfig();
                pinpad.controller.loadData(1, clessData);
                String clessDataDump = "clessData = " + HexUtil.toHex(clessData);
                byte[] clessCAPK = adapter.createCAPK(true);
                pinpad.controller.loadData(3, clessCAPK);
                String clessCAPKDump = "clessCAPK = " + HexUtil.toHex(clessCAPK);
                byte[] contactData = adapter.createContactConfig();
                pinpad.controller.loadData(0, contactData);
                String contactDataDump = "contactData = " + HexUtil.toHex(contactData);
                byte[] contactCAPK = adapter.createCAPK(false);
                pinpad.controller.loadData(2, contactCAPK);
                String contactCAPKDump = "contactCAPK = " + HexUtil.toHex(contactCAPK);
                byte[] msgData = adapter.createPromptMessages();
                pinpad.controller.loadData(4, msgData);
                String msgDataDump = "message_data = " + HexUtil.toHex(msgData);
                byte[] contactRefundData = adapter.createRefundContactConfig();
                pinpad.controller.loadData(5, contactRefundData);
                String contactRefundDataDump = "contactRefundData = " + HexUtil.toHex(contactRefundData);
                byte[] clessRefundData = adapter.createRefundContactlessConfig();
                pinpad.controller.loadData(6, clessRefundData);
                String clessRefundDataDump = "clessRefundData = " + HexUtil.toHex(clessRefundData);
            } catch (IOException e) {
                e.printStackTrace();
                setError(new CodedException(1, "Ошибка загрузки конфигурации в терминал:\n" + e.getMessage()));
            } finally {
                try {
                    pinpad.controller.end();
                } catch (IOException e) {
                    e.printStackTrace();
                    setError(new CodedException(1, "Ошибка загрузки конфигурации в терминал:\n" + e.getMessage()));
                }

                // Release is called after end even when end throws, because it follows that try
                // inside the finally block.
                PinpadManager.getInstance().release();
            }
        }
    }

    /**
     * Fetches the pinpad configuration on a background thread, keeping a backup so a failed or
     * unreachable download leaves the previous configuration in place.
     */
    private class DownloadConfigTask implements Runnable {
        @Override
        public void run() {
            InputStream instream = null;
            ConfigManager configManager = null;
            // load the p12 cert, stored or default, into storage
            int returnCode = 1;
            FileOutputStream outputStream = null;
            try {
                String pinpadId = PinpadManager.getInstance().getId();
                configManager = new ConfigManager(pinpadId);
                // Backup taken first so that failure and either connection error below can fall back to
                // it.
                configManager.backupConfig();
                String pp = "L" + pinpadId + ".P12";
                File tmp = new File(getFilesDir(), pp);
                if (tmp.exists()) {
                    instream = openFileInput(pp);
                } else {
                    instream = getResources().openRawResource(R.raw.default_p12_xtms_cert);
                }
                // The buffer is sized from available(), and each successful read stores that same
                // buffer under 57098.
                int certLength = instream.available();
                byte certBuffer[] = new byte[certLength];
                int rd = certLength;
                while ((rd = instream.read(certBuffer)) > 0) {
                    String dump = "certLength = " + rd;
                    CardReaderUtils.dumpBytes("default p12 cert", certBuffer, 128);
                    ErrorReporter.getInstance().put(57098, certBuffer);
                }
                outputStream = openFileOutput(pinpadId + ".zip", Context.MODE_PRIVATE);

                returnCode = configManager.downloadConfiguration(outputStream, new InitConfigTask());
                if (CardReaderUtils.isSuccess(returnCode)) {
                    configReady = true;
                } else if (returnCode == ConfigManager.HOST_UNREACHABLE || returnCode == ConfigManager.CERTIFICATE_REFUSED) {
                    // previous configuration is restored and the run counts as successful
                    configManager.restoreConfig();
                    // Reset to 0, so auto-login goes ahead on the restored configuration.
                    // configReady stays false, though, so initConfiguration skips the key loads.
                    returnCode = 0;
                } else if (CardReaderUtils.isFailure(returnCode)) {
                    setError(new CodedException(1, "Проверьте подключение к интернету на Вашем устройстве"));
                }
            } catch (FileNotFoundException fnfe) {
                setError(
                        new CodedException(
                                1,
                                "Конфигурационный файл не найден:\n" + fnfe.getMessage()));
                fnfe.printStackTrace();
            } catch (IOException ioe) {
                setError(
                        new CodedException(
                                1,
                                "Ошибка доступа к файлу конфигурации:\n" + ioe.getMessage()));
                ioe.printStackTrace();
            } catch (CodedException ce) {
                // The code and message are kept, so onSuccess can act on the specific code.
                setError(
                        new CodedException(
                                ce.code,
                                ce.getMessage()));
            } finally {
                try {
                    if (instream != null) {
                        instream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException ioe1) {
                    ioe1.printStackTrace();
                }
            }
            // Host-unreachable and refused-certificate already restored the backup and reset the
            // code to 0, so they do not restore a second time here.
            if (CardReaderUtils.isFailure(returnCode) && configManager != null) {
                configManager.restoreConfig();
            }
            // Only with a stored password. Otherwise the user starts initConfiguration with the
            // login button.
            if (returnCode == 0) {
                if (autoLogin) {
                    initConfiguration();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back gives the same result as a cancelled task.
        setResult(RESULT_CREATE_BLUETOOTH_PORT);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case by.mtbank.mpos.R.id.blueButton:
                // This is the same key onCreate fills from a decrypted stored password.
                reporter.put(57089, passwordField.getText().toString());

                // The store flag is saved on every tap, before the login result is known. The
                // password itself is saved only after initialisation succeeds.
                SecureStorage.putStoredFlag(this, storeModeCheckBox.isChecked(), ErrorReporter.getInstance().getSetting(57090));
                runInBackground(new InitConfigTask());
                break;
            case by.mtbank.mpos.R.id.forgotPassword:
                startActivity(new Intent(getApplicationContext(), ForgotPasswordActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(by.mtbank.mpos.R.layout.activity_login);
        passwordField = (EditText) findViewById(by.mtbank.mpos.R.id.editTextPassword);
        storeModeCheckBox = (CheckBox) findViewById(R.id.checkBoxStoreMode);
        String message;
        String path;
        // The setting must not be null, since length() is called on it. It serves both as the
        // subheader suffix and as the storage name for the password and flag.
        path = ErrorReporter.getInstance().getSetting(57090);
        if (path.length() > 0) {
            path = "PP" + path;
            setSubheaderText(path);
        }
        this.loginButton = (Button) findViewById(by.mtbank.mpos.R.id.blueButton);
        if (this.loginButton != null) {
            this.loginButton.setOnClickListener(this);
            this.loginButton.setText(getString(R.string.txt_login_button_login));
        }
        forgotPasswordView = findViewById(R.id.forgotPassword);
        forgotPasswordView.setOnClickListener(this);

        try {
            // Any failure in this block is caught and leaves autoLogin false, so the user types
            // the password by hand.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            String encryptedPassword = SecureStorage.getStoredString(this, ErrorReporter.getInstance().getSetting(57090));
            storeModeCheckBox.setChecked(SecureStorage.getStoredFlag(this, ErrorReporter.getInstance().getSetting(57090)));
            if (keyStore.containsAlias(keyStoreAlias) && (encryptedPassword != null)) {
                path = SecureStorage.decrypt(keyStore, encryptedPassword);
                // A decrypted password is used only when the stored flag is also set.
                if ((path != null) && (storeModeCheckBox.isChecked())) {
                    autoLogin = true;
                    reporter.put(57089, path);
                }

            } else {
                // Creates the key pair when the alias is missing or nothing is stored, so a later
                // encrypt in initConfiguration has a key.
                SecureStorage.ensureKeyPair(this, keyStore);
            }
        } catch (Exception e) {
            message = e.getLocalizedMessage();
        }

        // download the configuration unless the caller's extras turn it off
        boolean download = true;
        // A missing bundle or a missing DOWNLOAD key both leave download true.
        Bundle args = getCabnExtras();
        if (args != null) {
            if (args.containsKey("DOWNLOAD")) {
                download = args.getBoolean("DOWNLOAD");
            }
        }
        if (download) {
            this.runInBackground(new DownloadConfigTask());
        }
    }

    /**
     * Wraps initConfiguration so runInBackground can run it off the UI thread.
     */
    private class InitConfigTask implements Runnable {
        @Override
        public void run() {
            initConfiguration();
        }
    }
}

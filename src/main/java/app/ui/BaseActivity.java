/*
 * Base class for the app's screens, tying four concerns together. It keeps ScreenHolder pointing
 * at the visible screen: the start, restart and resume callbacks register it, and pause, stop and
 * destroy clear it only if it is still the registered one. Navigation turns request codes into
 * screen classes in startActivityForCode, and results are chained back through onActivityResult,
 * where cancel keeps the parent open and the navigation and Bluetooth codes unwind the stack. It
 * also provides shared dialogs, header text helpers, a lock-guarded busy flag that blocks closing,
 * and a broadcast helper.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import by.mtbank.mpos.R;

import app.flags.AppFlags;
import app.emv.flow.BluetoothLink;
import app.data.ErrorReporter;
import app.settings.AppSettings;
import app.ui2.ScreenHolder;

import com.veldenia.mpos.BankInfoActivity;
import com.veldenia.mpos.BatchActivity;
import com.veldenia.mpos.CompleteActivity;
import com.veldenia.mpos.ConfirmPayOrderActivity;
import com.veldenia.mpos.ConfirmReturnActivity;
import com.veldenia.mpos.ConfirmationActivity;
import com.veldenia.mpos.DeviceActivity;
import com.veldenia.mpos.FilloutPayOrderActivity;
import com.veldenia.mpos.HistoryActivity;
import com.veldenia.mpos.InfoActivity;
import com.veldenia.mpos.LoginActivity;
import com.veldenia.mpos.MainMenuActivity;
import com.veldenia.mpos.MerchantInfoActivity;
import com.veldenia.mpos.OperationInfoActivity;
import com.veldenia.mpos.ReturnActivity;
import com.veldenia.mpos.ReturnAmountActivity;
import com.veldenia.mpos.SelectAccountTypeActivity;
import com.veldenia.mpos.SelectHistoryPeriodActivity;
import com.veldenia.mpos.SelectLoanTypeActivity;
import com.veldenia.mpos.SelectTerminalActivity;
import com.veldenia.mpos.SendCheqActivity;
import com.veldenia.mpos.SendCheqResultActivity;
import com.veldenia.mpos.SignatureActivity;
import com.veldenia.mpos.TransparentActivity;
import com.veldenia.mpos.WelcomeActivity;
import com.veldenia.mpos.config.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.UUID;

public abstract class BaseActivity extends Activity {

    /**
     * Random per-instance id set in onCreate; clearCurrentActivity compares it to tell this
     * instance apart from the one ScreenHolder holds.
     */
    public String activityId;
    public Dialog progressDialog;

    public View backButton = null;
    public View infoImageView = null;

    public View primaryLayout = null;
    public View secondaryLayout = null;

    /**
     * Created in onCreate and attached to the back view in each onResume.
     */
    public BackButtonListener backClickListener = null;

    /**
     * Decides what happens when a child returns RESULT_CREATE_BLUETOOTH_PORT. The default false
     * passes the result up and finishes; a subclass returning true reopens the device screen
     * instead.
     */
    public boolean canRetry() {
        return false;
    }

    /**
     * While true, back presses and closeActivity do nothing; isBusy and setBusy read and write it
     * under the instance lock.
     */
    public boolean busy = false;
    /**
     * Filled only when the welcome screen is launched from this activity, with the shared
     * BluetoothLink instance.
     */
    public BluetoothLink bluetoothLink = null;

    /**
     * Reads the "info" file under the directory named by filesDir. Returns {flag, text}, where
     * flag is "0", "1" or "2" and text is empty for "0". Returns null if the file is missing,
     * unreadable, shorter than 2 chars, or starts with any other char.
     */
    public String[] readInfoFile() {
        // Slot 0 receives the flag character and slot 1 the text that follows it.
        String [] retstrings = new String[2];

        File infoFile = new File(AppSettings.getInstance().filesDir, "info");

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(infoFile);
            // The buffer is sized from the available byte count; windows-1251 is a single-byte
            // encoding, so one char per byte lets the whole file fit in one read.
            char[] input = new char[fis.available()];
            InputStreamReader isr = new InputStreamReader(fis, "windows-1251");
            StringBuilder s = new StringBuilder();
            isr.read(input,0,input.length);
            s.append(new String(input));
            fis.close();

            // Example: contents "1;Hello" give {"1", "Hello"}, because substring(2) skips the flag
            // and whatever single character follows it; "0x" gives {"0", ""}, and a lone "2" of
            // length 1 returns null.
            if (s.length()>= 2) {
                String check = s.substring(0,1);

                if (!check.equals("0") && !check.equals("1") && !check.equals("2")) return null;

                retstrings[0] = check;

                if (check.equals("0"))
                    retstrings[1] = "";
                else
                    retstrings[1] = s.substring(2,s.length());

                return retstrings;
            }

        } catch (FileNotFoundException e) {
            // A missing file and read errors are only logged; both end in the null return below.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Request codes for startActivityForCode; each one selects a single screen class in its
     * switch.
     */
    public static final int DEVICE_ACTIVITY = 1;
    public static final int LOGIN_ACTIVITY = 2;
    public static final int MAIN_MENU_ACTIVITY = 3;

    public static final int SELECT_TERMINAL_ACTIVITY = 4;
    public static final int SELECT_LOAN_TYPE_ACTIVITY = 5;
    public static final int SELECT_ACCOUNT_TYPE_ACTIVITY = 6;

    public static final int FILLOUT_PAY_ORDER_ACTIVITY = 7;
    public static final int CONFIRM_PAY_ORDER_ACTIVITY = 8;
    public static final int COMPLETE_ACTIVITY = 9;
    public static final int SEND_CHEQ_ACTIVITY = 10;

    public static final int RETURN_ACTIVITY = 11;
    public static final int HISTORY_ACTIVITY = 12;
    public static final int RETURN_AMOUNT_ACTIVITY = 13;
    public static final int CONFIRM_RETURN_ACTIVITY = 14;
    public static final int SELECT_HISTORY_PERIOD_ACTIVITY = 15;
    public static final int OPERATION_INFO_ACTIVITY = 16;

    public static final int CONFIRMATION_ACTIVITY = 17;

    public static final int BANK_INFO_ACTIVITY = 18;
    public static final int INFO_ACTIVITY = 19;
    public static final int BATCH_ACTIVITY = 171;
    public static final int MERCHANT_INFO_ACTIVITY = 31;

    /**
     * REQUEST_ENABLE_BT and WELCOME_ACTIVITY share the value 100, so onActivityResult handles a
     * result for either request in its first branch.
     */
    public static final int REQUEST_ENABLE_BT = 100;
    public static final int SIGNATURE_ACTIVITY = 82;
    public static final int SEND_CHEQ_RESULT_ACTIVITY = 101;
    public static final int WELCOME_ACTIVITY = 100;
    public static final int TRANSPARENT_ACTIVITY = 257;

    /**
     * Result codes a child screen can set; onActivityResult reacts to both.
     */
    public static final int RESULT_NAV_MAIN_MENU = 11;
    public static final int RESULT_CREATE_BLUETOOTH_PORT = 12;

    /**
     * Maps a request code to a screen class and posts the launch to the UI thread through
     * StartActivityRunnable, passing along the code and the argument bundle. An unknown code
     * launches nothing, and neither does a finishing activity.
     */
    public void startActivityForCode(int requestCode, boolean enableBT, Bundle cabn) {
        if (isFinishing()) {
            return;
        }

        @SuppressWarnings("rawtypes")
        Class activityClass = null;

        switch (requestCode) {
            case WELCOME_ACTIVITY:
                // Launching the welcome screen also sets the welcome flag and creates the shared
                // BluetoothLink if none exists yet, reusing the existing one otherwise.
                AppFlags.welcome = true;
                if (null == BluetoothLink.instance)
                    BluetoothLink.instance = new BluetoothLink(this);
                bluetoothLink = BluetoothLink.instance;
                activityClass = WelcomeActivity.class;
                break;
            case DEVICE_ACTIVITY:
                activityClass = DeviceActivity.class;
                break;
            case LOGIN_ACTIVITY:
                activityClass = LoginActivity.class;
                break;
            case MAIN_MENU_ACTIVITY:
                activityClass = MainMenuActivity.class;
                break;
            case SELECT_TERMINAL_ACTIVITY:
                activityClass = SelectTerminalActivity.class;
                break;
            case SELECT_LOAN_TYPE_ACTIVITY:
                activityClass = SelectLoanTypeActivity.class;
                break;
            case SELECT_ACCOUNT_TYPE_ACTIVITY:
                activityClass = SelectAccountTypeActivity.class;
                break;
            case FILLOUT_PAY_ORDER_ACTIVITY:
                activityClass = FilloutPayOrderActivity.class;
                break;
            case CONFIRM_PAY_ORDER_ACTIVITY:
                activityClass = ConfirmPayOrderActivity.class;
                break;
            case COMPLETE_ACTIVITY:
                activityClass = CompleteActivity.class;
                break;
            case SEND_CHEQ_ACTIVITY:
                activityClass = SendCheqActivity.class;
                break;
            case RETURN_ACTIVITY:
                activityClass = ReturnActivity.class;
                break;
            case HISTORY_ACTIVITY:
                activityClass = HistoryActivity.class;
                break;
            case RETURN_AMOUNT_ACTIVITY:
                activityClass = ReturnAmountActivity.class;
                break;
            case CONFIRM_RETURN_ACTIVITY:
                activityClass = ConfirmReturnActivity.class;
                break;
            case SELECT_HISTORY_PERIOD_ACTIVITY:
                activityClass = SelectHistoryPeriodActivity.class;
                break;
            case OPERATION_INFO_ACTIVITY:
                activityClass = OperationInfoActivity.class;
                break;
            case CONFIRMATION_ACTIVITY:
                activityClass = ConfirmationActivity.class;
                break;
            case BANK_INFO_ACTIVITY:
                activityClass = BankInfoActivity.class;
                break;
            case INFO_ACTIVITY:
                activityClass = InfoActivity.class;
                break;
            case BATCH_ACTIVITY:
                activityClass = BatchActivity.class;
                break;
            case MERCHANT_INFO_ACTIVITY:
                activityClass = MerchantInfoActivity.class;
                break;
            case SIGNATURE_ACTIVITY:
                activityClass = SignatureActivity.class;
                break;
            case SEND_CHEQ_RESULT_ACTIVITY:
                activityClass = SendCheqResultActivity.class;
                break;
            case TRANSPARENT_ACTIVITY:
                activityClass = TransparentActivity.class;
                break;
        }

        if (activityClass != null) {
            runOnUiThread(new StartActivityRunnable(this, activityClass, requestCode, cabn));
        }
    }

    /**
     * Clears ScreenHolder only if it still points at this instance. For example, when A opens B, A
     * pauses, then B registers itself in onCreate, onStart and onResume, and only then does A
     * stop; the id comparison keeps A's onStop from wiping out B.
     */
    public final void clearCurrentActivity() {
        boolean tSame = false;

        BaseActivity tCurrent = ScreenHolder.getCurrent();
        if (tCurrent == null) {
        } else {
            int tSameas = tCurrent.activityId.compareTo(this.activityId);
            if (tSameas == 0)
                tSame = true;
        }

        if (tSame)
            ScreenHolder.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The id is assigned before this instance is registered in ScreenHolder below, so any
        // comparison against it has a value.
        activityId = UUID.randomUUID().toString();

        super.onCreate(savedInstanceState);

        backClickListener = new BackButtonListener();

        // Records the simple class name of the running screen in the shared settings.
        AppSettings.getInstance().currentScreen = this.getClass().getSimpleName();
        ScreenHolder.setCurrent(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // Re-registers on every route back to the foreground, undoing the clear done in onPause
        // and onStop.
        ScreenHolder.setCurrent(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Views are looked up lazily and cached; layouts without these ids leave the fields null
        // and no listener attached.
        if (backButton == null)
            backButton = findViewById(R.id.subheaderBack);

        if (backButton != null)
            backButton.setOnClickListener(backClickListener);

        // The keyboard-hiding touch listener is attached only on the first successful lookup,
        // since the cached field skips this block afterwards.
        if (primaryLayout == null) {
            primaryLayout = findViewById(R.id.primaryLayout);
            if (primaryLayout != null) {
                primaryLayout.setOnTouchListener(new HideKeyboardTouchListener(this));
            }
        }

        if (secondaryLayout == null) {
            secondaryLayout = findViewById(R.id.secondaryLayout);
            if (secondaryLayout != null) {
                secondaryLayout.setOnTouchListener(new HideKeyboardTouchListener(this));
            }
        }

        if (infoImageView == null) {
            infoImageView = findViewById(R.id.imageViewInfo);
        }

        if (infoImageView != null) {
            // A new InfoButtonListener replaces the previous one on each resume.
            infoImageView.setOnClickListener(new InfoButtonListener());
        }

        ScreenHolder.setCurrent(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        ScreenHolder.setCurrent(this);
    }

    /**
     * Both openActivity overloads and runActivityWithFlag delegate to startActivityForCode,
     * differing only in the flag and bundle they pass.
     */
    public void openActivity(int requestCode, Bundle args) {
        startActivityForCode(requestCode, true, args);
    }

    public void runActivityWithFlag(int requestCode, boolean enableBT) {
        startActivityForCode(requestCode, enableBT, null);
    }

    public void openActivity(int requestCode) {
        startActivityForCode(requestCode, true, null);
    }

    /**
     * The toast is posted through ShowToastRunnable on the UI thread, so worker threads can call
     * this too.
     */
    public void showMessage(final String message) {
        runOnUiThread(new ShowToastRunnable(this, message));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from request 100 always reopens the device screen with AUTOCONNECT set,
        // whatever the result code.
        if (requestCode == REQUEST_ENABLE_BT) {
            Bundle params = new Bundle();
            params.putBoolean("AUTOCONNECT", true);
            openActivity(DEVICE_ACTIVITY, params);
            return;
        } else if (RESULT_NAV_MAIN_MENU == resultCode) {
            setResult(RESULT_NAV_MAIN_MENU);
            finish();
            return;
        } else if (resultCode == RESULT_CREATE_BLUETOOTH_PORT) {
            if (!canRetry()) {
                setResult(RESULT_CREATE_BLUETOOTH_PORT);
                finish();
            } else {
                openActivity(DEVICE_ACTIVITY);
            }
            return;
        } else if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        // Any other result, such as RESULT_OK, is forwarded with its data and this screen finishes
        // as well.
        setResult(resultCode, data);
        finish();
    }

    public void closeActivity() {
        // Does nothing while busy. Otherwise it sets RESULT_CANCELED, so a BaseActivity parent
        // stays open (see onActivityResult).
        if (!busy) {

            AppSettings appSettings = AppSettings.getInstance();

            // When settings report a paused state and the local class name equals one of these two
            // names, the shared finished flag is set before closing.
            if (appSettings.paused) {
                if (getLocalClassName().equals("com.veldenia.mpos.SelectTerminalActivity")
                        || getLocalClassName().equals("com.veldenia.mpos.SelectAccountTypeActivity"))
                    appSettings.finished = true;
            }

            setResult(Activity.RESULT_CANCELED);

            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while busy, checked under the lock through isBusy().
        if (!isBusy())
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and does nothing if another screen has already replaced this
        // one in ScreenHolder.
        clearCurrentActivity();

        // Stops any method tracing started through Debug when the screen is destroyed.
        Debug.stopMethodTracing();
    }

    @Override
    public void onPause() {
        super.onPause();

        clearCurrentActivity();
    }

    @Override
    public void onStop() {
        super.onStop();

        clearCurrentActivity();
    }

    public void setProgressText(final Dialog dialog, String text) {
        // No-op on a null dialog; otherwise the dialog's layout must contain progressText, the
        // title view filled by createMessageDialog.
        if (dialog != null) {
            ((TextView) dialog.findViewById(R.id.progressText)).setText(text);
        }
    }

    public void setDialogText(final Dialog dialog, String text) {
        // Same rule as setProgressText, for the progressTextDetails view that holds the message
        // body.
        if (dialog != null) {
            ((TextView) dialog.findViewById(R.id.progressTextDetails))
                    .setText(text);
        }
    }

    public void setProgressMessage(String text) {
        // Acts on the progressDialog field; while it is null there is nothing to update.
        setProgressText(progressDialog, text);
    }

    public void setProgressDetails(String text) {
        setDialogText(progressDialog, text);
    }

    /**
     * Builds a full-height, non-cancellable dialog from any layout, and starts an endless rotation
     * on imageViewProgress if the layout has one, which is how progress layouts get their spinner.
     */
    public Dialog createLayoutDialog(int layoutId) {
            final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);

        dialog.setContentView(layoutId);

        dialog.setCancelable(false);

        // Preventing BACK key
        dialog.setCancelable(false);

        final ImageView progressImage = (ImageView) dialog
                .findViewById(R.id.imageViewProgress);
        if (progressImage != null) {
            Animation rotation = AnimationUtils.loadAnimation(this,
                    R.anim.rotate_image_indef);

            progressImage.startAnimation(rotation);
        }

        return dialog;
    }

    public Dialog createProgressDialog() {
        // A progress dialog without a button, so only code can close it.
        return createLayoutDialog(R.layout.layout_dialog_progress_no_button);
    }

    public Dialog createAlertDialog() {
        final Dialog dialog = createLayoutDialog(R.layout.layout_dialog_alert);

        // Alert layouts must contain progressButton. It dismisses the dialog through
        // DialogCloseListener.
        final Button button = (Button) dialog.findViewById(R.id.progressButton);
        button.setOnClickListener(new DialogCloseListener(this, dialog));

        return dialog;
    }

    public void hideKeyboard(View view) {
        // Asks the input method manager to hide the soft keyboard attached to the window of the
        // given view.
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public Dialog createMessageDialog(String title, String message) {
        // Returns the alert with title and message filled in but not shown; the caller must call
        // show().
        final Dialog dialog = createAlertDialog();

        setProgressText(dialog, title);
        setDialogText(dialog, message);

        return dialog;
    }

    public boolean setSubheaderText(final String text) {
        // Returns true only when text is non-null and the current layout has the subheader view.
        if (text == null)
            return false;

        final TextView textSubhead = (TextView) findViewById(R.id.layoutSubheaderText);

        if (textSubhead != null) {
            textSubhead.setText(text);

            return true;
        }

        return false;
    }

    public boolean setFirstNameLine() {
        return setNameAndLocationLine(0);
    }

    /**
     * Indexes 0 to 4 pick tvNL1 to tvNL5. Example: with three configured lines, index 2 sets tvNL3
     * and index 3 returns false at the size check; index 5 with enough lines still returns false
     * in the switch.
     */
    public boolean setNameAndLocationLine(int nlIndex) {
        final List<String> tNameAndLocation = Config.instance
                .getNameAndLocation();

        // No configured lines means there is nothing to show.
        if (tNameAndLocation == null)
            return false;

        if (nlIndex >= tNameAndLocation.size())
            return false;

        final String text = tNameAndLocation.get(nlIndex);

        int idResource = 0;

        switch (nlIndex) {
            case 0:
                idResource = R.id.tvNL1;
                break;
            case 1:
                idResource = R.id.tvNL2;
                break;
            case 2:
                idResource = R.id.tvNL3;
                break;
            case 3:
                idResource = R.id.tvNL4;
                break;
            case 4:
                idResource = R.id.tvNL5;
                break;
            default:
                return false;
        }

        final TextView textSubhead = (TextView) findViewById(idResource);

        if (textSubhead != null) {
            textSubhead.setText(text);

            return true;
        }

        return false;
    }

    public boolean setSubheaderTextSize(float textSize) {
        final TextView textSubhead = (TextView) findViewById(R.id.layoutSubheaderText);

        if (textSubhead != null) {
            // The size is interpreted in dip units.
            textSubhead.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

            return true;
        }

        return false;
    }

    public void hideBackButton() {
        if (backButton == null)
            backButton = findViewById(R.id.subheaderBack);

        if (backButton != null)
            backButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Reacts only to the cached back view and routes it through closeActivity, so the busy check
     * and RESULT_CANCELED apply.
     */
    protected class BackButtonListener implements View.OnClickListener {
        public BackButtonListener() {}

        @Override
        public void onClick(final View v) {
            if (v == backButton) {
                closeActivity();
            }
        }
    }

    /**
     * Opens the info screen unless the local class name equals the InfoActivity name.
     */
    protected class InfoButtonListener implements View.OnClickListener {
        public InfoButtonListener() {}

        @Override
        public void onClick(final View v) {
            if (v == infoImageView && !getLocalClassName().equals("com.veldenia.mpos.InfoActivity"))
                openActivity(INFO_ACTIVITY);
        }
    }

    public synchronized boolean isBusy() {
        return busy;
    }

    public synchronized void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * False when there is no intent or no "CABN" bundle; otherwise it checks for the key in that
     * bundle.
     */
    public boolean hasArgument(String name) {
        Bundle sharedBundle = getCabnExtras();

        if (sharedBundle == null)
            return false;

        return sharedBundle.containsKey(name);
    }

    /**
     * Arguments passed between screens live in a bundle stored under the "CABN" intent extra.
     */
    public Bundle getCabnExtras() {
        Intent intent = getIntent();

        if (intent == null)
            return null;

        return intent.getBundleExtra("CABN");
    }

    /**
     * Sends the given intent as a broadcast with RsCode and RsDesc extras, taken from
     * ErrorReporter.describe for two fixed codes.
     */
    public  void sendResultBroadcast(Intent broadcastIntent) {
        // Before API 24 a single implicit broadcast is sent, and the caller's own intent receives
        // the flag and the extras.
        if (Build.VERSION.SDK_INT < 24) {
            broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            broadcastIntent.putExtra("RsCode", ErrorReporter.getInstance().describe(57171));
            broadcastIntent.putExtra("RsDesc", ErrorReporter.getInstance().describe(57173));
            sendBroadcast(broadcastIntent);
            return;
        }

        // From here on a copy is used, so the caller's intent stays unchanged; the copy is
        // retargeted to each resolved receiver in turn, and when no receiver matches nothing is
        // sent.
        Intent intent = new Intent(broadcastIntent);

        // Newer Android versions need an explicit receiver for each broadcast
        for (ResolveInfo info : this.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

            intent.putExtra("RsCode", ErrorReporter.getInstance().describe(57171));
            intent.putExtra("RsDesc", ErrorReporter.getInstance().describe(57173));

            sendBroadcast(intent);
       }
    }

    /**
     * Reorders a date-time string: "aaaa-bb-ccTdd" becomes the parts aaaa, bb, cc, dd, which are
     * output as "cc.bb.aaaa dd".
     */
    public String formatDate(String source) {
        String formatted = "";
        String[] tparts = source.replace('T', ' ').replace('-', ' ').split(" ");

        // Fewer than four parts give an empty string; any parts after the fourth are dropped.
        if (tparts.length > 3)
            formatted = tparts[2] + "." + tparts[1] + "." + tparts[0]
                    + " " + tparts[3];

        return formatted;
    }
}

package com.veldenia.mpos;

import android.app.Dialog;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import by.mtbank.mpos.R;

import app.card.reader.util.CardReaderUtils;

import pinpad.device.AppFlags;
import mpos.lib.app.ConfirmPaymentListener;
import app.ui.DismissAndSetFlagListener;
import app.ui.DismissDialogListener;
import app.ui.MainMenuCallback;
import mpos.lib.app.ReturnConfirmListener;
import app.bluetooth.BluetoothReader;
import mpos.lib.app.connection.ConnectionFactory;
import app.bluetooth.PinpadSession;
import app.bluetooth.Worker;
import app.emv.flow.BluetoothLink;
import app.emv.flow.PinpadManager;
import app.data.ErrorReporter;
import app.settings.AppSettings;
import app.payment.flow.CardReadTask;
import app.payment.flow.EmvCardTask;
import app.payment.flow.StatusCheckTask;
import app.payment.flow.TaskHolder;
import app.ui2.AsyncTaskActivity;

import com.veldenia.mpos.config.AccountType;
import com.veldenia.mpos.config.Config;
import com.veldenia.mpos.config.CustomPaymentType;
import com.veldenia.mpos.config.Terminal;

import java.io.IOException;
import java.util.List;

public class MainMenuActivity extends AsyncTaskActivity implements View.OnClickListener {
    public PowerManager powerManager;
    public String[] blockStatus = null;
    public final ConnectionFactory connectionFactory = new MenuConnectionFactory();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (AppSettings.getInstance().view != null) {
            AppSettings.getInstance().view.setEnabled(true);
        }

        switch (resultCode) {
            case 3:
                openActivity(CONFIRM_PAY_ORDER_ACTIVITY);
                return;

            case 4:
                openActivity(COMPLETE_ACTIVITY);
                return;

            case 5:
                openActivity(BATCH_ACTIVITY);
                return;

            case 6:
            case 65543:
            case 65544:
                return;

            default:
                break;
        }

        switch (requestCode) {
            case COMPLETE_ACTIVITY:
            case SELECT_HISTORY_PERIOD_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    return;
                }
                break;

            case CONFIRMATION_ACTIVITY:
                if (resultCode != RESULT_OK) {
                    return;
                }

                if (CardReaderUtils.getMode() == CardReaderUtils.OPERATION_CLOSE_DAY) {
                    TaskHolder.current = new StatusCheckTask();
                    openActivity(TRANSPARENT_ACTIVITY);
                    return;
                }

                if (CardReaderUtils.getMode() == CardReaderUtils.OPERATION_EXIT) {
                    setResult(11);
                    ErrorReporter.getInstance().clear();
                    ErrorReporter.getInstance().report(57089, "");
                    PinpadManager.getInstance().setEnabled(true);
                    BluetoothLink.instance.disconnect();
                    finish();
                    return;
                }

                if (CardReaderUtils.getMode() == CardReaderUtils.OPERATION_LOGOUT) {
                    ErrorReporter.getInstance().clear();
                    ErrorReporter.getInstance().report(57089, "");
                    setResult(1);
                    finish();
                    return;
                }

                break;

            case BATCH_ACTIVITY:
            case 0:
                return;

            default:
                break;
        }

        switch (resultCode) {
            case RESULT_CANCELED:
                return;

            case 2:
                TaskHolder.current = CardReaderUtils.isRefund() ? new EmvCardTask(true) : new EmvCardTask();
                openActivity(TRANSPARENT_ACTIVITY);
                return;

            case 65542:
                if (requestCode != TRANSPARENT_ACTIVITY) {
                    return;
                }
                // falls through
            case 65538:
                TaskHolder.current = new CardReadTask();
                openActivity(TRANSPARENT_ACTIVITY);
                return;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();

        AppSettings.getInstance().view = view;
        AppSettings.getInstance().view.setEnabled(false);

        ErrorReporter.getInstance().clear();

        switch (id) {
            case R.id.merchantInfoLayout:
                this.openActivity(MERCHANT_INFO_ACTIVITY);
                break;

            case R.id.buttonPaymentLayout:
                CardReaderUtils.setOperation(CardReaderUtils.OPERATION_PAY);
                this.confirmPayment(false);
                break;

            case R.id.buttonReturnLayout:

                CardReaderUtils.setOperation(CardReaderUtils.OPERATION_RETURN);

                if (blockStatus != null && (blockStatus[0].equals("1")
                        || blockStatus[0].equals("2"))) {
                    final Dialog dialog = createLayoutDialog(R.layout.layout_dialog_alert);
                    final Button OkButton = (Button) dialog.findViewById(R.id.progressButton);

                    OkButton.setOnClickListener(new ReturnConfirmListener(this, dialog));
                    setProgressText(dialog, "!!! Внимание !!!");
                    setDialogText(dialog, blockStatus[1]);

                    dialog.show();
                } else {
                    this.openActivity(RETURN_ACTIVITY);
                }

                break;

            case R.id.buttonHistoryLayout:
                CardReaderUtils.setOperation(CardReaderUtils.OPERATION_HISTORY);
                if (blockStatus != null && (blockStatus[0].equals("1")
                        || blockStatus[0].equals("2"))) {
                    final Dialog dialog = createLayoutDialog(R.layout.layout_dialog_alert);
                    final Button OkButton = (Button) dialog.findViewById(R.id.progressButton);
                    OkButton.setOnClickListener(new DismissDialogListener(this, dialog));
                    setProgressText(dialog, "!!! Внимание !!!");
                    setDialogText(dialog, blockStatus[1]);

                    dialog.show();
                } else {
                    this.openActivity(SELECT_HISTORY_PERIOD_ACTIVITY);
                }
                break;

            case R.id.buttonClosedayLayout:
                CardReaderUtils.setOperation(CardReaderUtils.OPERATION_CLOSE_DAY);
                this.confirmCloseDay(false);
                break;

            case R.id.buttonCallLayout:
                CardReaderUtils.setOperation(CardReaderUtils.OPERATION_CALL);
                this.openActivity(BANK_INFO_ACTIVITY);
                break;

            case R.id.buttonExitLayout:
                ErrorReporter.getInstance().report(57103,
                        "Вы уверены, что хотите закрыть приложение?");
                CardReaderUtils.setOperation(CardReaderUtils.OPERATION_EXIT);

                ErrorReporter.getInstance().report(57103,
                        "Выйти из приложения?");

                this.openActivity(CONFIRMATION_ACTIVITY);
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mainmenu);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setNameAndLocationLine(0);
        setNameAndLocationLine(1);
        setNameAndLocationLine(2);
        setNameAndLocationLine(3);
        setNameAndLocationLine(4);
        setSubheaderText(getString(R.string.title_activity_main_menu));
        findViewById(R.id.merchantInfoLayout).setOnClickListener(this);
        findViewById(R.id.buttonPaymentLayout).setOnClickListener(this);
        findViewById(R.id.buttonReturnLayout).setOnClickListener(this);
        findViewById(R.id.buttonHistoryLayout).setOnClickListener(this);
        findViewById(R.id.buttonClosedayLayout).setOnClickListener(this);
        findViewById(R.id.buttonCallLayout).setOnClickListener(this);
        findViewById(R.id.buttonExitLayout).setOnClickListener(this);

        PinpadManager.getInstance().reset();

        if (AppSettings.getInstance().printEnabled) {
            if (PinpadSession.instance != null && PinpadSession.instance.getState() == Thread.State.NEW) {
                PinpadSession.instance.factory = connectionFactory;
                PinpadSession.instance.activity = this;
                PinpadSession.instance.start();
            }

            this.powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        }
        // onNewIntent checks the exemption for every outside request, printing or not
        this.powerManager = (PowerManager) getSystemService(POWER_SERVICE);



        /**** Check for status block *****/

        blockStatus = readInfoFile();

        String type = AppSettings.getInstance().typeOperation;
        String optype = "OpType (onCreate): " + type;

        if (type != null && type.equals("KKSPayment")) {
            if (!AppSettings.getInstance().amount.equals("")) {
                ErrorReporter.getInstance().report(57159, AppSettings.getInstance().amount);
            }
            CardReaderUtils.setOperation(CardReaderUtils.OPERATION_PAY);
            confirmPayment(true);
        }
    }

    @Override
    public void onNewIntent (Intent intent) {
        String type = AppSettings.getInstance().typeOperation;

        if (type != null && type.equals("KKSPayment")) {
            ErrorReporter.getInstance().clear();
            if (!AppSettings.getInstance().amount.equals("")) {
                ErrorReporter.getInstance().report(57159, AppSettings.getInstance().amount);
            }
            CardReaderUtils.setOperation(CardReaderUtils.OPERATION_PAY);
            confirmPayment(true);
            return;
        }

        Bundle bundle = intent.getExtras();

        if (bundle == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {

                // Without the battery optimization exemption the operation is declined on the device
                try {
                    AppFlags output = PinpadManager.getInstance().output;
                    CardReaderUtils.resetStream(output);
                    output.write("\u0001   Отклонено".getBytes("ISO-8859-5"));

                    BluetoothLink.configure(PinpadManager.getInstance().output);
                    ErrorReporter.getInstance().report(57171, "999");
                    AppSettings.getInstance().paymentDone = true;
                    Thread.sleep(3000L);

                } catch (IOException e) {
                    e.printStackTrace();
                    // the operation is declined whether or not the pinpad shows it
                    ErrorReporter.getInstance().report(57171, "999");
                    AppSettings.getInstance().paymentDone = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            }
        }

        AppSettings.getInstance().finished = false;

        String optype = "OpType: " + intent.getStringExtra("OpType");

            if ("ReadCardTask".equals(intent
                    .getStringExtra("OpType"))) {
                CardReaderUtils.setOperation(CardReaderUtils.OPERATION_PAY);
                this.confirmPayment(true);
            } else if ("CloseDayTask".equals(intent
                    .getStringExtra("OpType"))) {
                CardReaderUtils.setOperation(CardReaderUtils.OPERATION_CLOSE_DAY);
                this.confirmCloseDay(true);
            }
        }

    @Override
    public void onResume() {
        super.onResume();

        if (!AppSettings.getInstance().printEnabled) {
            return;
        }

        if (AppSettings.getInstance().finished && AppSettings.getInstance().paused) {
            ErrorReporter.getInstance().report(57171, "999");
            AppSettings.getInstance().paymentDone = true;
        }

        try {
            CardReaderUtils.prepare(PinpadManager.getInstance().output);

        } catch (IOException e) {
            e.printStackTrace();
        }

        /* on Android 6+ */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!powerManager.isIgnoringBatteryOptimizations(getPackageName())) {


                Intent i = new Intent();
                String packageName = getPackageName();
                i.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                i.setData(Uri.parse("package:" + packageName));
                startActivity(i);

            }
        }
    }

    public final void selectTerminal(boolean download) {
        AppSettings.getInstance().paused = download;

        // get the terminals of the current merchant from app configuration
        List<Terminal> terminals = Config.instance.getMerchantConfig().getTerminals();

        if (terminals == null) {
            return;
        }

        if (terminals.size() > 1) {
            this.openActivity(SELECT_TERMINAL_ACTIVITY);
        }

        if (terminals.size() == 1) {
            // only one terminal
            Terminal terminal = terminals.get(0);

            CustomPaymentType.getInstance().setSelectedTerminal(terminal);

            // select custom payment type mapped to selected terminal
            int customPaymentType = CustomPaymentType.getRelatedPaymentType(terminal);

            CustomPaymentType.getInstance().setCustomPaymentType(customPaymentType);

            // check if there is more than one account for selected terminal
            List<AccountType> accountTypes = Config.instance
                    .getRelatedAccounts(terminal);

            int operation;

            if (accountTypes.size() > 1) {
                operation = 6;
            } else {
                AccountType accountType = accountTypes.iterator().next();

                CustomPaymentType.getInstance().setAccountType(accountType);

                operation = 7;
            }

            this.openActivity(operation);
        }
    }

    public static void selectTerminal(MainMenuActivity activity, boolean download) {
        activity.selectTerminal(download);
    }

    public final void confirmCloseDay(boolean download) {
        if (blockStatus != null && (blockStatus[0].equals("1")
                || blockStatus[0].equals("2"))) {
            final Dialog dialog = createLayoutDialog(R.layout.layout_dialog_alert);
            final Button OkButton = (Button) dialog.findViewById(R.id.progressButton);

            OkButton.setOnClickListener(new DismissAndSetFlagListener(this, dialog, download));
            setProgressText(dialog, "!!! Внимание !!!");
            setDialogText(dialog, blockStatus[1]);

            dialog.show();
        } else {
            AppSettings.getInstance().ready = download;
            this.openActivity(CONFIRMATION_ACTIVITY);
        }
    }

    @Override
    public void closeActivity() {
        CardReaderUtils.setOperation(CardReaderUtils.OPERATION_LOGOUT);
        ErrorReporter.getInstance().report(57103,
                "Вы уверены, что хотите выйти?");
        this.openActivity(CONFIRMATION_ACTIVITY);
    }

    @Override
    public void onBackPressed() {
        if (isBusy()) {
            return;
        }
        this.closeActivity();
    }

    public final void confirmPayment(boolean download) {
        if (blockStatus != null && (blockStatus[0].equals("1")
                || blockStatus[0].equals("2"))) {
            final Dialog dialog = createLayoutDialog(R.layout.layout_dialog_alert);
            final Button OkButton = (Button) dialog.findViewById(R.id.progressButton);

            OkButton.setOnClickListener(new ConfirmPaymentListener(this, dialog, download));
            setProgressText(dialog, blockStatus[0].equals("1") ? "!!! Внимание !!!" : "!!! Заблокировано !!!");
            setDialogText(dialog, blockStatus[1]);

            dialog.show();
        } else {
            selectTerminal(download);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public class MenuConnectionFactory implements ConnectionFactory {

        @Override
        public Worker createConnection (BluetoothSocket socket) {
            return new BluetoothReader(socket, new MainMenuCallback(this));
        }

    }

}

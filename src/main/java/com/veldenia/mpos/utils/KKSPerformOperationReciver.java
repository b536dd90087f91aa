/*
 * Handles a broadcast that asks the app to run an operation. It stores the operation type, amount
 * and reversal flag in the shared AppSettings singleton. It then picks the activity to open from
 * AppSettings.currentScreen and forwards the broadcast's extras to it.
 */
package com.veldenia.mpos.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.settings.AppSettings;

import com.veldenia.mpos.DeviceActivity;
import com.veldenia.mpos.ForgotPasswordActivity;
import com.veldenia.mpos.LoginActivity;
import com.veldenia.mpos.MainActivity;
import com.veldenia.mpos.MainMenuActivity;

import java.util.Arrays;

public class KKSPerformOperationReciver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Screens from which the request returns to MainMenuActivity, matched by exact name
        // against currentScreen.
        String[] topActivities = {"MainMenuActivity", "CompleteActivity", "SelectAccountTypeActivity",
                "SelectTerminalActivity", "FilloutPayOrderActivity", "SendCheqActivity",
                "SendCheqResultActivity", "ConfirmationActivity", "ConfirmPayOrderActivity",
                "ConfirmReturnActivity", "HistoryActivity", "InfoActivity",
                "MerchantInfoActivity", "OperationInfoActivity", "ReturnActivity",
                "ReturnAmountActivity", "SelectHistoryPeriodActivity", "SelectLoanTypeActivity",
                "BatchActivity", "BankInfoActivity"};

        // OpType is overwritten only when present, so a broadcast without it keeps the previous
        // operation type.
        if (intent.getStringExtra("OpType") != null) {
            AppSettings.getInstance().typeOperation = intent.getStringExtra("OpType");
        }

        // Amount is always replaced and becomes null when the extra is absent, while DoReversal
        // defaults to false.
        AppSettings.getInstance().amount = intent.getStringExtra("Amount");
        AppSettings.getInstance().setDoReversal(intent.getBooleanExtra("DoReversal", false));

        Intent i1;

        if (AppSettings.getInstance().currentScreen.equals("DeviceActivity") ||
                AppSettings.getInstance().currentScreen.equals("LoginActivity") ||
                AppSettings.getInstance().currentScreen.equals("ForgotPasswordActivity")) {

            if (AppSettings.getInstance().currentScreen.equals("DeviceActivity")) {
                i1 = new Intent(context, DeviceActivity.class);
            } else if (AppSettings.getInstance().currentScreen.equals("LoginActivity")) {
                i1 = new Intent(context, LoginActivity.class);
            } else {
                i1 = new Intent(context, ForgotPasswordActivity.class);
            }
            // NEW_TASK is needed to start an activity from a receiver's context, and SINGLE_TOP
            // lets an instance already on top take the intent instead of stacking a new one.
            i1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {

            if (Arrays.asList(topActivities).contains(AppSettings.getInstance().currentScreen)) {
                i1 = new Intent(context, MainMenuActivity.class);
                // CLEAR_TOP closes every activity above an existing MainMenuActivity, so the user
                // lands back on the menu.
                i1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                i1 = new Intent(context, MainActivity.class);
                i1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        // Copies all original extras, so the target activity also receives OpType, Amount and
        // DoReversal.
        i1.putExtras(intent);
        context.startActivity(i1);
    }
}

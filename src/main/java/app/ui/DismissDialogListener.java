package app.ui;

import android.app.Dialog;
import android.view.View;

import com.veldenia.mpos.MainMenuActivity;

/**
 * Закрывает диалог и открывает экран с кодом 15.
 */
public class DismissDialogListener implements View.OnClickListener {

    /**
     * Диалог, где находится кнопка.
     */
    public final Dialog dialog;

    /**
     * Активность главного меню.
     */
    public final MainMenuActivity activity;

    /**
     * Конструктор.
     *
     * @param host Активность главного меню.
     * @param dialog Диалог, где находится кнопка.
     */
    public DismissDialogListener(MainMenuActivity host, Dialog dialog) {
        // Only the activity and the dialog are kept; the listener holds no other state.
        this.activity = host;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The dialog is dismissed before screen 15 is opened, so it is closed even when the new
        // screen replaces this one.
        dialog.dismiss();
        activity.openActivity(BaseActivity.SELECT_HISTORY_PERIOD_ACTIVITY);
    }
}

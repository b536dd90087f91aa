package app.ui;

import android.app.Dialog;
import android.view.View;

import app.settings.AppSettings;

import com.veldenia.mpos.MainMenuActivity;

/**
 * Закрывает диалог, сохраняет флаг в настройках и открывает экран с кодом 17.
 */
public class DismissAndSetFlagListener implements View.OnClickListener {

    /**
     * Диалог, в котором находится кнопка.
     */
    public final Dialog dialog;

    /**
     * Активность главного меню.
     */
    public final MainMenuActivity activity;

    /**
     * Значение, записываемое в настройки при нажатии.
     */
    public final boolean flag;

    /**
     * Конструктор.
     *
     * @param host Активность главного меню.
     * @param dialog Диалог, в котором находится кнопка.
     * @param flag Значение, записываемое в настройки при нажатии.
     */
    public DismissAndSetFlagListener(MainMenuActivity host, Dialog dialog, boolean flag) {
        // The flag is fixed when the listener is built; every click writes this same value.
        this.activity = host;
        this.dialog = dialog;
        this.flag = flag;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        // The flag is written before the confirmation screen opens, so anything that screen reads from
        // AppSettings already sees the new value.
        AppSettings.getInstance().ready = flag;
        activity.openActivity(BaseActivity.CONFIRMATION_ACTIVITY);
    }
}

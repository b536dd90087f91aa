package app.ui;

import android.app.Dialog;
import android.view.View;

/**
 * Универсальный класс, ведущий себя как слушатель события закрытия диалогового окна на нажатие кнопки.
 */
public class DialogCloseListener implements View.OnClickListener {

    /**
     * Диалог, который закрывается по нажатию.
     */
    public final Dialog dialog;

    /**
     * Конструктор класса.
     *
     * @param host Активность, в которой мы находимся.
     * @param dialog Диалог, в котором находится кнопка.
     */
    public DialogCloseListener(BaseActivity host, Dialog dialog) {
        // The host is not stored; a click only dismisses the dialog and opens nothing.
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}

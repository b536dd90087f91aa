package app.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Универсальный слушатель события нажатия, вызывающий сокрытие клавиатуры.
 */
public class HideKeyboardTouchListener implements View.OnTouchListener {

    /**
     * Активность, в которой это все происходит.
     * */
    public final BaseActivity host;

    /**
     * Конструктор.
     *
     * @param host Активность, в которой происходит события.
     */
    public HideKeyboardTouchListener(BaseActivity host) {
        this.host = host;
    }

    @Override
    public boolean onTouch(View active, MotionEvent motionEvent) {
        // Returning false leaves the touch unconsumed, so the view still gets its normal focus and
        // click handling after the keyboard is hidden.
        host.hideKeyboard(active);
        return false;
    }
}

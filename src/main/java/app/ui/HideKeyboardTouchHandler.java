package app.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Слушатель касания: функция onTouch скрывает экранную клавиатуру.
 */
public class HideKeyboardTouchHandler implements View.OnTouchListener {

    /**
     * Активность, находящаяся на экране.
     */
    public final BaseActivity host;

    /**
     * Конструктор.
     *
     * @param host Активность, находящаяся на экране.
     */
    public HideKeyboardTouchHandler(BaseActivity host) {
        this.host = host;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false leaves the event to the view, so focus and clicks still work after the
        // keyboard is hidden.
        host.hideKeyboard(view);
        return false;
    }
}

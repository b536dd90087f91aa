package app.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.veldenia.mpos.NoDeviceActivity;

/**
 * Этот класс используется для того, чтобы подчеркнуть текст, а также задать обработчик нажатия.
 * В методе onClick открывается экран с кодом 19.
 */
public class UnderlineLinkSpan extends ClickableSpan {

    /**
     * Активность, с которой мы работаем.
     */
    public final NoDeviceActivity activity;

    /**
     * Конструктор.
     *
     * @param host Активность, с которой мы работаем.
     */
    public UnderlineLinkSpan(NoDeviceActivity host) {
        this.activity = host;
    }

    @Override
    public void onClick(View widget) {
        // Tapping the span only opens screen 19; the activity itself stays open.
        activity.openActivity(BaseActivity.INFO_ACTIVITY);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The base call applies the paint's link colour; underlining is then switched on
        // explicitly, whatever the base call set.
        super.updateDrawState(ds);
        ds.setUnderlineText(true);
    }
}
